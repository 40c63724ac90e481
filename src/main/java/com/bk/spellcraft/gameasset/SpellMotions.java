/*
 * Reads the casting profiles JSON and turns it into registered cast animations plus lookup tables
 * that map a spell id to its timing. register either hands the whole file to SourceStages, when it
 * carries runtimeStageReferences, or walks its spell-to-family and family-to-side entries. For
 * each side it registers five accessors, all sampling the same source clip through SourceMotion
 * with different start offsets and freeze points. of resolves a spell by checking SourceStages
 * first and falling back to SPELLS and MOTIONS, and ironProfile builds SpellAnimations.IronProfile
 * from both. The static tables are filled only by register and are cleared at its start.
 */
package com.bk.spellcraft.gameasset;

import com.bk.spellcraft.client.SpellCastLayer;
import com.bk.spellcraft.spell.Spell;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Family-based cast motions loaded from the casting profiles resource. */
public final class SpellMotions {
    /**
     * full plays the whole clip, charge stops just before release, release plays on from there,
     * ironRelease starts exactly at release, and hold sits on the release pose. The float fields
     * are seconds on the source clip's timeline.
     */
    public record Motion(
            AnimationManager.AnimationAccessor<StaticAnimation> full,
            AnimationManager.AnimationAccessor<StaticAnimation> charge,
            AnimationManager.AnimationAccessor<StaticAnimation> release,
            AnimationManager.AnimationAccessor<StaticAnimation> ironRelease,
            AnimationManager.AnimationAccessor<StaticAnimation> hold,
            float releaseTime,
            float chainTime,
            float recovery,
            float duration,
            boolean bothHands,
            boolean continuous
    ) {
        /// Point 50 ms before the release pose, never below zero.
        public float releaseOffset() { return Math.max(0.0F, releaseTime - 0.05F); }
    }

    /**
     * Maps a spell id without its namespace to a family key.
     */
    private static final Map<String, String> SPELLS = new HashMap<>();
    /**
     * Maps "family/right" or "family/left" to that side's registered motion.
     */
    private static final Map<String, Motion> MOTIONS = new HashMap<>();

    private SpellMotions() {}

