package com.bk.spellcraft.vfx.effect;

/**
 * A fully data-driven earth wave: every shape, sound and pacing knob baked in,
 * so each cast carries its own copy and there is no shared mutable config. The
 * variants below are the menu a test burst pages through.
 */
public record WaveVariant(
        String name,
        int length, double width, double standoff, double rowsPerTick, double[] rankOffsets,
        float[] rankLeans, float skewRange,
        float sizeBase, float sizeSpread, int stoneChips,
        int spikeDelay, int nearRise, int farRise, int spikeHold, int spikeSink, int smokeTicks,
        int openingPuffs, int puffsPerTick, double riseSpeed, double spawnHeight,
        int fireballs, double fireballSpacing, int trailPuffs, double trailRise,
        int soundStyle, int soundLead, int travelEvery,
        WaveTrail trail, boolean surges, float surgeScale, double rowStep) {

    /** Shrapnel variant with the default fire trail. */
    private static WaveVariant shrapnel(String name, int soundStyle, int soundLead, int travelEvery) {
        return shrapnel(name, soundStyle, soundLead, travelEvery, WaveTrail.FIRE);
    }

    /** Shrapnel family: width 3.4, length 28, three ranks leaning 10/20/30 degrees. */
    private static WaveVariant shrapnel(String name, int soundStyle, int soundLead, int travelEvery, WaveTrail trail) {
        return new WaveVariant(name, 28, 3.4, 0.5, 1.0, new double[]{0.3, 0.6, 0.9},
                new float[]{10f, 20f, 30f}, 8f, 0.30f, 0.20f, 2, 1, 1, 2, 4, 3, 1, 9, 1, 0.02, 0.80,
                1, 0.18, 2, 0.012, soundStyle, soundLead, travelEvery, trail, false, 0f, 1.0);
    }

    /**
     * Volcanic family at full size: length 63, width 5.5, three ranks at
     * {0.18, 0.40, 0.62} of the length leaning 32/36/40 degrees, with surges.
     */
    private static WaveVariant volcanic(String name, int soundStyle, int soundLead, int travelEvery, WaveTrail trail) {
        return volcanic(name, soundStyle, soundLead, travelEvery, trail, 1.0f);
    }

    /** {@code sizeScale} shrinks only the shard size and its spread: rank
     *  offsets and length are untouched, so a smaller wave still reaches the
     *  same place. 1.0 is full size. */
    private static WaveVariant volcanic(String name, int soundStyle, int soundLead, int travelEvery, WaveTrail trail,
                                        float sizeScale) {
        // Unlike shrapnel, smokeTicks, openingPuffs and puffsPerTick are all 0 here, and there are
        // 10 stone chips instead of 2. Arguments are positional, so their order must match the
        // record components.
        return new WaveVariant(name, 63, 5.5, 0.5, 3.0, new double[]{0.18, 0.40, 0.62},
                new float[]{32f, 36f, 40f}, 0f, // no global skew; surges recolour the rows instead
                0.9f * sizeScale, 0.5f * sizeScale, 10, 1, 1, 2, 4, 3,
                0, 0, 0, 0.02, 0.80,
                1, 0.18, 2, 0.012, soundStyle, soundLead, travelEvery, trail, true, 1.4f, 0.30);
    }

    // Menu order: ten shrapnel variants, then one volcanic variant per trail.
    private static final WaveVariant[] ALL = {
            shrapnel("line lower", 1, 0, 1), shrapnel("line higher", 2, 0, 1),
            shrapnel("as picked", 3, 0, 1), shrapnel("harder hit", 4, 0, 1),
            shrapnel("with wind-up", 5, 3, 1), shrapnel("roots + stone", 6, 0, 1),
            shrapnel("roots + emerge", 7, 0, 1), shrapnel("thinned", 8, 0, 2),
            shrapnel("earthquake under", 9, 0, 1), shrapnel("heaviest", 10, 0, 1),
            volcanic("fire", 3, 0, 1, WaveTrail.FIRE),
            volcanic("frost", 3, 0, 1, WaveTrail.FROST),
            volcanic("ender", 3, 0, 1, WaveTrail.ENDER),
            volcanic("wind", 3, 0, 1, WaveTrail.WIND),
            volcanic("sculk", 3, 0, 1, WaveTrail.SCULK),
    };

    /** Fire volcanic waves at 80/65/50 percent shard size; kept out of the menu rotation. */
    private static final WaveVariant[] VOLCANIC_SIZES = {
            volcanic("fire 80", 3, 0, 1, WaveTrail.FIRE, 0.80f),
            volcanic("fire 65", 3, 0, 1, WaveTrail.FIRE, 0.65f),
            volcanic("fire 50", 3, 0, 1, WaveTrail.FIRE, 0.50f),
    };

    /** The sized volcanic wave for 80 or 65; any other scale gets the smallest. */
    public static WaveVariant volcanicAt(int scale) {
        // Any value other than 80 or 65 returns the 50 percent wave, including 100 and 0.
        return scale == 80 ? VOLCANIC_SIZES[0] : scale == 65 ? VOLCANIC_SIZES[1] : VOLCANIC_SIZES[2];
    }

    /** 1-based menu slot, wrapping around both ends. */
    public static WaveVariant of(int index) {
        // Slots are 1-based and wrap both ways across the 15 entries: of(1) is "line lower", of(0)
        // and of(15) are "sculk", of(16) is "line lower" again. Adding an entry to the menu shifts
        // every later slot.
        return ALL[java.lang.Math.floorMod(index - 1, ALL.length)];
    }

    public static int count() {
        // Wrap length used by of(int); currently 15.
        return ALL.length;
    }

    /** Two shards for every rank offset. */
    public int shardsPerRow() {
        // Both families have three rank offsets, so every row has six shards.
        return rankOffsets.length * 2;
    }
}
