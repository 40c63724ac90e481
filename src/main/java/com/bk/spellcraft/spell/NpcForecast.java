/*
 * Predicts when and how an NPC's spell cast would reach a target, working from the spell's staged
 * animation plan and the caster's Epic Fight armature. `of` works out the cast duration from stage
 * transition times and rounds it up to whole ticks. It then picks a reach test by spell kind
 * (projectile flight, radius check, blade sweep, orb reach or beam ray) and packs the hit time,
 * poise data, cost and a timing window into an array. `releaseFocus` and `of` both get world
 * positions by posing the Tool joint with `matrix` at a chosen animation time.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.client.StaffGlowAnchors;
import com.bk.spellcraft.compat.SpellPoise;
import com.bk.spellcraft.gameasset.CarianCastTimings;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.power.CastingPoiseProfile;
import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.spell.spells.CometAzurSpell;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class NpcForecast {
    private NpcForecast() {}

    /**
     * Returns null when the spell is unknown, has no plan, is not NPC-capable, runs off the server
     * or cannot see the target, or when no test predicts a hit. Otherwise it returns {hit seconds,
     * extra poise, hyper armor 1/0, cost, window start, window end}.
     */
    public static double[] of(LivingEntity caster, LivingEntity target,
                              String id, boolean staged) {
        Spell spell = Spells.byId(id);
        Spell.CastHand hand = AnimatedCastDirection.hand(caster);
        SourceStages.Plan plan = spell == null ? null : SourceStages.of(spell, hand);
        if (plan == null || !spell.supportsNpc()
                || !(caster.level() instanceof ServerLevel level)
                || !caster.hasLineOfSight(target)) return null;
        // The charged variant is used only when staging is asked for and the charge profile has
        // more than one stage; its power is then the stage count.
        boolean alternate = staged && spell.chargeProfile() != null
                && spell.chargeProfile().stages() > 1;
        int power = alternate ? spell.chargeProfile().stages() : 1;
        SourceStages.Stage stage = alternate ? plan.stage("fire") : plan.normalStage();
        double duration = SpellPoise.castSeconds(plan, Double.POSITIVE_INFINITY);
        if (alternate) {
            // A charged cast lasts through release, then the charge and tail blends, plus a
            // separate launch handoff when launch is a distinct pre-release stage.
            duration = stage.release()
                    + stage.charge().get().getTransitionTime()
                    + stage.tail().get().getTransitionTime();
            SourceStages.Stage launch = plan.stage("launch");
            if (launch.release() < 0 && launch.handoff() > 0
                    && !launch.logical().equals(stage.logical())) {
                duration += launch.handoff() + launch.full().get().getTransitionTime();
            }
        } else if (plan.earlyReleaseAt() > 0) {
            duration += plan.stage("fire").charge().get().getTransitionTime();
        }
        // Rounds up to a 1/20 s tick, with the small offset keeping exact tick values from jumping
        // a tick: 0.5 gives 9.9998 ticks and stays 0.5, while 0.51 gives 10.2 and becomes 0.55.
        duration = Math.ceil((duration - 1.0E-5D) * 20.0D) / 20.0D;
        // Stays infinite unless a test below predicts a hit, in which case the method returns null
        // at the end.
        double seconds = Double.POSITIVE_INFINITY;
        var box = target.getBoundingBox();
        // Tool joint origin at the release time; a null here means the armature or its joint is
        // missing.
        Vec3 tool = point(caster, hand, stage, stage.release(), Vec3.ZERO);
        if (tool == null) return null;
        if (spell.npcFlight() != null) {
            var direct = hand == Spell.CastHand.LEFT
                    ? caster.getOffhandItem() : caster.getMainHandItem();
            var anchor = direct.is(SpellTags.STAVES)
                    ? StaffGlowAnchors.forStack(direct, hand == Spell.CastHand.LEFT)
                    : StaffGlowAnchors.HAND;
            var tip = point(caster, hand, stage, stage.release(), anchor.point());
            if (tip == null) return null;
            // The aim frame is built from the staff or hand tip, so the flight is simulated from
            // where the glow sits at release.
            var frame = new CastAim.Frame(AnimatedCastDirection.of(caster, hand),
                    caster.position(), caster.getEyePosition(), caster.level(),
                    tip.y, tip);
            // Single-element array, so the lambda can write the arrival time back out.
            double[] answer = {Double.POSITIVE_INFINITY};
            CastAim.withFrame(caster, frame, () -> answer[0] = PageCast
                    .npcArrival(level, caster, target, spell.npcFlight(), power, box));
            seconds = duration + answer[0];
        } else if (id.equals("rejection") || id.equals("wrath_of_gold")) {
            var source = caster.position().add(0,
                    id.equals("rejection") ? 0.9D : 0.4D, 0);
            // Rejection reaches 20/3 ≈ 6.67 charged or 10/3 ≈ 3.33 uncharged; wrath_of_gold
            // reaches 4.5 or 3.5, measured from a lower source point.
            double radius = id.equals("rejection")
                    ? (power > 1 ? 20 : 10) / 3.0D : power > 1 ? 4.5D : 3.5D;
            if (box.getCenter().distanceTo(source) < radius) seconds = duration;
        } else if (id.equals("carian_slicer")
                || id.equals("carian_greatsword")) {
            var timing = CarianCastTimings.of(stage);
            var blade = CarianBladeGeometry.blade(
                    id.equals("carian_greatsword"), hand);
            if (timing != null && timing.contact() != null && blade != null) {
                // The target box is inflated by the blade padding, so points are tested against a
                // box rather than against blade thickness.
                var zone = box.inflate(blade.padding());
                Vec3[] previous = null;
                // sweep the blade through its contact window, also testing the path between samples
                for (float time = timing.contact().start();
                     time <= timing.contact().end() + 1.0E-5D; time += 0.0125F) {
                    // Samples come every 0.0125 s (a quarter tick); a null pose aborts the whole
                    // forecast.
                    var pose = matrix(caster, hand, stage, time);
                    if (pose == null) return null;
                    var now = new Vec3[blade.points().size()];
                    boolean hit = false;
                    for (int i = 0; i < now.length; i++) {
                        now[i] = OpenMatrix4f.transform(pose,
                                blade.points().get(i));
                        if (zone.contains(now[i])
                                || previous != null && zone.clip(previous[i],
                                now[i]).isPresent()) hit = true;
                    }
                    if (hit) {
                        // The hit time is the first touching sample after release, rounded up to a
                        // tick; samples before release count as zero.
                        seconds = duration + Math.ceil(Math.max(
                                0, time - stage.release()) * 20.0F) / 20.0D;
                        break;
                    }
                    previous = now;
                }
            }
        } else if (id.equals("messmers_orb")) {
            // Within 1.18 of the tool at release, the orb counts as hitting on cast; otherwise its
            // position is tested again after the delay.
            if (box.getCenter().distanceTo(tool) < 1.18D) seconds = duration;
            else {
                float delay = power > 1 ? 0.75F : 0.4F;
                Vec3 tip = point(caster, hand, stage, stage.release() + delay, Vec3.ZERO);
                if (tip != null && box.getCenter().distanceTo(tip)
                        < (power > 1 ? 4.5D : 3.5D)) {
                    seconds = duration + delay;
                }
            }
        } else if (spell instanceof CometAzurSpell beam) {
            Vec3 from = SpellFx.handOrigin(caster, hand);
            Vec3 to = from.add(AnimatedCastDirection.of(caster, hand).scale(beam.range()));
            // The beam ray is cut short at the first block collider, so walls block it; the target
            // box is grown by the beam radius before the segment test.
            to = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster)).getLocation();
            if (box.inflate(beam.beamRadius()).clip(from, to).isPresent()) seconds = duration;
        }
        CastingPoiseProfile profile = SpellPoise.profile(spell);
        // Each stage handoff or early-release blend adds one tick of slack to the window's start.
        int fixes = 1;
        SourceStages.Stage launch = plan.stage("launch");
        if (launch.release() < 0 && launch.handoff() > 0
                && !launch.logical().equals(stage.logical())) fixes++;
        if (alternate || plan.earlyReleaseAt() > 0) fixes++;
        // The default window runs from one tick per fix before the hit to one tick after it,
        // clamped at zero.
        double start = Math.max(0, seconds - fixes * 0.05D);
        double end = seconds + 0.05D;
        // Rows that fire more than one projectile open the window from the end of the cast with no
        // upper bound.
        if (spell.npcFlight() != null && PageSpells
                .row(spell.npcFlight().row()).count(power > 1) > 1) {
            start = Math.max(0, duration - fixes * 0.05D);
            end = Double.POSITIVE_INFINITY;
        }
        if (id.equals("messmers_orb")) {
            start = 0;
            end = Double.POSITIVE_INFINITY;
        }
        return Double.isFinite(seconds) ? new double[] {
                seconds, profile.extraPoise(), profile.hyperArmor() ? 1 : 0,
                NpcCasting.cost(caster, id, power), start, end} : null;
    }

    /**
     * Staff glow or hand point at release, using the fire stage when staged regardless of charge
     * stages; null only when there is no plan or no pose.
     */
    public static Vec3 releaseFocus(LivingEntity caster, String rawId, boolean staged) {
        Spell spell = Spells.byId(rawId);
        Spell.CastHand hand = AnimatedCastDirection.hand(caster);
        SourceStages.Plan plan = spell == null ? null
                : SourceStages.of(spell, hand);
        if (plan == null) return null;
        SourceStages.Stage stage = staged ? plan.stage("fire") : plan.normalStage();
        var direct = hand == Spell.CastHand.LEFT
                ? caster.getOffhandItem() : caster.getMainHandItem();
        var anchor = direct.is(SpellTags.STAVES)
                ? StaffGlowAnchors.forStack(direct, hand == Spell.CastHand.LEFT)
                : StaffGlowAnchors.HAND;
        return point(caster, hand, stage, stage.release(), anchor.point());
    }

    private static Vec3 point(LivingEntity caster, Spell.CastHand hand,
                              SourceStages.Stage stage, float time, Vec3 local) {
        var pose = matrix(caster, hand, stage, time);
        return pose == null ? null : OpenMatrix4f.transform(pose, local);
    }

    /**
     * Returns the Tool_L or Tool_R joint transform in world space at `time`, or null when the
     * patch, armature or joint is absent.
     */
    private static OpenMatrix4f matrix(LivingEntity caster, Spell.CastHand hand,
                                       SourceStages.Stage stage, float time) {
        var patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        if (patch == null || patch.getArmature() == null) return null;
        Joint joint = patch.getArmature().searchJointByName(
                hand == Spell.CastHand.LEFT ? "Tool_L" : "Tool_R");
        if (joint == null) return null;
        var animation = stage.full().get();
        // The partial tick of 1 samples the pose at the end of the tick.
        Pose pose = animation.getPoseByTime(patch, time, 1);
        Vec3 position = caster.position();
        // The world matrix is built from the entity position, a 180° Y turn and the patch model
        // matrix, which together take armature space into world space.
        OpenMatrix4f world = OpenMatrix4f.createTranslation((float) position.x,
                (float) position.y, (float) position.z)
                .rotateDeg(180, Vec3f.Y_AXIS)
                .mulBack(patch.getModelMatrix(1));
        return patch.getArmature().getBindedTransformFor(pose, joint)
                .mulFront(world);
    }
}
