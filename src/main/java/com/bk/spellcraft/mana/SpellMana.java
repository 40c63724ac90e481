/*
 * Routes every mana read, spend and refill to one pool chosen on each call: ArtsManaBridge if
 * present, else IronManaBridge, else OwnManaStore. Each method checks the bridges in that same
 * order, so a change of priority must be made in all of them. Costs are computed here as the
 * combat profile's mana for a stage, scaled by the staff factor.
 */
package com.bk.spellcraft.mana;

import com.bk.spellcraft.compat.ArtsManaBridge;
import com.bk.spellcraft.compat.IronManaBridge;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.staff.StaffSockets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The single facade for all mana behavior. An external pool bridge is used when present
 * ({@link ArtsManaBridge} first, then {@link IronManaBridge}); otherwise the built-in
 * {@link OwnManaStore} is used.
 */
public final class SpellMana {
    private SpellMana() {
    }

    /** True when any non-built-in pool is active. */
    public static boolean sharesExternalPool() {
        // True if either bridge is present, which means OwnManaStore is not the pool in use.
        return ArtsManaBridge.present() || IronManaBridge.present();
    }

    /** Casting through a socketed staff halves the cost. */
    public static float staffFactor(Player player) {
        // A null player, or a casting stack without sockets, pays full price.
        return player != null && StaffSockets.hasSockets(StaffSockets.castingStack(player)) ? 0.5f : 1.0f;
    }

    public static float costOf(Player player, Spell spell) {
        // Defaults to charge stage 1.
        return costOf(player, spell, 1);
    }

    public static float costOf(Player player, Spell spell, int stage) {
        // For example, a profile cost of 20 cast through a socketed staff costs 10.
        return SpellCombatProfiles.mana(spell, stage, spell.manaCost()) * staffFactor(player);
    }

    public static boolean tryConsume(ServerPlayer player, float amount) {
        // Zero or negative amounts succeed without touching any pool.
        if (amount <= 0)
            return true;
        // Creative players always succeed and spend nothing; restore has no such check.
        if (player.isCreative())
            return true;
        if (ArtsManaBridge.present())
            return ArtsManaBridge.tryConsume(player, amount);
        if (IronManaBridge.present())
            return IronManaBridge.tryConsume(player, amount);
        return OwnManaStore.tryConsume(player, amount);
    }

    public static void restore(ServerPlayer player, float amount) {
        // Non-positive amounts are ignored, so restore never drains a pool.
        if (amount <= 0)
            return;
        if (ArtsManaBridge.present())
            ArtsManaBridge.restore(player, amount);
        else if (IronManaBridge.present())
            IronManaBridge.restore(player, amount);
        else
            OwnManaStore.restore(player, amount);
    }

    public static float mana(ServerPlayer player) {
        if (ArtsManaBridge.present())
            return ArtsManaBridge.mana(player);
        if (IronManaBridge.present())
            return IronManaBridge.mana(player);
        return OwnManaStore.mana(player);
    }

    public static float maxMana(Player player) {
        if (ArtsManaBridge.present())
            return ArtsManaBridge.maxMana(player);
        if (IronManaBridge.present())
            return IronManaBridge.maxMana(player);
        return OwnManaStore.maxMana(player);
    }

}
