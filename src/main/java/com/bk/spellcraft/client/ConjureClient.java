package com.bk.spellcraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side registry of conjured entities and their build / dissolve phase.
 *
 * <p>{@link #show} starts or extends a conjure (non-negative ticks) or starts
 * the dissolve (negative ticks). {@link #phaseOf} and {@link #formOf} are the
 * render-path readers: phase is 1-4 while the build or the dissolve runs and
 * 0 otherwise. {@code age} only drives the build; the dissolve phase is a
 * pure countdown.</p>
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class ConjureClient {

    /** Ticks for the build phase. */
    private static final int BUILD_TICKS = 8;

    /** Ticks for the dissolve phase. */
    private static final int DISSOLVE_TICKS = 8;

    private ConjureClient() {}

    /**
     * One conjured entity. {@code ticksLeft} counts DOWN through BOTH
     * phases; {@code age} counts up every client tick. {@code dissolving}
     * flips the phase derivation and makes the next conjure start a fresh
     * entry.
     */
    private static final class Entry {
        int form;
        int ticksLeft;
        int age;
        boolean dissolving;
    }

    /** entity id -> its entry. Pruned per client tick, wiped on logout. */
    private static final Map<Integer, Entry> OUT = new HashMap<>();

    public static void show(final int entityId, final int form, final int ticks) {
        if (ticks < 0) {
            // A dissolve for an unknown id is ignored, and a repeat dissolve does not restart the
            // countdown.
            final Entry e = OUT.get(entityId);
            if (e != null && !e.dissolving) {
                // Switch to the dissolve, which always runs its full length.
                e.dissolving = true;
                e.ticksLeft = DISSOLVE_TICKS;
            }
            return;
        }
        Entry e = OUT.get(entityId);
        if (e == null || e.dissolving) {
            // A conjure landing on a missing or dissolving entry starts a
            // fresh build.
            e = new Entry();
            OUT.put(entityId, e);
        }
        // The entry lasts at least the given ticks past the latest conjure;
        // the build clock (age) is not touched here.
        e.form = form;
        // A new entry starts at 0, so it takes ticks as given; ticks of 0 makes an entry that
        // reads as untouched and is dropped on the next tick.
        e.ticksLeft = Math.max(e.ticksLeft, ticks);
    }

    /**
     * 0 = untouched; 1-4 = the current step of the build or the dissolve.
     */
    public static int phaseOf(final Entity entity) {
        if (entity == null) {
            return 0;
        }
        final Entry e = OUT.get(entity.getId());
        if (e == null || e.ticksLeft <= 0) {
            return 0;
        }
        if (e.dissolving) {
            // Counting DOWN: 4..1 over the dissolve ticks, quantized like
            // the build so the reverse is the same grid played back.
            return Math.max(1, Math.min(4, (e.ticksLeft * 4 + DISSOLVE_TICKS - 1) / DISSOLVE_TICKS));
        }
        // Each step lasts two ticks: age 0-1 gives 1, 2-3 gives 2, 4-5 gives 3 and 6-7 gives 4.
        // From age 8 the phase is 0, while formOf still reports the form.
        return e.age < BUILD_TICKS ? 1 + Math.min(3, e.age * 4 / BUILD_TICKS) : 0;
    }

    /** The conjured form, or 0 when the entity has no live entry. */
    public static int formOf(final Entity entity) {
        if (entity == null) {
            return 0;
        }
        final Entry e = OUT.get(entity.getId());
        return e != null && e.ticksLeft > 0 ? e.form : 0;
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (OUT.isEmpty()) {
            return;
        }
        // Age advances before the countdown, so a fresh entry reads age 0 until its first tick.
        // Removing through the values view deletes the map entries, so an entry with 1 tick left
        // is gone after one tick.
        OUT.values().forEach(e -> e.age++);
        // Both phases count DOWN; an entry is removed when its clock runs out.
        OUT.values().removeIf(e -> --e.ticksLeft <= 0);
    }

    @SubscribeEvent
    public static void onLoggedOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids do not carry across sessions, so stale entries would attach to unrelated
        // entities.
        OUT.clear();
    }
}
