/*
 * Keeps a static list of player consumers: register appends, there is no removal, and fire hands
 * the player to each hook in turn.
 */
package com.bk.spellcraft.spell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Listeners told when a player's basic attack or weapon innate has passed every gate in
 * {@link SkillGate} and is going ahead.
 */
public final class SpellAttackHooks {

    /**
     * Copy-on-write, so a hook may register another while the list is being fired.
     */
    private static final List<Consumer<ServerPlayer>> HOOKS = new CopyOnWriteArrayList<>();

    private SpellAttackHooks() {}

    /** Adds a hook; it stays for the session. */
    public static void register(Consumer<ServerPlayer> hook) {
        HOOKS.add(hook);
    }

    /** Runs every hook, in registration order, for an attack that is going ahead. */
    public static void fire(ServerPlayer player) {
        // Iterates a snapshot, so a hook registered during fire first runs on the next fire; an
        // exception thrown by a hook stops the rest.
        for (Consumer<ServerPlayer> hook : HOOKS) hook.accept(player);
    }
}