    public static void register(AnimationManager.AnimationBuilder builder) {
        // Clearing first means a repeated registration rebuilds the tables instead of mixing old
        // and new entries. If the resource is missing, the method returns with all three empty, so
        // the table lookup in of finds nothing.
        SPELLS.clear();
        MOTIONS.clear();
        SourceStages.clear();
        try (var in = SpellMotions.class.getResourceAsStream("/assets/bks_spellcraft/spell_casting_profiles.json")) {
            if (in == null) return;
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A staged file is handled entirely by SourceStages. SPELLS and MOTIONS stay empty,
            // and of answers only from SourceStages plans.
            if (data.has("runtimeStageReferences")) {
                SourceStages.register(builder, data);
                return;
            }
            data.getAsJsonObject("spells").entrySet().forEach(e -> SPELLS.put(e.getKey(), e.getValue().getAsString()));
            for (var familyEntry : data.getAsJsonObject("families").entrySet()) {
                JsonObject family = familyEntry.getValue().getAsJsonObject();
                // A side that is absent or JSON null is skipped, so a family can define only one
                // side.
                for (String side : new String[]{"right", "left"}) {
                    if (!family.has(side) || family.get(side).isJsonNull()) continue;
                    JsonObject value = family.getAsJsonObject(side);
                    String path = value.get("path").getAsString();
                    // Release is rounded up to the 20-per-second tick grid; duration is not.
                    // Example: release 0.43 and duration 1.0 give release tick(0.43) = 0.45 and
                    // fallback min(1.0, tick(max(0.45, 0.9))) = 0.9, so chain and recovery are 0.9
                    // unless set.
                    float release = tick(value.get("release").getAsFloat());
                    float duration = value.get("duration").getAsFloat();
                    // Without explicit timing, chain and recovery fall 0.1 s before the clip
                    // ends, but never before release.
                    float fallbackRecovery = Math.min(duration,
                            tick(Math.max(release, duration - 0.1F)));
                    float chain = Math.max(release, optionalTime(value, "chain", fallbackRecovery));
                    float recovery = Math.min(duration, optionalTime(value, "recovery",
                            fallbackRecovery));
                    boolean both = family.has("twoHandedGrip") && family.get("twoHandedGrip").getAsBoolean();
                    // bothArms defaults to true when missing, while twoHandedGrip and continuous
                    // default to false.
                    boolean bothArms = !family.has("bothArms") || family.get("bothArms").getAsBoolean();
                    boolean stream = family.has("continuous") && family.get("continuous").getAsBoolean();
                    // These checks run after the timings are computed but before any accessor for
                    // this side is registered. A bad entry throws out of register, so nothing from
                    // that side is registered.
                    if (!Float.isFinite(release) || !Float.isFinite(duration) || release >= duration
                            || release < 0 || !resourceExists(path))
                        throw new IllegalStateException("Invalid or missing casting motion " + path);
                    boolean right = side.equals("right");
                    // The charge clip freezes 50 ms before release, and the release clip starts
                    // there; with release 0.45, both meet at 0.40 s.
                    float holdAt = Math.max(0.0F, release - 0.05F);
                    String registration = "biped/spellcast/runtime/family_" + familyEntry.getKey() + "/" + side;
                    AnimationManager.AnimationAccessor<StaticAnimation> full = builder.nextAccessor(registration, a -> motion(a, path, right, bothArms, 0, -1));
                    AnimationManager.AnimationAccessor<StaticAnimation> charge = builder.nextAccessor(registration + "_charge", a -> motion(a, path, right, bothArms, 0, holdAt));
                    // Continuous families freeze the release tail 0.05 s after holdAt, which is
                    // the release pose whenever release is at least 0.05 s, instead of playing to
                    // the clip's end.
                    AnimationManager.AnimationAccessor<StaticAnimation> tail = builder.nextAccessor(registration + "_release", a -> motion(a, path, right, bothArms, holdAt, stream ? 0.05F : -1));
                    AnimationManager.AnimationAccessor<StaticAnimation> iron = builder.nextAccessor(registration + "_iron_release", a -> motion(a, path, right, bothArms, release, -1));
                    // Offset release with hold 0 samples a single instant, so this clip stays on
                    // the release pose.
                    AnimationManager.AnimationAccessor<StaticAnimation> hold = builder.nextAccessor(registration + "_hold", a -> motion(a, path, right, bothArms, release, 0));
                    MOTIONS.put(familyEntry.getKey() + "/" + side, new Motion(full, charge, tail, iron, hold,
                            release, chain, recovery, duration, both, stream));
                }
            }
        } catch (IOException failure) {
            // Read failures, including a failed close, are rethrown unchecked, so a broken
            // resource fails registration outright.
            throw new IllegalStateException("Cannot read Spellcraft casting profiles", failure);
        }
    }

    /** Optional timing field: present means explicit, so zero is valid; absent uses the fallback. */
    private static float optionalTime(JsonObject object, String key, float fallback) {
        // The resulting time is rounded up to a tick. A negative or non-finite value throws
        // instead of falling back.
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        float time = object.get(key).getAsFloat();
        if (!Float.isFinite(time) || time < 0) {
            throw new IllegalStateException("Invalid casting " + key);
        }
        return tick(time);
    }

    private static boolean resourceExists(String path) {
        return SpellMotions.class.getResource("/assets/bks_spellcraft/animmodels/animations/"
                + path + ".json") != null;
    }

    /**
     * Rounds up to the next 0.05 s tick. The 1e-5 nudge keeps a value already on the grid from
     * rising a tick through float error, so 0.9 stays 0.9 while 0.43 becomes 0.45.
     */
    public static float tick(float seconds) {
        return (float) (Math.ceil(seconds * 20.0 - 1.0E-5) / 20.0);
    }

