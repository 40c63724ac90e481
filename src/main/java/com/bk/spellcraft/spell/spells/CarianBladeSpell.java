/*
 * Runs the Carian Slicer and Carian Greatsword casts, with one flag choosing the heavier variant's
 * id, name, animation group, mana cost and damage. A cast, from a player or an NPC, reads the
 * emission cue and contact timing for the current animation stage, then schedules one strike per
 * tick. Each strike runs only while the stage's full animation, not a link animation, is inside
 * its contact window. A strike turns sampled hand frames into world positions of the blade points
 * and tests them against nearby targets. A UUID set and a one-slot flag are shared by all strikes
 * of one cast, so a target is hit once and the impact sound plays once.
 */
package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.gameasset.CarianCastTimings;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.CarianBladeGeometry;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.Bursts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * <em>Carian Slicer</em> and the heavier <em>Carian Greatsword</em>. The blade's
 * points are swept through the caster's sampled hand frames, and every living
 * target inside the swept path is hit at most once per cast.
 */
public final class CarianBladeSpell extends Spell {

    /**
     * True picks the Greatsword variant and false the Slicer; fixed at construction and read by
     * every getter and by the blade geometry lookup.
     */
    private final boolean great;

    public CarianBladeSpell(boolean great) {
        super(great ? "carian_greatsword" : "carian_slicer");
        this.great = great;
    }

    @Override public String displayName() { return great ? "Carian Greatsword" : "Carian Slicer"; }
    @Override public AnimationGroup group() {
        return great ? AnimationGroup.GREAT_SWING : AnimationGroup.NIMBLE_SWING;
    }
    @Override public Catalyst catalyst() { return Catalyst.STAFF; }

    @Override public Mobility mobility() { return Mobility.LOCKED; }
    @Override public ChargeProfile charge() { return ChargeProfile.fixed(1); }
    @Override public float baseManaCost() { return great ? 12.0F : 4.0F; }

    @Override public float baseDamage() {
        return great ? 10.578947F : 7.105263F;
    }

    /**
     * Players take the NPC path unchanged, passed in as a LivingEntity.
     */
    @Override public void cast(ServerLevel level, ServerPlayer user, ServerPlayerPatch patch,
                               CastHand hand, int charge) {
        castEntity(level, user, patch, hand, charge);
    }

    /** Also castable through the NPC path. */
    @Override public boolean supportsNpc() { return true; }

    @Override public void castEntity(ServerLevel level, LivingEntity user, LivingEntityPatch<?> patch,
                                     CastHand hand, int charge) {
        var cue = CastRelease.emissionCue(user);
        var timing = cue == null ? null : CarianCastTimings.of(cue.stage());
        // With no cue, no timing for this stage or no contact window, the cast deals nothing and
        // plays no sound.
        if (timing == null || timing.contact() == null) return;

        // Both are created once per cast and captured by every scheduled strike: the set stops a
        // later tick from hitting a target again, and the array lets the lambdas flip the
        // impact-sound flag.
        Set<UUID> struck = new HashSet<>();
        boolean[] impactPlayed = {false};
        ReviewedSpellSounds.play(level, user.position(), "glint", "swing",
            ReviewedSpellSounds.Size.SMALL, 1.0F);
        int intervals = timing.contactIntervals();
        // One strike per tick; each only lands while the cast animation is inside its contact window.
        for (int i = 0; i <= intervals; i++) {
            // For example, with 3 intervals, strikes are scheduled at 0, 0.05, 0.1 and 0.15, and
            // only the first has sweep false.
            boolean sweep = i != 0;
            CastRelease.scheduleHandEmission(user, i * 0.05F, () -> {
                AnimationPlayer play = patch.getAnimator().getPlayerFor(cue.stage().full());
                // Skips the strike when the animator is playing another animation, is blending
                // through a link animation, or the elapsed time plus the cue offset lies outside
                // the contact window.
                if (play == null || play.getRealAnimation() == null
                    || play.getRealAnimation().get() != cue.stage().full().get()
                    || play.getAnimation().get().isLinkAnimation()
                    || !timing.contact().contains(play.getElapsedTime() + cue.offset())) return;
                strike(level, user, hand, charge, sweep, struck, impactPlayed);
            });
        }
    }

    private void strike(ServerLevel level, LivingEntity user, CastHand castingHand, int charge,
                        boolean fromPreviousGrid, Set<UUID> struck, boolean[] impactPlayed) {
        var blade = com.bk.spellcraft.spell.CarianBladeGeometry.blade(great, castingHand);
        List<CarianBladeGeometry.Frame> frames = new ArrayList<>();
        // The first strike samples only the end pose; later ones sweep the whole hand path.
        for (int i = fromPreviousGrid ? 0 : 4; i <= 4; i++) {
            var frame = com.bk.spellcraft.spell.CarianBladeGeometry.frame(user, castingHand, i / 4.0F);
            // One missing frame cancels the whole strike rather than testing a partial path.
            if (frame.isEmpty()) return;
            frames.add(frame.get());
        }
        // Starts as a zero-size box at the first frame's origin and grows to cover every blade
        // point of every frame, giving the region for the entity query.
        AABB broad = new AABB(frames.get(0).origin(), frames.get(0).origin());
        List<Vec3[]> world = new ArrayList<>();
        for (var frame : frames) {
            Vec3[] points = new Vec3[blade.points().size()];
            for (int p = 0; p < points.length; p++) {
                points[p] = frame.point(blade.points().get(p));
                broad = broad.minmax(new AABB(points[p], points[p]));
            }
            world.add(points);
        }
        // Excludes the caster, dead entities, spectators, allies and targets already struck
        // earlier in this cast.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, broad.inflate(blade.padding()),
            t -> t != user && t.isAlive() && !t.isSpectator() && !t.isAlliedTo(user)
                && !struck.contains(t.getUUID()))) {
            AABB box = target.getBoundingBox().inflate(blade.padding());
            boolean hit = false;
            for (int i = 0; i < world.size() && !hit; i++) {
                for (int p = 0; p < world.get(i).length && !hit; p++) {
                    Vec3 now = world.get(i)[p];
                    // Each point is tested along the segment from its position in the previous
                    // frame; frame 0 pairs with itself, so with a single frame only whether the
                    // box contains the point matters.
                    Vec3 before = world.get(Math.max(0, i - 1))[p];
                    hit = box.contains(now) || box.clip(before, now).isPresent();
                }
            }
            // Line of sight is checked from the last frame's origin, the end of the swing.
            if (hit && Bursts.visible(level, user, frames.get(frames.size() - 1).origin(), target)) {
                // The target is recorded before damage, so a hit that hurtOne rejects is still not
                // retried on later ticks.
                struck.add(target.getUUID());
                if (Bursts.hurtOne(user, target, damage(charge)))
                    if (!impactPlayed[0]) {
                        impactPlayed[0] = true;
                        ReviewedSpellSounds.play(level, target.position(), "glint", "impact",
                            ReviewedSpellSounds.Size.SMALL, 1.0F);
                    }
            }
        }
    }

}
