// Stand-in for Iron's Spellbooks' SpellOnCastEvent (the add-on isn't available here): posted on the game bus each time a spell takes effect.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Here the event carries only the spell id. Iron's event also gives the spell level, mana cost and
 * cast source.
 */
public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;

    public SpellOnCastEvent(Player player, String spellId) {
        super(player);
        this.spellId = spellId;
    }

    public String getSpellId() {
        return spellId;
    }
}
