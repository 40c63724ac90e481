/*
 * Decides whether the local player's Iron's Spellbooks cast should hold back player actions; it
 * applies only in battle mode. Iron's client casting state is read through static methods found
 * once by reflection. If the library is absent or the lookup fails, casting stays null and every
 * later call answers false. Otherwise the Epic Fight source clip named by IronProjectionOwnership
 * decides. Link animations block, and other clips block until the release cue, or for a finished
 * cast until the later of release and chain.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.gameasset.IronMotionScope;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.CastingMode;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Decides whether an Iron's Spellbooks cast blocks player actions while in Spellcraft battle mode. */
public final class IronCastingInput {
	private static boolean probed;
	private static Method casting;
	private static Method spell;
	private static Method type;
	private IronCastingInput() {}

	public static boolean blocksActions(Player player) {
		if (player == null || !CastingMode.battleMode(player)) return false;
		// probed is set before the lookup, so a failed lookup is never retried.
		if (!probed) {
			probed = true;
			try {
				Class<?> c = Class.forName("io.redspace.ironsspellbooks.player.ClientMagicData",
					false, IronCastingInput.class.getClassLoader());
				casting = c.getMethod("isCasting");
				spell = c.getMethod("getCastingSpellId");
				type = c.getMethod("getCastType");
			} catch (ClassNotFoundException absent) {
				return false;
			} catch (ReflectiveOperationException | LinkageError failure) {
				casting = null;
				SpellCraftMod.LOGGER.warn("Iron input sync unavailable: {}", failure.toString());
			}
		}
		if (casting == null) return false;
		try {
			boolean active = (boolean) casting.invoke(null);
			if (active && IronMotionScope.isWeaponArt((String) spell.invoke(null))) return false;
			if (!active && !IronProjectionOwnership.ownsCast(player)) return false;
			Object source = IronProjectionOwnership.sourceClip(player);
			// Without a usable source clip, or when the layer no longer plays that clip, the raw
			// Iron casting flag decides.
			if (!(source instanceof AnimationManager.AnimationAccessor<?> clip)) return active;
			PlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
			AnimationPlayer clock = patch == null ? null : patch.getAnimator().getPlayerFor(clip);
			SourceStages.Cue cue = SourceStages.cue(clip);
			if (clock == null || clock.isEnd() || cue == null || clock.getRealAnimation() == null
					|| clock.getRealAnimation().get() != clip.get()) return active;
			if (active && "CONTINUOUS".equals(String.valueOf(type.invoke(null)))
					&& SourceStages.isChannelStage(clip)) return false;
			if (((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()) return true;
			if (active) {
				if (!"CONTINUOUS".equals(String.valueOf(type.invoke(null)))) return true;
				// A negative release cue blocks for the whole continuous cast. The 0.00001 margin
				// counts a time within that distance of the cue as reached: elapsed 0.49999
				// against release 0.5 gives 0.50000, which is not below 0.5, so nothing is
				// blocked.
				return cue.release() < 0 || clock.getElapsedTime() + 0.00001F < cue.release();
			}
			return clock.getElapsedTime() + 0.00001F < Math.max(cue.release(), cue.chain());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			return false;
		}
	}
}
