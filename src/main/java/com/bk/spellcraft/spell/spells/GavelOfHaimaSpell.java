/*
 * Runs Gavel of Haima as a two-phase ground strike for players. The cast reads the gavel timing
 * for the current animation stage and at once sweeps the gavel head's sample points through five
 * hand frames, hitting nearby targets under the "contact" impact profile. After the stage's
 * explosion delay, it sets off a downward level 2 explosion on the ground below the head. Contact
 * and explosion both take their damage from the spell's combat profile components for the given
 * charge.
 */
package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.gameasset.GavelCastTimings;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.GavelGeometry;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.flight.ExplosionFx;
import com.bk.spellcraft.vfx.flight.PageSpells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Gavel of Haima: a ground strike.
 *
 * <p>The gavel head's sample points are swept through the caster's hand frames
 * and hit any living target they pass through. After the stage's explosion
 * delay, a level 2 explosion goes off on the ground below the gavel head.</p>
 */
public final class GavelOfHaimaSpell extends Spell {

    public GavelOfHaimaSpell() { super("gavel_of_haima"); }

    @Override public String displayName() { return "Gavel of Haima"; }

    @Override public AnimationGroup group() { return AnimationGroup.GROUND_STRIKE; }
    @Override public Catalyst catalyst() { return Catalyst.STAFF; }
    @Override public Mobility mobility() { return Mobility.LOCKED; }
    @Override public Kind kind() { return Kind.MELEE; }
    @Override public ChargeProfile charge() { return ChargeProfile.fixed(1); }
    @Override public float baseManaCost() { return 22.0F; }
    @Override public float baseDamage() { return 11.723684F; }

    @Override
    public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                     CastHand hand, int charge) {
        var cue = CastRelease.emissionCue(caster);
        var timing = cue == null ? null : GavelCastTimings.of(cue.stage());
        // Without gavel timing for the cue's stage nothing happens: no contact, no sound, no
        // explosion.
        if (timing == null) return;
        var impact = SpellCombatProfiles.componentImpact(this, "contact", charge);
        // Contact runs at once, during the cast call itself, not on a later tick.
        Impact.with(caster, impact, () -> contact(level, caster, hand, charge));
        ReviewedSpellSounds.play(level, caster.position(),
            "glint", "swing", ReviewedSpellSounds.Size.SMALL, 1.0F);
        CastRelease.scheduleHandEmission(caster, timing.explosionDelay(),
            () -> AnimatedCastPoint.of(caster, hand, GavelGeometry.headCentre(hand), 1.0F).ifPresent(head -> {
                // Keeps the head's x and z but snaps y to the ground found near the head, lifted
                // by 0.2.
                var centre = new Vec3(head.x, Bursts.groundNear(level, head) + 0.2, head.z);
                var explosion = SpellCombatProfiles.component(this, "explosion", charge);
                var explosionImpact = SpellCombatProfiles.componentImpact(
                    this, "explosion", charge);
                // The burst points straight down and carries the explosion component's damage
                // under its own impact profile.
                Impact.with(caster, explosionImpact, () ->
                    ExplosionFx.burst(level, caster,
                        PageSpells.row("haima").spec(), centre,
                        new Vec3(0, -1, 0), ExplosionSize.LEVEL_2, explosion.damage()));
                ReviewedSpellSounds.play(level, centre,
                    "glint", "impact", ReviewedSpellSounds.Size.HEAVY, 1.0F);
            }));
    }

    private void contact(ServerLevel level, ServerPlayer caster, CastHand hand, int charge) {
        List<Vec3[]> samples = new ArrayList<>();
        AABB broad = null;
        List<Vec3> local = GavelGeometry.headSamples(hand);
        // Fractions 0, 0.25, 0.5, 0.75 and 1 give five frames, taken from the Carian blade
        // geometry that the blade spells also use.
        for (int i = 0; i <= 4; i++) {
            var frame = com.bk.spellcraft.spell.CarianBladeGeometry.frame(caster, hand, i / 4.0F);
            // A missing frame stops contact entirely, but the explosion scheduled in cast still
            // runs.
            if (frame.isEmpty()) return;
            Vec3[] points = new Vec3[local.size()];
            for (int p = 0; p < points.length; p++) {
                points[p] = frame.get().point(local.get(p));
                AABB pointBox = new AABB(points[p], points[p]);
                // Grows to cover every head point of every frame.
                broad = broad == null ? pointBox : broad.minmax(pointBox);
            }
            samples.add(points);
        }
        // The query region and each target box both get 0.15 of padding.
        AABB bounds = broad.inflate(0.15);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
            t -> t != caster && t.isAlive() && !t.isSpectator() && !t.isAlliedTo(caster))) {
            AABB box = target.getBoundingBox().inflate(0.15);
            boolean hit = false;
            for (int index = 0; index < samples.size() && !hit; index++) {
                for (int p = 0; p < local.size() && !hit; p++) {
                    Vec3 now = samples.get(index)[p];
                    // Frame 0 pairs with itself, so its points count only when inside the box;
                    // later frames test the path from the previous frame's position.
                    Vec3 before = samples.get(Math.max(0, index - 1))[p];
                    hit = box.contains(now) || box.clip(before, now).isPresent();
                }
            }
            // Each target comes up once in the query, so one contact hits it at most once; line of
            // sight is checked from the caster's eyes.
            if (hit && Bursts.visible(level, caster, caster.getEyePosition(), target))
                Bursts.hurtOne(caster, target,
                    SpellCombatProfiles.component(this, "contact", charge).damage());
        }
    }
}
