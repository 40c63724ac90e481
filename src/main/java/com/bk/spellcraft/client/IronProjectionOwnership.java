/*
 * Tracks whether an Iron's Spellbooks cast owns the spear projection for an entity, so Spellcraft
 * can avoid drawing a duplicate. begin clears any saved clip and records lightning_lance casters.
 * finish drops that mark and remembers the entity's current source clip. ownsCast answers true
 * while Iron reports casting, and after casting stops while that remembered clip is still the
 * entity's source clip. Once Iron's state was found but cannot be read, it answers true for every
 * entity.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.gameasset.SourceStages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Detects an authoritative Iron Spellbooks animation for a client entity. */
public final class IronProjectionOwnership {
	private static boolean probed, unavailable;
	private static Method synced, casting;
	/**
	 * Both collections hold entities weakly, so an entry disappears once nothing else references
	 * its entity.
	 */
	private static final Map<LivingEntity, Object> RECOVERY = new WeakHashMap<>();
	private static final Set<LivingEntity> LANCES =
		Collections.newSetFromMap(new WeakHashMap<>());
	private IronProjectionOwnership() {}

	public static void begin(LivingEntity entity, String spell) {
		if (entity == null) return;
		RECOVERY.remove(entity);
		if ("irons_spellbooks:lightning_lance".equals(spell)) LANCES.add(entity); else LANCES.remove(entity);
	}
	static boolean drawingLance(LivingEntity entity) {
		return LANCES.contains(entity);
	}
	public static void finish(LivingEntity entity) {
		if (entity == null) return;
		LANCES.remove(entity);
		rememberClip(entity);
	}

	private static void rememberClip(LivingEntity entity) {
		Object clip = sourceClip(entity);
		if (clip != null) RECOVERY.put(entity, clip);
	}

	/**
	 * Returns the clip on the lowest-index layer that is on, still playing and has a SourceStages
	 * cue, or null when no layer qualifies.
	 */
	static Object sourceClip(LivingEntity entity) {
		LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(
			entity, LivingEntityPatch.class);
		if (patch == null || patch.getClientAnimator() == null) return null;
		for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
			Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
			AnimationPlayer clock = layer.animationPlayer;
			if (layer.isOff() || clock == null || clock.isEnd()
					|| !(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> clip)
					|| SourceStages.cue(clip) == null) continue;
			return clip;
		}
		return null;
	}

	/** True while a current or no-longer-live presentation may own the projection. */
	static boolean ownsCast(LivingEntity entity) {
		if (entity == null) return false;
		if (drawingLance(entity)) return true;
		if (!probed) probe();
		if (unavailable) return true;
		// Reached only when the Iron class was absent, since disable also sets unavailable.
		if (synced == null) return false;
		try {
			Object data = synced.invoke(null, entity);
			if (data != null && (boolean) casting.invoke(data)) {
				rememberClip(entity);
				return true;
			}
			Object saved = RECOVERY.get(entity);
			// Compares by identity. After casting ends, ownership lasts only while the very clip
			// saved earlier is still the source clip; once that clip changes, the entry is
			// dropped.
			if (saved != null && saved == sourceClip(entity)) return true;
			RECOVERY.remove(entity);
			return false;
		} catch (InvocationTargetException failure) {
			Throwable cause = failure.getCause();
			// Errors other than LinkageError raised inside Iron are rethrown. Anything else
			// disables the lookups and falls through to true.
			if (cause instanceof Error error && !(error instanceof LinkageError)) throw error;
			disable(cause == null ? failure : cause);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			disable(failure);
		}
		return true;
	}

	private static void probe() {
		probed = true;
		try {
			ClassLoader loader = IronProjectionOwnership.class.getClassLoader();
			Class<?> client = Class.forName(
				"io.redspace.ironsspellbooks.player.ClientMagicData", false, loader);
			Method get = client.getMethod("getSyncedSpellData", LivingEntity.class);
			Method active = get.getReturnType().getMethod("isCasting");
			// A non-boolean return would break the cast in ownsCast, so it is treated as a lookup
			// failure.
			if (active.getReturnType() != boolean.class) throw new NoSuchMethodException(
				"Iron isCasting must return boolean");
			synced = get;
			casting = active;
		} catch (ClassNotFoundException ignored) {
			// Iron's Spellbooks is not installed; nothing owns the projection.
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			disable(failure);
		}
	}

	private static void disable(Throwable failure) {
		unavailable = true;
		synced = casting = null;
		SpellCraftMod.LOGGER.warn(
			"Iron projection ownership unavailable; suppressing duplicate Spellcraft projections: {}",
			failure.toString());
	}
}
