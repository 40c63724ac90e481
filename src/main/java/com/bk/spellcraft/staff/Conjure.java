package com.bk.spellcraft.staff;

import com.bk.spellcraft.network.ConjurePacket;
import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.spell.PhantomGrip;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A caster's conjured blade: each swing stamps the form's model index and keeps the blade out for
 * {@link #LINGER_TICKS} after the last swing.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class Conjure {

	/** How long a conjured blade lingers after the last swing (3 s). */
	public static final int LINGER_TICKS = 60;

	/** caster → the game tick of their most recent conjured swing. */
	private static final Map<UUID, Long> LAST_SWING = new HashMap<>();

	private Conjure() {}

	/**
	 * A conjured swing: stamp the 1-based form index and rearm the linger. The Assassin form also
	 * grips the conjured blade stack for the linger.
	 */
	public static void swing(ServerPlayer caster, int formIndex) {
		// The swing time is game time, which out compares against.
		LAST_SWING.put(caster.getUUID(), caster.serverLevel().getGameTime());
		ConjurePacket.send(caster, formIndex, LINGER_TICKS);
		// Only the Assassin, model index 1, grips the conjured blade stack in the off hand.
		if (formIndex == CarianForm.ASSASSIN.modelIndex()) {
			PhantomGrip.gripWith(caster, StaffHooks.ConjuredBladeStack.get(), LINGER_TICKS);
		}
	}

	/** Dissolves the conjured blade at once if it is out. */
	public static void dissolve(ServerPlayer caster) {
		// Nothing is sent or released once the linger has already run out.
		if (out(caster)) {
			LAST_SWING.remove(caster.getUUID());
			// Form index 0 is the base staff, so this packet takes the conjured blade away.
			ConjurePacket.send(caster, 0, -1);
			// Only release the grip when the off hand actually holds the conjured blade.
			if (caster.getOffhandItem().is(SpellItems.CONJURED_BLADE.get())) {
				PhantomGrip.release(caster);
			}
		}
	}

	/** Whether the caster's conjured blade is currently out (inside its linger). */
	public static boolean out(ServerPlayer caster) {
		Long at = LAST_SWING.get(caster.getUUID());
		// A swing at tick 1000 keeps the blade out through tick 1059, and it is gone at tick 1060.
		return at != null && caster.serverLevel().getGameTime() - at < LINGER_TICKS;
	}

	/** Drops a leaving player's linger. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// This keeps the map from holding entries for players who have left.
		LAST_SWING.remove(event.getEntity().getUUID());
	}
}
