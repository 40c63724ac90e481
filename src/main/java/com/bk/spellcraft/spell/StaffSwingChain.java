package com.bk.spellcraft.spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side swing-index memory for staff strikes.
 *
 * Owns the cadence guard ({@link #canPress}) and the {@link #chooseIndex}
 * alternation between swing1 and swing2.
 */
public final class StaffSwingChain {

    /** Ticks until the next strike may begin. */
    public static final int SHOOT_TICKS = 6;

    /**
     * How long the previous strike is remembered for index alternation.
     */
    private static final int CHAIN_MEMORY_TICKS = 30;

    /** startTick: game time the strike began. index: 1 or 2. */
    private record LastSwing(long startTick, int index) {
    }

    /**
     * Holds one entry per player UUID, kept until forget() is called. Nothing here expires old
     * entries.
     */
    private static final Map<UUID, LastSwing> LAST = new HashMap<>();

    private StaffSwingChain() {
    }

    /** Whether a new strike may start this tick (cadence-guarded vs the last one). */
    public static boolean canPress(ServerPlayer player) {
        LastSwing last = LAST.get(player.getUUID());
        // The check is inclusive. After a strike that started at tick 100, the next may start from
        // tick 106.
        return last == null
                || player.serverLevel().getGameTime() - last.startTick() >= SHOOT_TICKS;
    }

    /** swing1 first; alternate 1 <-> 2 while the previous strike is still fresh. */
    public static int chooseIndex(ServerPlayer player) {
        LastSwing last = LAST.get(player.getUUID());
        // The check is strict. After a strike at tick 100, tick 130 still alternates, and tick 131
        // restarts at swing1.
        if (last == null
                || player.serverLevel().getGameTime() - last.startTick() > CHAIN_MEMORY_TICKS) {
            return 1;
        }
        // Any stored index other than 1 yields 1.
        return last.index() == 1 ? 2 : 1;
    }

    /** Record a fired strike. */
    public static void recordSwing(ServerPlayer player, int index) {
        // Stores the game time of this call, which starts both the cadence window and the memory
        // window for the next strike. The index is stored without a range check.
        LAST.put(player.getUUID(), new LastSwing(player.serverLevel().getGameTime(), index));
    }

    /** Clear a player's memory. */
    public static void forget(UUID player) {
        // Takes only the UUID, so a player's entry can be removed without a ServerPlayer instance.
        LAST.remove(player);
    }

    /**
     * Base animation for a strike:
     * "bks_spellcraft:biped/staff_swing/biped_staff_swing{index}".
     */
    public static String swingBase(int index) {
        // There is no range check on index. Callers pass 1 or 2, as chooseIndex returns.
        return "bks_spellcraft:biped/staff_swing/biped_staff_swing" + index;
    }

    /**
     * Charged-variant base animation:
     * "bks_spellcraft:biped/staff_swing/biped_staff_charge_swing{index}".
     */
    public static String chargeBase(int index) {
        return "bks_spellcraft:biped/staff_swing/biped_staff_charge_swing" + index;
    }
}
