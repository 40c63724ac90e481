package com.bk.spellcraft.spell;

import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.registry.SpellTags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds a phantom item in a player's off hand, either for a timed window or for as long as casting
 * mode stays enabled.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class PhantomGrip {
    /**
     * The until value is a game time in ticks and is exclusive: the grip lasts while the current
     * time is below it.
     */
    private record Grip(ServerPlayer player, long until) {}

    private static final Map<UUID, Grip> ACTIVE = new HashMap<>();
    /** Players in casting mode; their grip is renewed every tick while casting mode stays enabled. */
    private static final Set<UUID> MODE = new HashSet<>();

    private PhantomGrip() {}

    public static boolean isPhantom(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(SpellItems.PHANTOM_GRIP.get())
                || stack.is(SpellItems.CONJURED_BLADE.get()));
    }

    /** Whether the off hand may take a grip: it is empty or already holds a phantom item. */
    public static boolean free(ItemStack stack) {
        return stack.isEmpty() || isPhantom(stack);
    }

    /**
     * Places a copy of {@code fiction} in a free off hand for {@code ticks}, extending the window of an
     * existing grip. Returns whether the grip took.
     */
    public static boolean gripWith(ServerPlayer player, ItemStack fiction, int ticks) {
        ItemStack off = player.getOffhandItem();
        if (!free(off)) {
            return false;
        }
        long until = player.serverLevel().getGameTime() + ticks;
        // Merging keeps the later end, so a shorter request never shortens a running window.
        ACTIVE.merge(player.getUUID(), new Grip(player, until),
                (a, b) -> new Grip(player, Math.max(a.until(), b.until())));
        // A free hand that isn't empty holds a phantom item. That item is replaced only when it
        // differs from the requested one.
        if (off.isEmpty() || !off.is(fiction.getItem())) {
            player.setItemInHand(InteractionHand.OFF_HAND, fiction.copy());
        }
        return true;
    }

    /** Whether the grip is held, either by casting mode or by a window that has not run out. */
    public static boolean active(ServerPlayer player) {
        Grip grip = ACTIVE.get(player.getUUID());
        // The && binds tighter than ||. Casting mode counts only while both the mark and the mode
        // itself are on.
        return MODE.contains(player.getUUID()) && CastingMode.enabled(player)
                || grip != null && player.serverLevel().getGameTime() < grip.until();
    }

    /** Take the empty off hand. */
    public static boolean grip(ServerPlayer player, int ticks) {
        ItemStack off = player.getOffhandItem();
        // Unlike gripWith, this returns true only when it actually placed a new item.
        if (!off.isEmpty() && !isPhantom(off)) {
            return false;
        }
        long until = player.serverLevel().getGameTime() + ticks;
        ACTIVE.merge(player.getUUID(), new Grip(player, until),
                (a, b) -> new Grip(player, Math.max(a.until(), b.until())));
        if (off.isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(SpellItems.PHANTOM_GRIP.get()));
            return true;
        }
        return false;   // a phantom item is already held; only the window was extended
    }

    /** Re-grips for another {@code ticks}; a no-op if no grip is held. */
    public static void extend(ServerPlayer player, int ticks) {
        if (!ACTIVE.containsKey(player.getUUID())) return;
        // The return value is ignored, so the window is extended even when nothing new is placed.
        grip(player, ticks);
    }

    /** Casting mode toggled on: mark the player and grip the off hand unless it holds the conjured blade. */
    public static void holdMode(ServerPlayer player) {
        MODE.add(player.getUUID());
        // While the conjured blade is held, no window is opened, and the tick has no entry to
        // renew until a later grip adds one.
        if (!player.getOffhandItem().is(SpellItems.CONJURED_BLADE.get())) grip(player, 3);
    }

    /** The mode toggled OFF: end its mode and drop the held grip cleanly. */
    public static void endMode(ServerPlayer player) {
        if (MODE.remove(player.getUUID())) forceRelease(player);
    }

    /** Ends the grip, unless casting mode is still on, in which case the phantom grip is kept. */
    public static void release(ServerPlayer player) {
        if (MODE.contains(player.getUUID()) && CastingMode.enabled(player)) {
            // casting mode stays on: keep a short grip that the tick keeps renewing
            gripWith(player, new ItemStack(SpellItems.PHANTOM_GRIP.get()), 3);
        } else {
            forceRelease(player);
        }
    }

    private static void forceRelease(ServerPlayer player) {
        MODE.remove(player.getUUID());
        ACTIVE.remove(player.getUUID());
        clearHand(player);
    }

    private static void clearHand(ServerPlayer player) {
        // Only phantom items are removed. A real item in the off hand is never cleared.
        if (isPhantom(player.getOffhandItem())) player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    /**
     * Every server tick: drops grips of removed or dead players, refills an empty off hand while a window
     * lasts, renews the grip in casting mode and otherwise clears it once its window ends.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Grip grip = entry.getValue();
            ServerPlayer player = grip.player();
            // Removing through the iterator avoids a concurrent modification of the map during the
            // loop.
            if (player.isRemoved() || !player.isAlive()) {
                MODE.remove(player.getUUID());
                it.remove();
                continue;
            }
            if (player.serverLevel().getGameTime() < grip.until()) {
                // window still open: put the phantom back if the off hand was emptied
                if (player.getOffhandItem().isEmpty()) {
                    player.setItemInHand(InteractionHand.OFF_HAND,
                            new ItemStack(SpellItems.PHANTOM_GRIP.get()));
                }
                continue;
            }
            if (MODE.contains(player.getUUID()) && CastingMode.enabled(player)) {   // in casting mode: keep renewing the grip
                // Renewal sets a 3-tick window, so this branch runs again after that window
                // lapses.
                entry.setValue(new Grip(player, player.serverLevel().getGameTime() + 3L));
                // This fills an empty hand or replaces a conjured blade with the phantom grip.
                if (free(player.getOffhandItem())
                        && !player.getOffhandItem().is(SpellItems.PHANTOM_GRIP.get())) {
                    player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(SpellItems.PHANTOM_GRIP.get()));
                }
                continue;
            }
            // window over and not in casting mode: end the grip
            it.remove();
            clearHand(player);
        }
    }

    /** Phantom items can't be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (isPhantom(event.getEntity().getItem())) event.setCanceled(true);
    }

    /** Phantom items never drop on death. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        event.getDrops().removeIf(drop -> isPhantom(drop.getItem()));
    }

    /** Hand swaps that would move a phantom item are cancelled, except when a staff moves to the off hand. */
    @SubscribeEvent
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (isPhantom(event.getItemSwappedToMainHand()) && event.getItemSwappedToOffHand().is(SpellTags.STAVES)) {
            // the staff goes to the off hand; the phantom vanishes instead of reaching the main hand
            event.setItemSwappedToMainHand(ItemStack.EMPTY);
            return;
        }
        if (isPhantom(event.getItemSwappedToMainHand()) || isPhantom(event.getItemSwappedToOffHand())) {
            event.setCanceled(true);
        }
    }

    /**
     * The bookkeeping is dropped and the phantom cleared from the off hand here. Phantom drops are
     * filtered out in onDrops.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MODE.remove(player.getUUID());
            ACTIVE.remove(player.getUUID());
            clearHand(player);
        }
    }

    /** On logout the grip and casting mode are dropped and the phantom is cleared from the off hand. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceRelease(player);
    }
}
