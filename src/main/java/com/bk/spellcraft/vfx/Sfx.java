/*
 * Two play helpers wrap Level.playSound with no excluded player, one at a point and one at a
 * block's centre. moment first asks ReviewedSpellSounds for the family's cue and falls back only
 * when that returns false: a bubbling sound for POISON, silence for every other family.
 */
package com.bk.spellcraft.vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One-shot spell sounds: plain sound events, and the producer moments of a spell family. */
public final class Sfx {
    /**
     * The sound family of a school. The lowercased name of every family except NONE and POISON is
     * a skill key of {@link ReviewedSpellSounds}, so reordering is free but renaming is not.
     */
    public enum Family { NONE, FIRE, FROST, BLOOD, POISON, HOLY, LIGHTNING, DARK, GLINT, GRAVITY }

    /** A beat in a spell's life that has its own cue. */
    public enum Moment {
        LAUNCH, LAND, SLAM, CALL, WIND, BEAM_GATHER, BEAM_FIRE, HOLD,
        SWING, SWING_FAST, SWING_MEDIUM, SWING_SLOW, THRUST, STRIKE
    }

    private Sfx() {}

    /** Plays to everyone near the point, the caster included. */
    public static void play(ServerLevel level, double x, double y, double z, SoundEvent event,
            SoundSource source, float volume, float pitch) {
        level.playSound(null, x, y, z, event, source, volume, pitch);
    }

    /** Plays at the centre of a block. */
    public static void play(Level level, BlockPos pos, SoundEvent event, SoundSource source, float volume,
            float pitch) {
        // Adds 0.5 on each axis, so block (10, 64, -3) sounds at (10.5, 64.5, -2.5).
        level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, event, source, volume, pitch);
    }

    /**
     * Plays at full volume, 1f.
     */
    public static void moment(ServerLevel level, Vec3 at, Family family, Moment moment) {
        moment(level, at, family, moment, 1f);
    }

    /**
     * The family's reviewed cue for the moment. Poison has none, so it falls back to the same
     * vanilla bubbling its charge loop uses; NONE stays silent, and HOLD is never a one-shot.
     */
    public static void moment(ServerLevel level, Vec3 at, Family family, Moment moment, float volume) {
        // A true answer means the reviewed cue handled the moment, so nothing else plays.
        if (ReviewedSpellSounds.moment(level, at, family, moment, volume)) return;
        // Any POISON moment but HOLD plays the bubble at pitch 1 on the PLAYERS source, at the
        // given volume.
        if (family == Family.POISON && moment != Moment.HOLD) {
            play(level, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS, volume, 1f);
        }
    }
}
