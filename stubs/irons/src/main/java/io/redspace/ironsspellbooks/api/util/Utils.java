// Stand-in for Iron's Spellbooks' Utils (the add-on isn't available here): the server side of a player's cast requests.
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.server.level.ServerPlayer;

public final class Utils {
    private Utils() {
    }

    /** The cast key's request: casts the spell selected in the player's spellbook; false when none or refused. */
    public static boolean serverSideInitiateCast(ServerPlayer player) {
        return cast(player, MagicData.getPlayerMagicData(player).getSpellbookSpellId());
    }

    /** A quick-cast request: slot 0 holds the spellbook's spell, the other slots are empty here. */
    public static boolean serverSideInitiateQuickCast(ServerPlayer player, int slot) {
        return slot == 0 && cast(player, MagicData.getPlayerMagicData(player).getSpellbookSpellId());
    }

    private static boolean cast(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        return spell != SpellRegistry.NONE && spell.attemptInitiateCast(player.getMainHandItem(), 1, player.level(), player,
                CastSource.SPELLBOOK, true, "spellbook");
    }
}
