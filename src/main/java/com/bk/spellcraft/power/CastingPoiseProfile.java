/*
 * Picks the extra poise and hyper-armor flag for a cast. It checks, in order, named spell ids
 * (with any "bks_spellcraft:" prefix stripped), then cast time, then the state mask. For example,
 * an unlisted spell with a 1.6 s cast gets 45 poise and no hyper armor.
 */
package com.bk.spellcraft.power;

/** Extra poise and hyper armor granted while a spell is being cast. */
public record CastingPoiseProfile(double extraPoise, boolean hyperArmor) {
	public static CastingPoiseProfile select(String spellId, double castSeconds, int oldCastStateMask) {
		String id = spellId == null ? "" : spellId.startsWith("bks_spellcraft:")
				? spellId.substring("bks_spellcraft:".length()) : spellId;
		if (id.equals("carian_greatsword") || id.equals("wrath_of_gold")) return new CastingPoiseProfile(90.0D, true);
		if (id.equals("messmers_orb") || id.equals("rejection")) return new CastingPoiseProfile(60.0D, true);
		// The thresholds sit slightly under 2 and 1.5, so 1.99999 still counts. NaN or infinite
		// times fall through to the mask.
		if (Double.isFinite(castSeconds) && castSeconds >= 1.99999D) return new CastingPoiseProfile(60.0D, true);
		if (Double.isFinite(castSeconds) && castSeconds >= 1.49999D) return new CastingPoiseProfile(45.0D, false);
		return switch (oldCastStateMask) {
			case 1 -> new CastingPoiseProfile(40.0D, false);
			case 2 -> new CastingPoiseProfile(60.0D, true);
			default -> new CastingPoiseProfile(20.0D, false);
		};
	}
}
