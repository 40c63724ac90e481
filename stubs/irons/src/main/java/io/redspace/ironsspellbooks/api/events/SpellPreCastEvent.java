// Stand-in for Iron's Spellbooks' SpellPreCastEvent (the add-on isn't available here): posted on the game bus before a cast; cancelling it stops the cast.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Here the event carries only the spell id. Iron's event also gives the spell level, school and
 * cast source.
 */
public class SpellPreCastEvent extends PlayerEvent implements ICancellableEvent {
    private final String spellId;

    public SpellPreCastEvent(Player player, String spellId) {
        super(player);
        this.spellId = spellId;
    }

    public String getSpellId() {
        return spellId;
    }
}
