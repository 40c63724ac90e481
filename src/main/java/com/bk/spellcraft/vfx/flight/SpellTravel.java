package com.bk.spellcraft.vfx.flight;

/** Flight range and lifetime helpers. */
public final class SpellTravel {
    public static final double EFFECT_VIEW_RANGE = 128.0;
    private SpellTravel() {}

    /** Doubles a spell dimension. */
    public static double range(double recoveredMetres) {
        return recoveredMetres * 2.0;
    }

    /**
     * Lifetime in ticks: the row's own {@code lifetimeTicks} doubled, else the travel
     * time plus 20 ticks.
     */
    public static int lifetime(PageSpells.Row row, double range, double speed) {
        if (row.has("lifetimeTicks"))
            return row.i("lifetimeTicks", 1) * 2;
        // Speed is floored at 0.001 to avoid dividing by zero. Range 30 at speed 2 gives 15 + 20 =
        // 35 ticks.
        return (int) Math.ceil(range / Math.max(0.001, speed)) + 20;
    }
}
