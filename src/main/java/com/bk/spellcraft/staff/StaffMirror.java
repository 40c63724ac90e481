/*
 * On the server, copies the player's active memory spells into the unlocked sockets of the stack
 * they cast from whenever a hand item changes. mirror maps socket n to active entry n-1, so with
 * active ["a","b"] sockets 1 and 2 get "a" and "b" while sockets 3 and 4 are cleared to "". It
 * writes only sockets whose stored id differs, and returns whether anything changed.
 */
package com.bk.spellcraft.staff;

import com.bk.spellcraft.memory.SlotRules;
import com.bk.spellcraft.memory.SpellMemoryCapability;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/** Keeps unlocked staff sockets showing the current memory set. */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class StaffMirror {
    private StaffMirror() {}

    /** Refresh unlocked sockets from memory, clearing exposed slots. */
    public static boolean mirror(ServerPlayer player) {
        ItemStack main = StaffSockets.castingStack(player);
        if (!StaffSockets.hasSockets(main)) return false;
        List<String> active = SlotRules.active(player, SpellMemoryCapability.of(player));
        boolean changed = false;
        for (int socket = StaffSockets.LMB; socket <= StaffSockets.SOCKETS; socket++) {
            if (StaffSockets.isLocked(main, socket)) continue;
            // Sockets beyond the end of the active list get "", which set treats as a clear.
            String want = socket - 1 < active.size() ? active.get(socket - 1) : "";
            if (!want.equals(StaffSockets.spellId(main, socket))) {
                StaffSockets.set(main, socket, want);
                changed = true;
            }
        }
        return changed;
    }

    @SubscribeEvent
    public static void onEquip(LivingEquipmentChangeEvent event) {
        // Armour slot changes are ignored, because castingStack reads only the two hands.
        if (event.getSlot() != EquipmentSlot.MAINHAND && event.getSlot() != EquipmentSlot.OFFHAND) return;
        // Client-side entities are skipped, since SlotRules and the socket writes here are given a
        // ServerPlayer.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        mirror(player);
    }
}
