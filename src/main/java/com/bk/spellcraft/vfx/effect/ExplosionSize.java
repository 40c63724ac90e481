/*
 * Maps numeric size ids 1–4 to explosion diameters; fromLevel turns an id back into its constant
 * and radius halves the diameter.
 */
package com.bk.spellcraft.vfx.effect;

/**
 * Explosion sizes, each with a numeric level id and a diameter.
 */
public enum ExplosionSize {
    LEVEL_1(1, 5.0f),
    LEVEL_2(2, 7.0f),
    LEVEL_3(3, 9.0f),
    /**
     * Id 4 is the smallest size, 4 blocks across, despite the highest id.
     */
    GREATBOW(4, 4.0f);

    private final int level;
    private final float diameter;

    ExplosionSize(int level, float diameter) {
        this.level = level;
        this.diameter = diameter;
    }

    public int level() {
        return level;
    }

    public float diameter() {
        return diameter;
    }

    /** Half the diameter. */
    public double radius() {
        // For example LEVEL_2 gives 7.0 × 0.5 = 3.5.
        return diameter * 0.5;
    }

    public static ExplosionSize fromLevel(int level) {
        return switch (level) {
            case 1 -> LEVEL_1;
            case 2 -> LEVEL_2;
            case 3 -> LEVEL_3;
            case 4 -> GREATBOW;
            // Any id outside 1–4, including 0, throws.
            default -> throw new IllegalArgumentException("Unknown explosion size id: " + level);
        };
    }
}
