/*
 * Maps each surge or beam palette to a bead particle and to a school whose colour stops supply the
 * core and haze colours.
 */
package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.vfx.flight.School;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * The colours of a surge or beam. Synced by ordinal (SurgeEntity and BeamEntity keep it in a
 * byte), so new palettes go at the end.
 */
public enum SurgePalette {
    /**
     * Order is part of the synced format: the byte holds the ordinal, so reordering constants
     * changes what every stored value means.
     */
    FIRE(ParticleTypes.FLAME, School.FIRE),
    ICE(ParticleTypes.SNOWFLAKE, School.FROST),
    HOLY(ParticleTypes.END_ROD, School.HOLY),
    MOON(ParticleTypes.REVERSE_PORTAL, School.GLINT),
    VOID(ParticleTypes.PORTAL, School.VOID),
    DEATH(ParticleTypes.SOUL_FIRE_FLAME, School.BLOOD),
    BOLT(ParticleTypes.ELECTRIC_SPARK, School.LIGHTNING);

    private final ParticleOptions particle;
    /** The school whose colour ramp the beam's core and haze are read from. */
    private final School school;

    SurgePalette(ParticleOptions particle, School school) {
        this.particle = particle;
        this.school = school;
    }

    /**
     * Cached once, so byOrdinal reads without copying values() each time.
     */
    private static final SurgePalette[] VALUES = values();

    /** Out-of-range ordinals fall back to FIRE. */
    public static SurgePalette byOrdinal(int o) {
        return o >= 0 && o < VALUES.length ? VALUES[o] : FIRE;
    }

    /** The bead drawn along a surge's arc and a beam's charge and shaft. */
    public ParticleOptions particle() { return particle; }

    /** Inner ring colour: the bright end of the school's ramp. */
    public int core() { return school.stops[7]; }

    /** Outer haze colour: the middle of the ramp. */
    public int haze() { return school.stops[4]; }
}
