/*
 * Spawns slash aftermath VFX entities on the server: the four named helpers each call spawn with
 * no roll and unit scale. spawn validates the input, picks the style and variant from the kind,
 * and builds the entity with the arc count and lifetime that SlashAftermath gives for that kind.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.vfx.entity.VfxEntity;
import com.bk.spellcraft.vfx.entity.VfxStyle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Typed server-side helpers for spawning slash aftermath entities.
 */
public final class SlashAftermathFx {
    private SlashAftermathFx() {
    }

    public static VfxEntity waterfowl(ServerLevel level, Vec3 at, float yawDegrees) {
        return spawn(level, at, SlashAftermath.Kind.WATERFOWL, yawDegrees, 0.0f, 1.0f);
    }

    public static VfxEntity destinedDeath(ServerLevel level, Vec3 at, float yawDegrees) {
        return spawn(level, at, SlashAftermath.Kind.DESTINED_DEATH, yawDegrees, 0.0f, 1.0f);
    }

    /** Waterfowl finisher family. */
    public static VfxEntity waterfowlFinisher(ServerLevel level, Vec3 at, float yawDegrees) {
        return spawn(level, at, SlashAftermath.Kind.WATERFOWL_FINISHER, yawDegrees, 0.0f, 1.0f);
    }

    /** Waterfowl wisp family. */
    public static VfxEntity waterfowlWisps(ServerLevel level, Vec3 at, float yawDegrees) {
        return spawn(level, at, SlashAftermath.Kind.WATERFOWL_WISPS, yawDegrees, 0.0f, 1.0f);
    }

    /** Spawns the aftermath entity, or returns {@code null} for missing or non-finite input. */
    public static VfxEntity spawn(ServerLevel level, Vec3 at, SlashAftermath.Kind kind,
            float yawDegrees, float rollDegrees, float scale) {
        // Any null, non-finite value or non-positive scale yields null instead of an entity.
        if (level == null || kind == null || at == null
                || !Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                || !Float.isFinite(yawDegrees) || !Float.isFinite(rollDegrees)
                || !Float.isFinite(scale) || scale <= 0.0f) {
            return null;
        }

        // Every kind other than DESTINED_DEATH, including the waterfowl finisher and wisps, uses
        // the waterfowl style.
        var style = kind == SlashAftermath.Kind.DESTINED_DEATH
                ? VfxStyle.DESTINED_DEATH_AFTERMATH
                : VfxStyle.WATERFOWL_AFTERMATH;
        // The variant is passed as frames: finisher 2, wisps 3, the rest 1.
        int variant = switch (kind) {
            case WATERFOWL_FINISHER -> 2;
            case WATERFOWL_WISPS -> 3;
            default -> 1;
        };
        int budget = SlashAftermath.arcCount(kind);
        // Scale is capped at 2 but has no lower bound beyond the positive check above.
        float boundedScale = Math.min(scale, 2.0f);
        // Java's % keeps the sign, so a yaw of -450 becomes -90 and 450 becomes 90.
        return VfxEntity.of(level, at, style)
                .radius(boundedScale)
                .extent(budget)
                .frames(variant)
                .yaw(yawDegrees % 360.0f)
                .roll(rollDegrees % 360.0f)
                .spin(0.0f)
                .lifetime(SlashAftermath.lifetime(kind))
                .intensity(1.0f)
                .spawn();
    }
}
