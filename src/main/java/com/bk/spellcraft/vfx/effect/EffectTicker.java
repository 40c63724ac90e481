package com.bk.spellcraft.vfx.effect;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives every {@link TickingEffect} on the server, one pass per tick.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class EffectTicker {
    /**
     * Effects added while a pass is running (see {@link #ticking}) wait in {@link #PENDING} and join
     * {@link #ACTIVE} once the pass is over.
     */
    private static final List<TickingEffect> ACTIVE = new ArrayList<>();

    private static final List<TickingEffect> PENDING = new ArrayList<>();
    /**
     * Set while ACTIVE is being iterated, so effects added from inside a tick go to PENDING
     * instead of modifying the list mid-pass.
     */
    private static boolean ticking;

    private EffectTicker() {

    }

    /** Register an effect to be ticked until its {@code tick()} returns true. */
    public static void add(TickingEffect effect) {
        if (ticking) {
            PENDING.add(effect);
        } else {
            ACTIVE.add(effect);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty() && PENDING.isEmpty()) {
            return;
        }
        ticking = true;
        try {
            // Effects whose tick returns true are removed in this same pass.
            ACTIVE.removeIf(TickingEffect::tick);
        } finally {
            // Reset even if an effect throws, so later adds outside a pass go straight to ACTIVE.
            ticking = false;
        }
        if (!PENDING.isEmpty()) {
            // Queued effects get their first tick on the next pass, not this one.
            ACTIVE.addAll(PENDING);
            PENDING.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static lists outlive a server, so they are emptied here to keep effects from
        // carrying into the next server started in the same process.
        ACTIVE.clear();
        PENDING.clear();
    }
}
