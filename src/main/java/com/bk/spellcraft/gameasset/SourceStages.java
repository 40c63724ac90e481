/*
 * Builds spell-casting stage clips from JSON timing tables and keeps them in static lookup maps
 * for later queries. The public register reads a base profile plus optional extra profiles, and
 * each is paired with its timing file. Each spell hand whose required roles all resolve to
 * referenced exports becomes a Plan of Stages. Each Stage is cut into five clips, and every clip's
 * Cue is stored with times rebased to that clip's start. Queries through of, cue and
 * isChannelStage read these maps, so they only return data after register has run; clear empties
 * every map, including CarianCastTimings, before a reload.
 */
package com.bk.spellcraft.gameasset;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.client.SpellCastLayer;
import com.bk.spellcraft.spell.ChargeMotion;
import com.bk.spellcraft.spell.Spell;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.AnimationManager.AnimationBuilder;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.property.MoveCoordFunctions;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Provenance-gated registry of source casting stage clips. */
public final class SourceStages {
    /**
     * A time window inside a stage, with a name in next; contains includes both ends, so with
     * start 0.4 and end 0.6 both 0.4 and 0.6 match.
     */
    public record Window(float start, float end, String next) {
        public boolean contains(float time) {
            return time >= start && time <= end;
        }
    }

    /**
     * Timing seen from one clip: release and chain are measured from that clip's own start, offset
     * is where the clip begins in the stage's export, and stage links back to the full Stage.
     */
    public record Cue(float release, float chain, float offset, Stage stage) {
    }

    /**
     * One stage role: the logical motion name, five clips cut from the same export (full, charge
     * up to holdAt, tail from holdAt, iron and hold from release), and the derived times; release
     * stays negative when the metadata gives none.
     */
    public record Stage(String logical,
                        AnimationAccessor<StaticAnimation> full,
                        AnimationAccessor<StaticAnimation> charge,
                        AnimationAccessor<StaticAnimation> tail,
                        AnimationAccessor<StaticAnimation> iron,
                        AnimationAccessor<StaticAnimation> hold,
                        float release, float holdAt, float handoff, float chain,
                        float duration, List<Window> combo) {
    }

    /**
     * Every stage of one spell on one hand, keyed by role name such as launch, fire, loop or
     * cancel, with normal naming the role used for the plain cast.
     */
    public record Plan(String family, Map<String, Stage> stages,
                       String normal, boolean nativeCharge,
                       boolean heldRelease, boolean continuous,
                       float earlyReleaseAt) {
        /**
         * Returns null for a role the plan lacks; only launch, fire and the normal role are
         * certain to be present, plus cancel when nativeCharge is set.
         */
        public Stage stage(String name) {
            return stages.get(name);
        }

        public Stage normalStage() {
            return stage(normal);
        }

        /**
         * Launch handoff plus the normal stage's release; for example a handoff of 1.9 and a
         * release of 1.0 give 2.9.
         */
        public float initialMinimum() {
            return stage("launch").handoff() + normalStage().release();
        }

        /** Motion record view of the normal stage. */
        public SpellMotions.Motion compatibility() {
            // The loop stage's full clip takes the place of the base hold clip when a loop role
            // exists, and the extra time is the duration minus 0.1 but never earlier than release.
            Stage base = normalStage();
            return new SpellMotions.Motion(base.full(), base.charge(),
                    base.tail(), base.iron(),
                    stage("loop") == null ? base.hold() : stage("loop").full(),
                    base.release(), base.chain(),
                    Math.max(base.release(), base.duration() - .1F),
                    base.duration(), false, continuous);
        }
    }

    /**
     * Plans keyed by "id/hand"; only isChannelStage reads this map, and it scans all of its
     * values.
     */
    private static final Map<String, Plan> PLANS = new HashMap<>();
    /**
     * Right-hand plans keyed by the bare spell id, with no namespace, as looked up by of.
     */
    private static final Map<String, Plan> RIGHT_PLANS = new HashMap<>();
    private static final Map<String, Plan> LEFT_PLANS = new HashMap<>();
    /**
     * Cue for every clip built by registerStage; all five clips of each stage get an entry here.
     */
    private static final Map<AnimationAccessor<?>, Cue> CUES = new HashMap<>();

