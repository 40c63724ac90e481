/*
 * Hits at the caster's animated hand point at once, then schedules a detonation at that same hand
 * point after a stage-dependent delay. Both hits take their damage and impact from the named
 * "contact" and "explosion" components of SpellCombatProfiles for the current stage. Each hit runs
 * inside Impact.with, so that impact is in force while it lands. The hand point is looked up again
 * when the detonation fires, so the explosion lands where the hand is then.
 */
package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.flight.ExplosionFx;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * <p>Messmer's Orb. A two-stage orb: a contact hit at the cast hand, then a
 * delayed fire explosion whose size grows with the charge stage.</p>
 */
public final class MessmersOrbSpell extends Spell {

    private static final double CONTACT_RADIUS = 1.18;
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    public MessmersOrbSpell() { super("messmers_orb"); }

    @Override public String displayName() { return "Messmer's Orb"; }
    @Override public AnimationGroup group() { return AnimationGroup.THROW; }
    @Override public Catalyst catalyst() { return Catalyst.NONE; }
    @Override public Mobility mobility() { return Mobility.LOCKED; }
    @Override public ChargeProfile charge() { return ChargeProfile.twoStage(); }
    @Override public boolean blocksJumpWhileCharging() { return true; }
    @Override public float baseManaCost() { return 31f; }

    @Override public float baseDamage() { return 12.1579f; }

    @Override
    public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                     CastHand hand, int stage) {
        castEntity(level, caster, patch, hand, stage);
    }

    @Override public boolean supportsNpc() { return true; }

    @Override
    public void castEntity(ServerLevel level, LivingEntity caster,
                           LivingEntityPatch<?> patch, CastHand hand, int stage) {
        // If no hand point is found, the contact hit is skipped, but the detonation is still
        // scheduled below.
        AnimatedCastPoint.of(caster, hand, Vec3.ZERO, 1f).ifPresent(at -> {
            // The contact damage comes from the stage's "contact" profile component, not from
            // baseDamage.
            SpellCombatProfiles.Hit contact = SpellCombatProfiles.component(this, "contact", stage);
            Impact.with(caster, SpellCombatProfiles.componentImpact(this, "contact", stage),
                    () -> Bursts.hit(level, caster, at, CONTACT_RADIUS, contact.damage()));
        });
        // Delay before the orb detonates; longer for the charged stage.
        float flightSeconds = stage > 1 ? 0.75f : 0.4f;
        // Example: a charged cast (stage 2) detonates after 0.75 s, an uncharged one after 0.4 s.
        CastRelease.scheduleHandEmission(caster, flightSeconds,
                () -> detonate(level, caster, hand, stage));
    }

    private void detonate(ServerLevel level, LivingEntity caster, CastHand hand, int stage) {
        // With no hand point at detonation time, neither the explosion nor its sound happens.
        AnimatedCastPoint.of(caster, hand, Vec3.ZERO, 1f).ifPresent(at -> {
            SpellCombatProfiles.Hit blast = SpellCombatProfiles.component(this, "explosion", stage);
            // A charged stage gives a LEVEL_3 explosion, otherwise LEVEL_2.
            ExplosionSize size = stage > 1 ? ExplosionSize.LEVEL_3 : ExplosionSize.LEVEL_2;
            Impact.with(caster, SpellCombatProfiles.componentImpact(this, "explosion", stage),
                    () -> ExplosionFx.burst(level, caster, PageSpells.row("fireball").spec(),
                            at, DOWN, size, blast.damage()));
            ReviewedSpellSounds.play(level, at, "fire", "impact", ReviewedSpellSounds.Size.HEAVY, 1.0F);
        });
    }
}
