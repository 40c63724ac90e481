/*
 * Runs a blizzard over a fixed circle for 70 ticks: the constructor records the caster's impact
 * and delayed-cast state and plays a freeze sound, then each tick is routed through that delayed
 * cast to tickCaptured. Each pass advances the age and draws three rotating snowflake arms plus
 * scattered ash at ground level. It adds freeze ticks and slowness to every target in the radius,
 * with scaled damage every twelfth tick.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.compat.PoiseStanceIntegration;
import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.VfxDensity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blizzard area effect: a spinning squall of snowflakes over a circle of ground that freezes and
 * slows everything inside it, dealing damage at a fixed interval, then lifts.
 */
public class Blizzard implements TickingEffect {
    /**
     * The effect ends when age reaches 70, which is also where the fade-out strength falls to
     * zero.
     */
    private static final int DURATION = 70;
    /**
     * Damage lands on ages 12, 24, 36, 48 and 60, so five hits per cast.
     */
    private static final int DAMAGE_EVERY = 12;

    private static final int FLAKES = 26;
    private static final int  ARMS     = 3;
    /**
     * Radians the arms rotate per tick; at 0.28 a full turn takes about 22 ticks.
     */
    private static final double SPIN = 0.28;

    private final ServerLevel level;

    private final LivingEntity   caster;

    private final Impact         impact;

    private final DelayedCast    delayedCast;

    private final Vec3           centre;

    private final double         radius;

    private final float          damage;

    private int age;

    /** Ground height per block column, keyed by floored x/z. */
    private final Map<Long, Double> groundByColumn = new HashMap<>();

    private double ground(double x, double z) {
        long key = ((long) Math.floor(x) << 32) ^ ((long) Math.floor(z) & 0xFFFFFFFFL);
        var cached = groundByColumn.get(key);
        if (cached != null) {
            return cached;
        }
        double found = Bursts.groundNear(this.level, new Vec3(x, this.centre.y, z));
        this.groundByColumn.put(key, found);
        return found;
    }

    public Blizzard(ServerLevel level, LivingEntity caster, Vec3 centre, double radius, float damage) {
        this.level = level;
        this.caster = caster;
        this.impact = Impact.current(caster);
        this.delayedCast = DelayedCast.capture(caster);
        this.centre = centre;
        this.radius = radius;
        this.damage = damage;
        Sfx.play(level, centre.x, centre.y, centre.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.4f, 0.7f);
    }

    @Override
    public boolean tick() {
        return delayedCast.tick(caster, this::tickCaptured);
    }

    private boolean tickCaptured() {
        this.age++;
        // Ramps in over 10 ticks and out over the last 12; once it reaches zero the effect ends.
        double strength = Math.min(1, this.age / 10.0) * Math.min(1, (DURATION - this.age) / 12.0);
        // At age 70 the second factor is 0, so this returns before any particles or damage that
        // tick.
        if (strength <= 0) {
            return true;
        }

        // Spinning arms of snowflakes, each trailing outward from a quarter of the radius to the edge.
        double spin = this.age * SPIN;
        for (int arm = 0; arm < ARMS; arm++) {
            // Arms are 2π/3 apart, so the three arms sit 120° from each other and all advance by
            // the shared spin.
            double armAngle = spin + arm * (Math.PI * 2 / ARMS);
            for (int i = 0; i < 8; i++) {
                double trail = i / 8.0;
                // Each later point lags behind its arm by up to 0.875 × 1.1 ≈ 0.96 rad, bending
                // the arm into a curve.
                double angle = armAngle - trail * 1.1;
                // Radius runs from 0.25 of the radius at i = 0 to 0.906 at i = 7, since trail tops
                // out at 7/8.
                double r = this.radius * (0.25 + trail * 0.75);
                double x = this.centre.x + Math.cos(angle) * r;
                double z = this.centre.z + Math.sin(angle) * r;
                double y = Bursts.groundNear(this.level, new Vec3(x, this.centre.y, z)) + this.level.random.nextDouble() * 2.6;
                // (-sin, cos) is the tangent at this angle, pointing the way the angle increases.
                double vx = -Math.sin(angle) * 0.35;
                double vz = Math.cos(angle) * 0.35;
                VfxDensity.send(this.level, ParticleTypes.SNOWFLAKE, x, y, z, 0, vx, -0.04, vz, 1);
            }
        }

        // A settling layer, so the result reads as snow on the ground and not just snow in the air.
        for (int i = 0; i < 5; i++) {
            // Taking the square root of a uniform draw spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            double r = Math.sqrt(this.level.random.nextDouble()) * this.radius;
            double angle = this.level.random.nextDouble() * Math.PI * 2;
            double x = this.centre.x + Math.cos(angle) * r;
            double z = this.centre.z + Math.sin(angle) * r;
            double y = Bursts.groundNear(this.level, new Vec3(x, this.centre.y, z)) + 0.2;
            VfxDensity.send(this.level, ParticleTypes.WHITE_ASH, x, y, z, 2, 0.4, 0.3, 0.4, 0.01);
        }

        for (var target : Bursts.targets(this.level, this.caster, this.centre, this.radius)) {
            // Freeze ticks grow by 6 per tick but are capped at 40 above the freezing threshold.
            int toFreeze = target.getTicksRequiredToFreeze() + 40;
            target.setTicksFrozen(Math.min(toFreeze, target.getTicksFrozen() + 6));
            // Slowness at amplifier 1 for 25 ticks, refreshed every tick so it holds while the
            // target stays inside.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 1, false, false, true));
            // Damage is scaled by the caster's spell power, and the impact hit is sent only when
            // hurt reports the damage was applied.
            if (this.age % DAMAGE_EVERY == 0 && target.hurt(Bursts.damage(this.caster), this.damage * SpellPower.factor(this.caster))) {
                PoiseStanceIntegration.impactHit(target, this.caster, this.impact, target.position());
            }
        }

        if (this.age % 18 == 0) {
            Sfx.play(this.level, this.centre.x, this.centre.y, this.centre.z,
                    SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.7f, 1.3f);
        }
        return this.age >= DURATION;
    }
}
