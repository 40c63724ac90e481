/*
 * Casts one of three holy rites picked by the Rite given at construction, with every override that
 * differs between rites switching on that field. A player cast is passed straight to castEntity,
 * which stops unless CastRelease.emissionCue finds a cue and then dispatches to rejection, wrath
 * or heal. Rejection and Wrath read a stage above 1 as their charged form, while Heal ignores the
 * stage. Rejection applies a poise hit and pushes targets, Wrath hands damage to an explosion, and
 * Heal restores health to the caster and nearby allies.
 */
package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.compat.PoiseStanceIntegration;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.flight.ExplosionFx;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.School;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * <p>Holy faith rites: Rejection, a knockback burst around the caster;
 * Wrath of Gold, a grounded holy explosion; and Heal, a buff that requires
 * no spell catalyst.</p>
 */
public final class HolyRiteSpell extends Spell {

    /** Selects one holy rite from the shared spell framework. */
    public enum Rite {
        REJECTION,
        WRATH_OF_GOLD,
        HEAL
    }

    /**
     * Shared by Rejection, as its charged or uncharged variant, and by Heal's hand visual.
     */
    private static final FlightSpec LIGHT = FlightSpec.of(
            School.HOLY, FlightSpec.Tier.SMALL,
            0.55f, 0.08f, 0, 0f, 12, 2);

    private static final FlightSpec WRATH = FlightSpec.of(
            School.HOLY, FlightSpec.Tier.HUGE,
            1.6f, 0.2f, 0, 0f, 22, 8);

    /**
     * Downward direction passed to the landing, explosion and hand effects.
     */
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private final Rite rite;

    public HolyRiteSpell(Rite rite) {
        // The id is the enum name in lower case, e.g. WRATH_OF_GOLD becomes "wrath_of_gold".
        super(rite.name().toLowerCase(Locale.ROOT));
        this.rite = rite;
    }

    @Override public String displayName() {
        return switch (rite) {
            case REJECTION -> "Rejection";
            case WRATH_OF_GOLD -> "Wrath of Gold";
            case HEAL -> "Heal";
        };
    }
    @Override public AnimationGroup group() { return AnimationGroup.BUFF; }
    @Override public Catalyst catalyst() { return Catalyst.NONE; }
    @Override public Mobility mobility() { return Mobility.LOCKED; }
    @Override public ChargeProfile charge() {
        return rite == Rite.HEAL ? ChargeProfile.fixed(1) : ChargeProfile.twoStage(); }
    @Override public float baseManaCost() {
        return switch (rite) { case REJECTION -> 9f; case WRATH_OF_GOLD -> 40f; case HEAL -> 32f; };
    }
    /**
     * Only Wrath reads damage; Rejection applies poise hits and pushes, and Heal restores health.
     */
    @Override public float baseDamage() { return rite == Rite.WRATH_OF_GOLD ? 13.815789f : 0f; }

