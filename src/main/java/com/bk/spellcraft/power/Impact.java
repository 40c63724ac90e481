package com.bk.spellcraft.power;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Stance and poise damage of one spell cast. The impact of the effect currently running is tracked per caster.
 */
public record Impact(double stance, double poise, boolean longStagger,
		boolean perSecond, int sourceDamageLevel, int sourceDamageLevelVsPlayer) {
	/** Impact without explicit reaction levels. */
	public Impact(double stance, double poise, boolean longStagger, boolean perSecond) {
		// A level of -1 means none was set.
		this(stance, poise, longStagger, perSecond, -1, -1);
	}

	/** Reaction level against the target, preferring the player-specific level when it is set. */
	public int reactionLevel(boolean playerTarget) {
		// A player level of 0 or below counts as unset and falls back to the general level. That
		// level may itself be -1.
		return playerTarget && sourceDamageLevelVsPlayer > 0 ? sourceDamageLevelVsPlayer : sourceDamageLevel;
	}

	public static final Impact NONE = new Impact(0, 0, false, false);
	public static final Impact SMALL = new Impact(4, 40, false, false);
	public static final Impact MEDIUM = new Impact(6, 60, false, false);
	public static final Impact BIG = new Impact(10, 100, true, false);
	public static final Impact COLOSSAL = new Impact(36, 360, true, false);
	public static final Impact SPEW_CHARGED = new Impact(16, 160, true, false);
	public static final Impact BEAM = new Impact(4, 40, false, true);

	public static final Impact PATH = new Impact(36, 360, true, true);
	/** Scale applied to each target of a hit on many targets. */
	public static final double MANY = 0.30D;

	/**
	 * True only when both values are zero or negative.
	 */
	public boolean none() { return stance <= 0 && poise <= 0; }
	/**
	 * Keeps the stagger, perSecond and reaction levels. For example, MEDIUM.many() gives stance
	 * 1.8 and poise 18.
	 */
	public Impact scaled(double factor) {
		return new Impact(stance * factor, poise * factor, longStagger, perSecond,
				sourceDamageLevel, sourceDamageLevelVsPlayer);
	}

	/** Per-target impact of a hit on many targets. */
	public Impact many() { return scaled(MANY); }

	/**
	 * Keyed by UUID and shared by all threads.
	 */
	private static final Map<UUID, Impact> CURRENT = new ConcurrentHashMap<>();

	/** The impact of the effect the caster is currently running, or {@link #NONE}. */
	public static Impact current(LivingEntity caster) {
		if (caster == null) return NONE;
		Impact impact = CURRENT.get(caster.getUUID());
		return impact == null ? NONE : impact;
	}

	/** Runs the body with the given impact as the caster's current one, restoring the previous one afterwards. */
	public static void with(LivingEntity caster, Impact impact, Runnable body) {
		if (caster == null) { body.run(); return; }
		UUID id = caster.getUUID();
		// Null is stored as NONE. A null previous value means the caster had no entry.
		Impact previous = CURRENT.put(id, impact == null ? NONE : impact);
		try {
			body.run();
		} finally {
			// Removing the entry rather than storing NONE returns the map to its state before the
			// outermost call.
			if (previous == null) CURRENT.remove(id);
			else CURRENT.put(id, previous);
		}
	}
}
