package com.bk.spellcraft.vfx.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-cast state for a volley: repeat-hit windows per target, impact-sound cadence
 * and launch-sound thinning.
 */
public final class VolleyState {
    public static final float SOUND_VOLUME = 0.45f;
    /** Minimum ticks between impact sounds. */
    public static final int IMPACT_SOUND_TICKS = 4;

    private final int hitWindowTicks;
    /**
     * Last hit tick per target. It is only filled when the hit window is above zero.
     */
    private final Map<UUID, Long> hits = new HashMap<>();
    /** Tick of the last impact sound that played. */
    private Long lastImpactSound;

    /** How many launch sounds this cast has asked for so far. */
    private int launches;

    /**
     * Whether this launch plays its sound: flamefall only on its first launch, stars,
     * shower and ruin always, every other row on every second launch.
     */
    public boolean allowLaunchSound(String row) {
        // The counter advances for every row, including those that always play. For other rows,
        // launches 0, 2, 4 and so on play.
        int i = launches++;
        if (row.equals("flamefall")) return i == 0;
        if (row.equals("stars")) return true;
        if (row.equals("shower")) return true;
        if (row.equals("ruin")) return true;
        return (i & 1) == 0;
    }

    private VolleyState(int hitWindowTicks) {
        this.hitWindowTicks = hitWindowTicks;
    }

    /**
     * The volley policy for a catalogued row, or null when the row has none.
     */
    public static VolleyState forRow(String rowId) {
        return switch (rowId) {
            case "shatter", "release", "spiral" -> new VolleyState(6);
            case "torrent" -> new VolleyState(5);
            case "flamefall" -> new VolleyState(40);
            // A window of 0 means no repeat limit: canHit is always true and recordHit stores
            // nothing.
            case "barrage", "burst", "stars", "shower", "ruin" -> new VolleyState(0);
            default -> null;
        };
    }

    public int hitWindowTicks() {
        return hitWindowTicks;
    }

    /** True if {@code target} may take damage this gameTick; does not commit the hit. */
    public boolean canHit(UUID target, long gameTime) {
        Long last = hits.get(target);
        // With a window of 6 and a hit at tick 100, tick 105 is refused and tick 106 is allowed.
        return hitWindowTicks == 0 || last == null || gameTime - last >= hitWindowTicks;
    }

    /** Record that {@code target} was just struck this gameTick.
     *  Volleys without a hit window keep no record. */
    public void recordHit(UUID target, long gameTime) {
        if (hitWindowTicks > 0) hits.put(target, gameTime);
    }

    /** Whether an impact sound may play now; at most one per {@link #IMPACT_SOUND_TICKS} ticks. */
    public boolean allowImpactSound(long gameTime) {
        // A refused call does not move the timestamp, so the gap counts from the last sound that
        // played. With a sound at tick 20, tick 23 is refused and tick 24 plays.
        if (lastImpactSound != null && gameTime - lastImpactSound < IMPACT_SOUND_TICKS) return false;
        lastImpactSound = gameTime;
        return true;
    }
}