    private SourceStages() {
    }

    /**
     * Must run before a second register pass, because the maps would otherwise keep plans and cues
     * from the earlier pass.
     */
    public static void clear() {
        PLANS.clear();
        RIGHT_PLANS.clear();
        LEFT_PLANS.clear();
        CUES.clear();
        CarianCastTimings.clear();
    }

    public static Plan of(Spell spell, Spell.CastHand hand) {
        return of(spell.id(), hand == Spell.CastHand.RIGHT);
    }

    /**
     * Drops everything up to and including the first ':' so that "bks:orb" looks up "orb"; with no
     * ':' the indexOf gives -1 and the whole id is used.
     */
    public static Plan of(String id, boolean right) {
        return (right ? RIGHT_PLANS : LEFT_PLANS).get(
                id.substring(id.indexOf(':') + 1));
    }

    public static Cue cue(AnimationAccessor<?> clip) {
        return CUES.get(clip);
    }

    /**
     * True for the hold clip of any stage, and for the full clip of a loop role in any registered
     * plan.
     */
    public static boolean isChannelStage(AnimationAccessor<?> clip) {
        Cue cue = CUES.get(clip);
        // The hold clip starts at release and is given hold 0, so it stays on a single frame.
        if (cue != null && clip == cue.stage().hold()) {
            return true;
        }
        // Full clips of loop stages also count as channel stages.
        for (Plan plan : PLANS.values()) {
            Stage loop = plan.stage("loop");
            if (loop != null && clip == loop.full()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base manifest is always paired with spell_casting_timing.json. Each extra profile is
     * skipped quietly when its file is absent, but once a profile exists its timing file must
     * exist too. Later profiles overwrite plans that share an id and hand.
     */
    static void register(AnimationBuilder builder, JsonObject manifest) {
        register(builder, manifest, "spell_casting_timing.json");
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/messmers_orb_casting_profile.json")) {
            if (in != null) {
                register(builder, JsonParser.parseReader(
                                new InputStreamReader(in,
                                        StandardCharsets.UTF_8))
                                .getAsJsonObject(),
                        "messmers_orb_casting_timing.json");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read Orb source stages", exception);
        }
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/carian_blade_casting_profile.json")) {
            if (in != null) {
                register(builder, JsonParser.parseReader(
                                new InputStreamReader(in,
                                        StandardCharsets.UTF_8))
                                .getAsJsonObject(),
                        "carian_blade_casting_timing.json");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read Carian source stages", exception);
        }
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/storm_stomp_casting_profile.json")) {
            if (in != null) {
                register(builder, JsonParser.parseReader(
                                new InputStreamReader(in,
                                        StandardCharsets.UTF_8))
                                .getAsJsonObject(),
                        "storm_stomp_casting_timing.json");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read Storm Stomp source stage", exception);
        }
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/vacuum_slash_casting_profile.json")) {
            if (in != null) {
                register(builder, JsonParser.parseReader(
                                new InputStreamReader(in,
                                        StandardCharsets.UTF_8))
                                .getAsJsonObject(),
                        "vacuum_slash_casting_timing.json");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read Vacuum Slash casting stage", exception);
        }
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/approved_expansion_casting_profile.json")) {
            if (in != null) {
                register(builder, JsonParser.parseReader(
                                new InputStreamReader(in,
                                        StandardCharsets.UTF_8))
                                .getAsJsonObject(),
                        "approved_expansion_casting_timing.json");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read approved expansion source stages",
                    exception);
        }
    }

    /**
     * For each spell in the timing table that the manifest also lists, and for each hand, builds a
     * Plan only when every required role resolves to a referenced export. Otherwise it logs and
     * leaves that hand without a plan.
     */
    private static void register(AnimationBuilder builder,
                                 JsonObject manifest,
                                 String timingResource) {
        JsonObject refs = manifest.getAsJsonObject("runtimeStageReferences");
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/" + timingResource)) {
            if (in == null) {
                throw new IllegalStateException(
                        "Source casting timing metadata missing");
            }

            JsonObject timing = JsonParser.parseReader(
                    new InputStreamReader(in,
                            StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Caches built stages by "id/hand/role" so that computeIfAbsent registers each key at
            // most once in this call.
            Map<String, Stage> shared = new HashMap<>();
            for (var spellEntry : timing.getAsJsonObject("spells")
                    .entrySet()) {
                String id = spellEntry.getKey();
                // Timing entries the manifest does not list are ignored without logging.
                if (!manifest.getAsJsonObject("spells").has(id)) {
                    continue;
                }
                JsonObject spec = spellEntry.getValue().getAsJsonObject();
                for (var handEntry : spec.getAsJsonObject("hands")
                        .entrySet()) {
                    String hand = handEntry.getKey();
                    JsonObject side = handEntry.getValue()
                            .getAsJsonObject();
                    JsonObject metadata = side.getAsJsonObject("stages");
                    String normal = side.get("normal").getAsString();
                    // The normal role is always required alongside launch and fire; if normal is
                    // itself "fire", the list holds it twice, which allMatch handles.
                    List<String> required = new ArrayList<>(List.of(
                            "launch", "fire", normal));
                    boolean nativeCharge = side.get("nativeCharge")
                            .getAsBoolean();
                    if (nativeCharge) {
                        required.add("cancel");
                    }
                    if (metadata.has("loop")) {
                        required.add("loop");
                    }
                    // A role counts only when the stage metadata has it and its logicalMotion
                    // names an entry in runtimeStageReferences.
                    boolean available = required.stream().allMatch(
                            requiredRole -> metadata.has(requiredRole)
                                    && refs.has(metadata
                                    .getAsJsonObject(requiredRole)
                                    .get("logicalMotion").getAsString()));
                    if (!available) {
                        SpellCraftMod.LOGGER.info(
                                "Source cast {} {} awaits verified stage exports; legacy animation retained",
                                id, hand);
                        continue;
                    }
                    Map<String, Stage> stages = new HashMap<>();
                    // Every role in the metadata is built, optional ones included, but roles whose
                    // motion has no reference are dropped from the plan.
                    for (var stageEntry : metadata.entrySet()) {
                        String role = stageEntry.getKey();
                        JsonObject stageMeta = stageEntry.getValue()
                                .getAsJsonObject();
                        String logical = stageMeta.get("logicalMotion")
                                .getAsString();
                        if (!refs.has(logical)) {
                            continue;
                        }
                        JsonObject ref = refs.getAsJsonObject(logical);
                        String key = id + "/" + hand + "/" + role;
                        Stage stage = shared.computeIfAbsent(key,
                                unused -> registerStage(builder, key, role,
                                        stageMeta, ref, hand.equals("right")));
                        stages.put(role, stage);
                    }
                    // Clips and cues for this hand's stages are already registered at this point,
                    // even if this check rejects the plan.
                    if (stages.get(normal).release() < 0F) {
                        SpellCraftMod.LOGGER.warn(
                                "Source cast {} {} has no verified gameplay release; retained legacy",
                                id, hand);
                        continue;
                    }
                    // A native charge without held release needs the fire stage to carry its own
                    // release time.
                    if (nativeCharge && !side.get("heldRelease")
                            .getAsBoolean()
                            && stages.get("fire").release() < 0F) {
                        SpellCraftMod.LOGGER.warn(
                                "Source cast {} {} has no verified charged release; retained legacy",
                                id, hand);
                        continue;
                    }
                    // Continuous only when the spell's family appears under the manifest's
                    // families and its continuous flag is true; an unlisted family gives false.
                    boolean continuous = manifest.getAsJsonObject("families")
                            .has(spec.get("family").getAsString())
                            && manifest.getAsJsonObject("families")
                            .getAsJsonObject(spec.get("family")
                                    .getAsString())
                            .get("continuous").getAsBoolean();
                    Plan plan = new Plan(spec.get("family").getAsString(),
                            Map.copyOf(stages), normal, nativeCharge,
                            side.get("heldRelease").getAsBoolean(),
                            continuous,
                            number(side, "earlyReleaseAt", 0F));
                    // Stored under both keys: "id/hand" for the scan in isChannelStage, and the
                    // bare id in the per-hand map used by of.
                    PLANS.put(id + "/" + hand, plan);
                    ("right".equals(hand) ? RIGHT_PLANS : LEFT_PLANS)
                            .put(id, plan);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read source casting stages", exception);
        }
    }

    /**
     * Checks the reference's hand and motion fields and the export hash, then derives the stage
     * times, builds the five clips and records a Cue for each.
     */
    private static Stage registerStage(AnimationBuilder builder,
                                       String key,
                                       String role,
                                       JsonObject meta,
                                       JsonObject ref,
                                       boolean right) {
        String hand = right ? "right" : "left";
        // validatedHand must be a string equal to this hand, and validatedMotion a non-blank
        // string; anything else, a missing field included, throws.
        if (!(ref.has("validatedHand")
                && ref.get("validatedHand").isJsonPrimitive()
                && ref.getAsJsonPrimitive("validatedHand").isString()
                && hand.equals(ref.get("validatedHand").getAsString())
                && ref.has("validatedMotion")
                && ref.get("validatedMotion").isJsonPrimitive()
                && ref.getAsJsonPrimitive("validatedMotion").isString()
                && !ref.get("validatedMotion").getAsString().isBlank())) {
            throw new IllegalStateException(
                    "Unverified source hand/motion provenance: " + key
                            + " requires " + hand);
        }
        String path = ref.get("path").getAsString();
        String sourceMotion = meta.get("logicalMotion").getAsString();
        verifyResource(path, ref.get("exportSha256").getAsString());
        float duration = ref.get("duration").getAsFloat();
        float release = number(meta, "release", -1F);
        if (sourceMotion.startsWith("a409_")
                || sourceMotion.startsWith("a480_")) {
            // Carian motions also record their timing in a separate table.
            CarianCastTimings.register(sourceMotion, meta, duration,
                    release);
        }
        // handoff defaults to the duration minus 0.1 with a floor of 0.05, and is capped at the
        // duration; with duration 2.0 and no handoff it is 1.9.
        float handoff = Math.min(duration,
                number(meta, "handoff",
                        Math.max(0.05F, duration - 0.1F)));
        float decision = number(meta, "chargeEnd", -1F);
        // With no release, holdAt is chargeEnd if given, else handoff. With a release, a chargeEnd
        // before it is used, and otherwise 0.05 before release. For example, release 1.0 and no
        // chargeEnd give 0.95.
        float holdAt = release < 0F ? decision >= 0F ? decision : handoff
                : decision >= 0F && decision < release ? decision
                : Math.max(0F, release - .05F);
        // Keeps holdAt at least 0.05 before the clip's end; with duration 2.0 it is capped at
        // 1.95.
        holdAt = Math.min(holdAt, Math.max(0F, duration - .05F));
        // chain is never earlier than release; with release 1.0, duration 2.0 and no chain value,
        // the default of 1.9 is kept.
        float chain = Math.max(Math.max(0F, release),
                number(meta, "chain", Math.max(0F, duration - .1F)));
        List<Window> combo = new ArrayList<>();
        for (JsonElement value : meta.getAsJsonArray("combo")) {
            JsonObject window = value.getAsJsonObject();
            combo.add(new Window(window.get("start").getAsFloat(),
                    window.get("end").getAsFloat(),
                    window.get("next").getAsString()));
        }
        // holdAt is reassigned above, so the lambdas below need this effectively final copy.
        float held = holdAt;

        // Each stage is registered as five clips cut from the same export.
        String prefix = "biped/spellcast/source_runtime/" + key;
        // Only a loop role's full clip loops, and only the launch role's full clip carries the
        // entry handoff.
        AnimationAccessor<StaticAnimation> full = builder.nextAccessor(
                prefix, accessor -> clip(accessor, path, sourceMotion,
                        right, 0F, -1F, role.equals("loop"),
                        role.equals("launch") ? handoff : -1F, meta));
        AnimationAccessor<StaticAnimation> charge = builder.nextAccessor(
                prefix + "_charge", accessor -> clip(accessor, path,
                        sourceMotion, right, 0F, held, false, -1F, meta));
        AnimationAccessor<StaticAnimation> tail = builder.nextAccessor(
                prefix + "_tail", accessor -> clip(accessor, path,
                        sourceMotion, right, held, -1F, false, -1F, meta));
        // A missing release, held as -1, becomes 0, so iron and hold then start at the clip's
        // beginning.
        float atRelease = Math.max(0F, release);
        AnimationAccessor<StaticAnimation> iron = builder.nextAccessor(
                prefix + "_iron", accessor -> clip(accessor, path,
                        sourceMotion, right, atRelease, -1F, false, -1F, meta));
        AnimationAccessor<StaticAnimation> hold = builder.nextAccessor(
                prefix + "_hold", accessor -> clip(accessor, path,
                        sourceMotion, right, atRelease, 0F, false, -1F, meta));
        Stage stage = new Stage(meta.get("logicalMotion").getAsString(),
                full, charge, tail, iron, hold, release,
                held, handoff, chain, duration, List.copyOf(combo));
        CUES.put(full, new Cue(release, chain, 0F, stage));
        CUES.put(charge, new Cue(release, chain, 0F, stage));
        // Tail times are rebased by holdAt; with release 1.0, holdAt 0.95 and chain 1.9, the tail
        // cue holds release 0.05, chain 0.95 and offset 0.95.
        CUES.put(tail, new Cue(Math.max(0F, release - held),
                Math.max(0F, chain - held), held, stage));
        // Iron starts at release, so its release is 0 and its chain shrinks by release; with the
        // same numbers it holds chain 0.9 and offset 1.0.
        CUES.put(iron, new Cue(0F, Math.max(0F, chain - atRelease),
                atRelease, stage));
        CUES.put(hold, new Cue(0F, 0F, atRelease, stage));
        return stage;
    }

    /**
     * Absent or JSON-null keys return the fallback unchanged, so -1 sentinels pass through. A
     * present value must be finite and non-negative, or this throws. Accepted values go through
     * SpellMotions.tick.
     */
    private static float number(JsonObject obj, String key, float fallback) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return fallback;
        }
        float value = obj.get(key).getAsFloat();
        if (!Float.isFinite(value) || value < 0F) {
            throw new IllegalArgumentException("Invalid source time " + key);
        }
        return SpellMotions.tick(value);
    }

    /**
     * Hashes the export JSON with SHA-256 and compares the lowercase hex string exactly against
     * the expected digest; a missing file fails the same way as a mismatch.
     */
    private static void verifyResource(String path, String expected) {
        try (var in = SourceStages.class.getResourceAsStream(
                "/assets/bks_spellcraft/animmodels/animations/"
                        + path + ".json")) {
            if (in == null || !HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(in.readAllBytes()))
                    .equals(expected)) {
                throw new IllegalStateException(
                        "Unverified source export: " + path);
            }
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Picks the clip type by motion prefix. a541_ gives an OrbFlightAnimation that needs a
     * three-value root alignment, a409_ or a480_ gives a CarianCastAnimation, and every other
     * motion gives a StageAnimation. Turn locks apply to all three.
     */
    private static StaticAnimation clip(AnimationAccessor<StaticAnimation> accessor,
                                        String path,
                                        String sourceMotion,
                                        boolean right,
                                        float offset,
                                        float hold,
                                        boolean loop,
                                        float entryHandoff,
                                        JsonObject meta) {
        boolean airborne = sourceMotion.startsWith("a541_");
        final StaticAnimation result;
        if (airborne) {
            JsonArray alignment = meta.getAsJsonArray("modelRootAlignment");
            if (alignment == null || alignment.size() != 3) {
                throw new IllegalArgumentException(
                        "Missing reviewed Orb phase alignment");
            }
            OrbFlightAnimation flight = new OrbFlightAnimation(accessor,
                    path, offset, hold,
                    new Vec3(alignment.get(0).getAsDouble(),
                            alignment.get(1).getAsDouble(),
                            alignment.get(2).getAsDouble()));
            if (meta.has("chain")
                    && !meta.get("chain").isJsonNull()) {
                // The recovery point is the chain time rebased to this clip's offset, floored at
                // 0.
                flight.recoveryAt(Math.max(0F,
                        number(meta, "chain", 0F) - offset));
            }
            result = flight.entryHandoff(entryHandoff);
        } else if (sourceMotion.startsWith("a409_")
                || sourceMotion.startsWith("a480_")) {
            // The chain passed here is not rebased by the offset, unlike the orb branch above.
            result = new CarianCastAnimation(accessor, path, offset,
                    number(meta, "chain", 0F),
                    number(meta, "blend", .15F), entryHandoff);
        } else {
            boolean stomp = meta.has("fullBodyStomp")
                    && meta.get("fullBodyStomp").getAsBoolean();
            result = new StageAnimation(accessor, path, sourceMotion,
                    offset, hold, loop, number(meta, "blend", .1F), stomp,
                    number(meta, "chain", 0F), entryHandoff, meta);
        }
        for (JsonElement value : meta.getAsJsonArray("turnLocks")) {
            JsonArray pair = value.getAsJsonArray();
            // Lock windows are rebased to the clip's offset and clipped at 0. Windows that end up
            // empty are skipped: with offset 0.95, a pair [0.5, 1.2] becomes 0 to 0.25, and a pair
            // [0.2, 0.6] is dropped.
            float from = Math.max(0F, pair.get(0).getAsFloat() - offset);
            float to = pair.get(1).getAsFloat() - offset;
            if (to > from) {
                result.newTimePair(from, to)
                        .addState(EntityState.TURNING_LOCKED, true);
            }
        }

        // The client-side cast layer is only applied on the client dist, and never to airborne
        // clips.
        if (!airborne && FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.applyMappedCast(result, right, true);
        }
        return result;
    }

    /**
     * Plays a slice of an export that starts at offset and freezes at hold when hold is not
     * negative. When the root travels far enough on the ground, it moves the local player by that
     * travel and takes the travel out of the rendered pose.
     */
    private static final class StageAnimation extends NativeCastAnimation {
        private final float offset;
        private final float hold;
        private final float entryHandoff;
        private final boolean sourceLocomotion;
        /**
         * Root sheet used for ground travel; null when the clip repeats or the root barely moves.
         * rootBasis and inverseRootBasis are set only together with it.
         */
        private TransformSheet stride;
        private OpenMatrix4f rootBasis;
        private OpenMatrix4f inverseRootBasis;

        @Override
        public void loadAnimation() {
            super.loadAnimation();
            stride = null;
            // Repeating clips such as loop stages never get a stride.
            if (isRepeat()) {
                return;
            }

            TransformSheet root = getTransfroms().get("Root");
            if (root == null || root.getKeyframes().length < 2) {
                return;
            }

            // Measures root travel in the root joint's rotated frame, with translation removed, so
            // the horizontal test uses model-space axes.
            OpenMatrix4f basis = getArmature().get()
                    .searchJointByName("Root").getLocalTransform()
                    .removeTranslation();
            Vec3f travel = OpenMatrix4f.transform3v(basis,
                    root.getInterpolatedTranslation(root.maxFrameTime()).copy()
                            .sub(root.getInterpolatedTranslation(0F)), null);
            // Needs at least 0.3 blocks of horizontal travel: a travel of (0.2, 0, 0.25) gives
            // 0.04 + 0.0625 = 0.1025, which passes.
            if (travel.x * travel.x + travel.z * travel.z >= .09F) {
                stride = root;
                rootBasis = basis;
                inverseRootBasis = OpenMatrix4f.invert(basis, null);
            }
        }

        /**
         * Maps clip time to export time: with offset 0.95 and no hold, 0.2 maps to 1.15; with
         * offset 0 and hold 0.95, 1.3 maps to 0.95.
         */
        private float sourceTime(float time) {
            return offset + (hold < 0F ? time : Math.min(time, hold));
        }

        @Override
        public void tick(LivingEntityPatch<?> patch) {
            super.tick(patch);
            // Only the local player moves the entity here, and never while riding.
            if (stride == null || !(patch.getOriginal() instanceof Player player)
                    || !player.isLocalPlayer() || player.isPassenger()) {
                return;
            }

            AnimationPlayer clock = patch.getAnimator().getPlayerFor(getAccessor());
            // Skips when another animation is the real one, or while a link transition plays, so
            // travel is only applied during this clip's own playback.
            if (clock == null || !getAccessor().equals(clock.getRealAnimation())
                    || clock.getAnimation().get().isLinkAnimation()) {
                return;
            }

            float from = sourceTime(clock.getPrevElapsedTime());
            float to = sourceTime(clock.getElapsedTime());
            // A frozen clip past its hold gives from == to, so no movement is applied.
            if (to <= from) {
                return;
            }

            // Only the horizontal part of the model-space delta moves the player; the vertical
            // part is dropped.
            Vec3f delta = MoveCoordFunctions.MODEL_COORD
                    .get(this, patch, stride, from, to);
            player.move(MoverType.SELF, new Vec3(delta.x, 0D, delta.z));
        }

        StageAnimation(AnimationAccessor<StaticAnimation> accessor,
                       String path, String sourceMotion, float offset,
                       float hold, boolean loop, float blend, boolean stomp,
                       float chain, float entryHandoff, JsonObject meta) {
            // Clips that start partway into the export blend in over 0.05 instead of the
            // configured blend.
            super(offset > 0F ? .05F : blend, loop, accessor,
                    Armatures.BIPED);
            this.offset = offset;
            this.hold = hold;
            this.entryHandoff = entryHandoff;
            setResourceLocation("bks_spellcraft", path);
            // Stomp clips always count as moving with the source motion, whatever applyMovement
            // returns.
            sourceLocomotion = stomp
                    || applyMovement(this, sourceMotion, offset, hold, meta);
            // A stomp locks movement and marks a planted cast from the clip's start up to chain,
            // rebased by the offset; nothing is added when chain is at or before the offset.
            if (stomp && chain > offset) {
                newTimePair(0F, chain - offset)
                        .addState(EntityState.MOVEMENT_LOCKED, true)
                        .addState(SourceLocomotion.PLANTED_CAST, true);
            }
        }

        /**
         * For clips that move with the source motion, uses the mapped planted mask while movement
         * is locked at the current time. When this clip is not the one playing, the state at time
         * 0 decides.
         */
        @Override
        public Optional<JointMaskEntry> getJointMaskEntry(LivingEntityPatch<?> patch,
                                                          boolean useCurrentMotion) {
            if (!sourceLocomotion || patch == null) {
                return super.getJointMaskEntry(patch, useCurrentMotion);
            }

            AnimationPlayer clock = patch.getAnimator().getPlayerFor(getAccessor());
            boolean matching = clock != null
                    && clock.getRealAnimation() != null
                    && clock.getRealAnimation().equals(getAccessor());
            boolean planted = matching
                    ? clock.getAnimation().get()
                    .getState(EntityState.MOVEMENT_LOCKED, patch,
                            clock.getElapsedTime())
                    : getState(EntityState.MOVEMENT_LOCKED, patch, 0F);
            return planted
                    ? Optional.of(SpellCastLayer.mappedPlantedMask())
                    : super.getJointMaskEntry(patch, useCurrentMotion);
        }

        @Override
        public Pose getPoseByTime(LivingEntityPatch<?> patch,
                                  float time,
                                  float partial) {
            Pose pose = super.getPoseByTime(patch, sourceTime(time), partial);
            // tick applies the horizontal root travel as real movement, so here the root keeps
            // only its vertical part; it goes to model space, has x and z zeroed, and is mapped
            // back.
            if (stride != null && patch.getOriginal() instanceof Player player
                    && !player.isPassenger()) {
                Vec3f local = pose.orElseEmpty("Root").translation();
                Vec3f model = OpenMatrix4f.transform3v(
                        rootBasis, local, null);
                model.set(0F, model.y, 0F);
                local.set(OpenMatrix4f.transform3v(
                        inverseRootBasis, model, null));
            }
            return pose;
        }

        @Override
        public float getTotalTime() {
            // Length after the offset, never below 0.05. A launch clip also lasts at least until
            // its handoff plus 0.05: a 2.0 export with offset 0 and handoff 1.9 stays 2.0.
            float duration = Math.max(.05F, super.getTotalTime() - offset);
            return entryHandoff >= 0F
                    ? Math.max(duration, entryHandoff + .05F)
                    : duration;
        }

        /**
         * Returns 0 once the hold point is reached, which freezes the clip. The hold clip has hold
         * 0, so it always plays at speed 0. Otherwise the hold time, or the entry handoff when no
         * hold is set, bounds the charge curve from ChargeMotion.
         */
        public float getPlaySpeed(LivingEntityPatch<?> patch,
                                  DynamicAnimation animation) {
            if (animation.isLinkAnimation()) {
                return 1F;
            }

            AnimationPlayer clock = patch.getAnimator().getPlayerFor(getAccessor());
            if (clock == null || clock.getRealAnimation() == null
                    || !clock.getRealAnimation().equals(getAccessor())) {
                return 1F;
            }

            if (hold >= 0F && clock.getElapsedTime() >= hold - .00001F) {
                return 0F;
            }
            float end = hold >= 0F ? hold : entryHandoff;
            // When neither a hold nor a handoff is set, end is -1 and the clip plays at normal
            // speed.
            if (end <= 0F) {
                return 1F;
            }
            return ChargeMotion.speed((LivingEntity) patch.getOriginal(),
                    getRegistryName().toString(), clock.getElapsedTime(), end);
        }
    }

    /**
     * Without a movement array, defers to SourceLocomotion.apply. With one, it marks the whole
     * clip as casting and adds mobile and walk-only states when mobileEntry is set. Each window is
     * then rebased by the offset and hold, and this path always returns true.
     */
    private static boolean applyMovement(StaticAnimation animation,
                                         String motion,
                                         float offset,
                                         float hold,
                                         JsonObject meta) {
        if (!meta.has("movement")) {
            return SourceLocomotion.apply(animation, motion, offset, hold);
        }
        animation.newTimePair(0F, Float.MAX_VALUE)
                .addState(SourceLocomotion.CASTING, true);
        boolean mobile = meta.has("mobileEntry")
                && meta.get("mobileEntry").getAsBoolean();
        if (mobile) {
            animation.newTimePair(0F, Float.MAX_VALUE)
                    .addState(SourceLocomotion.MOBILE_CAST, true)
                    .addState(SourceLocomotion.WALK_ONLY, true);
        }
        for (JsonElement value : meta.getAsJsonArray("movement")) {
            JsonObject window = value.getAsJsonObject();
            CastMovementWindow local = new CastMovementWindow(
                    window.get("flag").getAsInt(), window.get("start").getAsFloat(),
                    window.get("end").getAsFloat()).local(offset, hold);
            // Windows that local drops are skipped, as are windows with flag 91.
            if (local == null || local.flag() == 91) {
                continue;
            }

            animation.newTimePair(local.start(), local.end())
                    .addState(SourceLocomotion.WALK_ONLY, true);
            // A flag-89 window also adds movement-locked and planted states, but only when the
            // cast did not start mobile.
            if (local.flag() == 89 && !mobile) {
                animation.addState(EntityState.MOVEMENT_LOCKED, true)
                        .addState(SourceLocomotion.PLANTED_CAST, true);
            }
        }
        return true;
    }
}