    public static Motion of(Spell spell, Spell.CastHand hand) {
        return of(spell.id(), hand == Spell.CastHand.RIGHT);
    }

    public static Motion of(String spellId, boolean right) {
        SourceStages.Plan plan = SourceStages.of(spellId, right);
        if (plan != null) return plan.compatibility();
        // Only the part after the first ':' is looked up; an id with no ':' is used whole, because
        // indexOf returns -1.
        String id = spellId.substring(spellId.indexOf(':') + 1);
        String family = SPELLS.get(id);
        return family == null ? null : MOTIONS.get(family + (right ? "/right" : "/left"));
    }

    /// Builds the profile from the selected spell's source stage plan and its motion timing.
    static SpellAnimations.IronProfile ironProfile(String spellId, String schoolId, String castType,
            boolean rightHand) {
        // The predicate accepts only ids that have a source stage plan for this hand.
        String selected = IronMotionScope.select(spellId, schoolId, castType,
                id -> SourceStages.of(id, rightHand) != null);
        if (selected == null) return null;
        Motion motion = of(selected, rightHand);
        SourceStages.Plan source = SourceStages.of(selected, rightHand);
        if (motion == null || source == null) return null;
        // Charge and release both use the stage's full clip. Recovery is measured from release and
        // floored at 0; for example, recovery 0.9 and release 0.45 give 0.45.
        return new SpellAnimations.IronProfile(source.normalStage().full(),
                source.normalStage().full(), motion.releaseTime(),
                Math.max(0.0F, motion.recovery() - motion.releaseTime()), source);
    }

    private static StaticAnimation motion(AnimationManager.AnimationAccessor<StaticAnimation> a, String source,
                                          boolean right, boolean both, float offset, float hold) {
        StaticAnimation animation = new SourceMotion(a, source, offset, hold);
        if (FMLEnvironment.dist == Dist.CLIENT) SpellCastLayer.applyMappedCast(animation, right, both);
        return animation;
    }

    /// Plays the source clip from the given offset. Hold>=0 freezes at Hold;
    /// Hold<0 plays on to the clip's end.
    private static final class SourceMotion extends NativeCastAnimation {
        private final float offset;
        private final float hold;

        SourceMotion(AnimationManager.AnimationAccessor<StaticAnimation> accessor, String source,
                     float offset, float hold) {
            // A clip starting partway through (offset > 0) gets 0.05 instead of 0.1 as its first
            // constructor argument. setResourceLocation points each accessor of a family side at
            // the same source clip file.
            super(offset > 0F ? 0.05F : 0.1F, false, accessor, Armatures.BIPED);
            this.offset = offset;
            this.hold = hold;
            setResourceLocation("bks_spellcraft", source);
        }

        @Override
        public Pose getPoseByTime(LivingEntityPatch<?> patch, float elapsed, float partialTicks) {
            // The source clip is sampled at offset plus elapsed, clamped to hold when hold is 0 or
            // more. With offset 0.40 and hold 0.05, elapsed 0.2 samples 0.45.
            return super.getPoseByTime(patch, offset
                    + (hold < 0F ? elapsed : Math.min(elapsed, hold)), partialTicks);
        }

        @Override
        public float getTotalTime() { return Math.max(0.05F, super.getTotalTime() - offset); }

        @Override
        public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) {
            // Play speed drops to 0 once elapsed time reaches hold, with a 1e-5 tolerance so float
            // drift cannot skip the freeze. Clips with a negative hold, and link animations,
            // always run at speed 1.
            if (hold < 0F || animation.isLinkAnimation()) return 1F;
            AnimationPlayer player = patch.getAnimator().getPlayerFor(getAccessor());
            return player != null && player.getElapsedTime() >= hold - 1.0E-5F ? 0F : 1F;
        }
    }}