    @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                               CastHand hand, int stage) {
        castEntity(level, caster, patch, hand, stage);
    }

    @Override public boolean supportsNpc() { return true; }

    @Override public void castEntity(ServerLevel level, LivingEntity caster,
                                     LivingEntityPatch<?> patch, CastHand hand, int stage) {
        // Without an emission cue the cast does nothing at all, with no effect and no sound.
        if (CastRelease.emissionCue(caster) == null) return;
        switch (rite) {
            case REJECTION -> rejection(level, caster, stage > 1);
            case WRATH_OF_GOLD -> wrath(level, caster, stage);
            case HEAL -> heal(level, caster);
        }
    }

    /**
     * <p>Holy rejection: a shockwave around the caster that applies a poise hit
     * to each target in range and pushes it away, weaker towards the edge.</p>
     */
    private static void rejection(ServerLevel level, LivingEntity caster, boolean heavy) {
        Vec3 o = caster.position().add(0, 0.9, 0);
        // Radius is 20/1.5 ≈ 13.3 when heavy and 10/1.5 ≈ 6.7 otherwise, and only its half, wave
        // (≈ 6.7 or 3.3 blocks), sets the target range.
        double radius = (heavy ? 20.0 : 10.0) / 1.5;
        double wave = radius / 2.0;
        FlightSpec visual = LIGHT.charged(heavy);
        // Divides the wanted value (16 or 8) by the constant times the charged spec's burstScale
        // and size, which sets the landing burst's impact scale.
        float particleScale = (heavy ? 16.0f : 8.0f) / (3.6000001f * visual.burstScale() * visual.size());
        FlightPacket.landingWithRings(level, visual.withImpactScale(particleScale), o, DOWN, 1.25f);
        for (LivingEntity e : Bursts.targets(level, caster, o, wave)) {
            // Skipped targets get neither the poise hit nor the push.
            if (e.isSpectator() || e.isInvulnerableTo(Bursts.damage(caster))) continue;
            PoiseStanceIntegration.impactHit(e, caster, Impact.current(caster), o);
            // Horizontal push away from the centre, scaled by distance and knockback resistance.
            Vec3 away = e.position().subtract(o).multiply(1, 0, 1);
            // A target at the centre has no usable horizontal offset, so the caster's flattened
            // look direction is used instead.
            if (away.lengthSqr() < 1.0e-4) away = caster.getLookAngle().multiply(1, 0, 1);
            // Clamped at zero, so resistance above 1 gives no push rather than a reversed one.
            double resist = Math.max(0.0, 1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            // Falloff runs from 1 at the centre to 0.4 at or beyond wave. E.g. light cast, wave
            // 3.33, target 1.67 away: 1 − 0.5·0.6 = 0.7, giving a horizontal push of 1.6·0.7 =
            // 1.12 and a lift of 0.35·0.7 = 0.245 at zero resistance.
            double falloff = 1.0 - Math.min(1.0, away.length() / wave) * 0.6;
            Vec3 push = away.normalize().scale((heavy ? 2.0 : 1.6) * falloff * resist);
            // Added to the target's current motion, not replacing it.
            e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.35 * falloff * resist, push.z));
            // Flags the entity so the new velocity is sent to clients.
            e.hurtMarked = true;
        }
        ReviewedSpellSounds.play(level, o, "holy", "impact",
                heavy ? ReviewedSpellSounds.Size.HEAVY : ReviewedSpellSounds.Size.MEDIUM, 0.8F);
    }

    private void wrath(ServerLevel level, LivingEntity caster, int stage) {
        Vec3 foot = caster.position();
        // The explosion sits 0.4 above the ground found near the caster's feet.
        Vec3 at = new Vec3(foot.x, Bursts.groundNear(level, foot) + 0.4, foot.z);
        ExplosionFx.burst(level, caster, WRATH, at, DOWN,
                stage > 1 ? ExplosionSize.LEVEL_3 : ExplosionSize.LEVEL_2, damage(stage));
        ReviewedSpellSounds.play(level, at, "holy", "impact", ReviewedSpellSounds.Size.HEAVY, 1.0F);
    }

    /**
     * <p>Heal: restore the caster and nearby allies in sight a fraction
     * of max health, with a soft hand of light. Foes are untouched.</p>
     */
    private static void heal(ServerLevel level, LivingEntity caster) {
        restore(level, caster);
        // The box is a cube of half-width 6; the squared-distance check below trims it to a
        // radius-6 sphere and also requires line of sight.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(6),
                e -> e != caster && e.isAlive() && e.isAlliedTo(caster))) {
            if (e.distanceToSqr(caster) <= 36 && caster.hasLineOfSight(e)) restore(level, e);
        }
        level.playSound(null, caster.getX(), caster.getY() + 0.8, caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, 1.15F);
    }

    private static void restore(ServerLevel level, LivingEntity e) {
        // Heals 45% of the target's own max health, e.g. 9 for a 20-health target.
        e.heal(e.getMaxHealth() * 0.45f);
        FlightPacket.hand(level, LIGHT, e.position(), DOWN, 4);
    }

}
