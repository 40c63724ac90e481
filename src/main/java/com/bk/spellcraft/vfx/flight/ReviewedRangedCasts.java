/*
 * Builds the fixed data row for one of two ranged casts, picked by a boolean, from key/value pairs
 * passed to PageSpells.Row.of. Both rows use the "line" path, which ProjectileHoming.turn accepts
 * for homing.
 */
package com.bk.spellcraft.vfx.flight;

/** Fixed rows for the reviewed ranged casts: the lightning spear and the great bow. */
public final class ReviewedRangedCasts {
    /**
     * Static factory only; never instantiated.
     */
    private ReviewedRangedCasts() {}

    /**
     * Each call builds a new row: true selects the lightning spear, false the great bow.
     */
    public static PageSpells.Row row(boolean lightning) {
        // The key "lightning_spear" has no preset case in ProjectileHoming.turn, so its turn comes
        // from a "homing" field, which is not among these keys.
        if (lightning) return PageSpells.Row.of("lightning_spear",
                "school", "lightning", "fig", "lightning_spear", "path", "line", "tier", "small",
                "count", 1, "roll", 0f, "sx", 1f,
                "L", 0.90f, "bodyL", 0.26f, "ribbon", 20, "rw", 0.09f, "trail", 1f,
                "burst", 12, "rays", 6, "speed", 1.5f, "range", 24f,
                "chargedVisualScale", 1f, "impactScale", 1.0f);
        // Unlike the spear, this row uses glint school, cube figure and mid tier, with double the
        // range (48 against 24). Its key matches the ProjectileHoming.turn case that returns
        // 0.075.
        return PageSpells.Row.of("lorettas_greatbow",
                "school", "glint", "fig", "cube", "path", "line", "tier", "mid",
                "count", 1, "roll", 0f, "sx", 1f,
                "L", 1.10f, "bodyL", 0.36f, "ribbon", 24, "rw", 0.14f, "trail", 1f,
                "burst", 18, "rays", 8, "speed", 1.5f, "range", 48f,
                "chargedVisualScale", 1f, "impactScale", 1.3f);
    }
}
