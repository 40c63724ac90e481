/*
 * Carries spell memory over to the replacement player entity and pushes it to the client at
 * lifecycle points. The clone handler copies the old entity's attachment into the new one. Login,
 * respawn and dimension change each call SpellControl.sync, but only for server-side players, and
 * login calls grantStarters before that sync.
 */
package com.bk.spellcraft.memory;

import com.bk.spellcraft.spell.SpellControl;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Keeps spell memory across death, and sends it to its owner on login, respawn and dimension change. */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class MemoryEvents {

    private MemoryEvents() {
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The copy runs on every clone event, whatever caused it, and copyFrom overwrites the new
        // entity's memory instead of merging into it.
        SpellMemory old = SpellMemoryCapability.of(event.getOriginal());
        SpellMemory fresh = SpellMemoryCapability.of(event.getEntity());
        fresh.copyFrom(old);
    }

    /** Grants the starter spells and sends the memory on every login. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Client-side player entities fail this check, so the grant and the sync run only on the
        // server.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            SpellControl.grantStarters(player);
            SpellControl.sync(player);
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike the other handlers, this one has no server-side check and runs for whatever
        // entity the event carries.
        com.bk.spellcraft.staff.SocketModifier.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            SpellControl.sync(player);
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            SpellControl.sync(player);
        }
    }
}
