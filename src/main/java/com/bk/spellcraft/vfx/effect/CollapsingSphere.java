/*
 * Plays an 18-tick implosion at a fixed centre: each tick the particle shell shrinks and thickens,
 * and nearby entities are pulled in at the current radius. On the final tick a burst of particles
 * and a hit of the given damage within 3.2 blocks end it. A sound plays on the first tick and
 * again, higher, at the burst.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.VfxDensity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A sphere of reverse-portal particles that shrinks onto a point over {@link #DURATION} ticks,
 * pulling entities inward as it goes, then bursts and damages everything close to the centre.
 */
public class CollapsingSphere implements TickingEffect {
    private static final int DURATION = 18;

    private static final double START_RADIUS = 9;
    private static final double END_RADIUS = 1.2;

    private static final int START_MOTES = 10;
    private static final int END_MOTES = 90;

    private final ServerLevel level;

    private final LivingEntity caster;

    private final Vec3 centre;

    private final double pull;

    private final float damage;

    private int age;

    public CollapsingSphere(ServerLevel level, LivingEntity caster, Vec3 centre, double pull, float damage) {
        this.level = level;
        this.caster = caster;
        this.centre = centre;
        this.pull = pull;
        this.damage = damage;
    }

    @Override
    public boolean tick() {
        this.age++;
        float progress = Math.min(1, this.age / (float) DURATION);
        // Squaring the progress makes the shell shrink slowly at first and fast at the end; at age
        // 9 progress is 0.5, eased 0.25, so radius is 9 − 7.8 × 0.25 = 7.05.
        double eased = progress * progress;
        double radius = START_RADIUS + (END_RADIUS - START_RADIUS) * eased;
        // Mote count grows linearly, not eased: 50 at age 9 and 90 at age 18.
        int motes = Math.round(START_MOTES + (END_MOTES - START_MOTES) * progress);

        Bursts.sphere(this.level, this.centre, radius, ParticleTypes.REVERSE_PORTAL, motes, -0.35);

        // A second, sparser shell just outside the first once the collapse is a quarter done.
        if (progress > 0.25f) {
            // Progress passes 0.25 from age 5 on, and the outer shell gets a quarter of the inner
            // count but never fewer than 2.
            Bursts.sphere(this.level, this.centre, radius * 1.12, ParticleTypes.PORTAL, Math.max(2, motes / 4), -0.2);
        }

        // Pull uses this tick's radius, so its reach tightens with the shell.
        Bursts.pullIn(this.level, this.caster, this.centre, radius, this.pull);

        if (this.age == 1) {
            Sfx.play(this.level, this.centre.x, this.centre.y, this.centre.z, SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 1.3f, 0.55f);
        }

        // Progress is clamped to 1, so the final tick has already drawn the shell at the 1.2 end
        // radius before the burst.
        if (this.age >= DURATION) {
            VfxDensity.send(this.level, ParticleTypes.REVERSE_PORTAL, this.centre.x, this.centre.y + 1, this.centre.z,
                    120, 0.4, 0.7, 0.4, 0.45);
            VfxDensity.send(this.level, ParticleTypes.DRAGON_BREATH, this.centre.x, this.centre.y + 0.6, this.centre.z,
                    40, 0.5, 0.3, 0.5, 0.05);
            Bursts.hit(this.level, this.caster, this.centre, 3.2, this.damage);
            Sfx.play(this.level, this.centre.x, this.centre.y, this.centre.z, SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 1.1f, 1.4f);
            return true;
        }
        return false;
    }
}
