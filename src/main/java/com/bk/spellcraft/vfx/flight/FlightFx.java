package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.SpellCraftMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** The live flight scripts (jets, beams, vortices and the like), ticked on the client. One-shot
 *  cast FX live in {@link Flight} as static entry points. */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class FlightFx {
    private FlightFx() {}

    /**
     * This holds every script. BY_ID indexes only the scripts added with an id.
     */
    private static final List<Flight.Script> SCRIPTS = new ArrayList<>();
    private static final Map<Integer, Flight.Script> BY_ID = new HashMap<>(); //id → script

    /**
     * A script without an id leaves only by finishing or through clear().
     */
    public static void add(Flight.Script script) { SCRIPTS.add(script); }

    /** A new registration under an id already in use REPLACES the old script. */
    public static void add(int id, Flight.Script script) {
        Flight.Script old = BY_ID.put(id, script);
        // The old script stops ticking, so one id never drives two scripts.
        if (old != null) SCRIPTS.remove(old);
        SCRIPTS.add(script);
    }

    public static Flight.Script byId(int id) { return BY_ID.get(id); }

    public static void remove(int id) {
        Flight.Script s = BY_ID.remove(id);
        if (s != null) SCRIPTS.remove(s);
    }

    /** All running beams. */
    public static List<Flight.Beam> beams() {
        List<Flight.Beam> out = new ArrayList<>();
        for (Flight.Script s : SCRIPTS) if (s instanceof Flight.Beam b) out.add(b);
        return out;
    }

    public static boolean contains(Flight.Script script) { return SCRIPTS.contains(script); }

    public static void clear() {
        SCRIPTS.clear();
        BY_ID.clear();
        MarbleDraw.clearGhosts();
    }

    private static ClientLevel tickWorld;

    /** Ticks every script once per unpaused client tick and drops the ones that finish; a level
     *  change clears them all. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The level is compared by reference. Leaving a world (null) also clears it, once.
        if (mc.level != tickWorld) { clear(); tickWorld = mc.level; } //level change
        if (mc.level == null) return;
        // The level check runs before the pause check, so a change while paused still clears.
        // Paused scripts freeze.
        if (mc.isPaused()) return;
        MarbleDraw.tickGhosts();
        List<Flight.Script> dead = null;
        // This iterates over a copy, so a tick may add or remove scripts without a
        // ConcurrentModificationException.
        for (Flight.Script s : new ArrayList<>(SCRIPTS)) {
            boolean alive;
            try {
                alive = s.tick();
            } catch (RuntimeException e) {
                //a failing script is dropped instead of breaking the tick handler
                SpellCraftMod.LOGGER.error("flight script failed", e);
                alive = false;
            }
            if (!alive) {
                if (dead == null) dead = new ArrayList<>();
                dead.add(s);
            }
        }
        if (dead != null) {
            SCRIPTS.removeAll(dead);
            // Removing the dead values also drops their id mappings.
            BY_ID.values().removeAll(dead);
        }
    }
}
