/*
 * Pairs each wave theme with the particle used for its trail puffs and fireballs and with the
 * school that Art uses for the surge colour and sound family.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.vfx.flight.School;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * The theme a {@link WaveVariant} leaves behind it: the particle its trail and fireballs are drawn
 * with, and the school that colours its surges and voices its sounds.
 */
public enum WaveTrail {
    FIRE(ParticleTypes.FLAME, School.FIRE),
    FROST(ParticleTypes.SNOWFLAKE, School.FROST),
    ENDER(ParticleTypes.PORTAL, School.VOID),
    WIND(ParticleTypes.CLOUD, School.WIND),
    SCULK(ParticleTypes.SCULK_SOUL, School.DARK);

    /**
     * Sent for every opening puff, trail puff and fireball the wave emits.
     */
    public final ParticleOptions particle;
    public final School school;

    WaveTrail(ParticleOptions particle, School school) {
        this.particle = particle;
        this.school = school;
    }
}
