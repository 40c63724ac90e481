/*
 * Reads a bundled JSON table once, at class initialization, into immutable maps: per-spell
 * profiles, per-component hits, and aliases from row name to spell id. Mana, damage, charge-scale
 * and Impact lookups are then answered from these maps by spell id. Table damage is multiplied by
 * 2.5 on load, and any stage above 1 selects the charged values. A missing or malformed table
 * throws out of class initialization, so the class becomes unusable.
 */
package com.bk.spellcraft.power;

import com.bk.spellcraft.spell.Spell;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-spell combat data (mana, damage, stance, poise and reaction levels) loaded from the bundled
 * combat profile table. Spells without a profile fall back to the values given by the caller.
 */
public final class SpellCombatProfiles {
	/** A source hit plus the reaction level it applies. */
	public record Hit(float damage, double stance, double poise, int reaction,
			int reactionVsPlayer) {
		public Hit(float damage, double stance, double poise, int reaction) {
			this(damage, stance, poise, reaction, -1);
		}
	}

	public record Profile(float mana, float chargedMana, Hit normal, Hit charged,
			boolean perSecond, boolean sourceCharge,
			int intelligence, int faith, int arcane) {
	}

	/**
	 * load() fills this map and COMPONENTS as a side effect, so both must stay declared above
	 * PROFILES. If they were declared below it, they would still be null when load() runs.
	 */
	private static final Map<String, String> ROW_TO_SPELL = new HashMap<>();
	private record Component(Hit normal, Hit charged) { }
	private static final Map<String, Map<String, Component>> COMPONENTS = new HashMap<>();
	/**
	 * HEALTH_DAMAGE_MULTIPLIER is declared later but is a constant expression, so it already holds
	 * 2.5 when this load runs.
	 */
	private static final Map<String, Profile> PROFILES = load();

	/** Scale applied to the damage values in the table. */
	private static final float HEALTH_DAMAGE_MULTIPLIER = 2.5F;

	private SpellCombatProfiles() { }

	private static Map<String, Profile> load() {
		Map<String, Profile> out = new HashMap<>();
		try (InputStream in = SpellCombatProfiles.class.getResourceAsStream(
				"/assets/bks_spellcraft/spell_combat_profiles.json")) {
			// Like every other exception thrown here, this one is not caught and fails class
			// initialization.
			if (in == null) throw new IllegalStateException("Spellcraft combat profiles are missing");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(
					in, StandardCharsets.UTF_8)).getAsJsonObject();
			// These aliases are optional and are read only by rowChargeScale.
			if (root.has("rows")) root.getAsJsonObject("rows").entrySet().forEach(e ->
					ROW_TO_SPELL.put(e.getKey(), e.getValue().getAsString()));
			JsonObject rows = root.getAsJsonObject("profiles");
			for (Map.Entry<String, JsonElement> entry : rows.entrySet()) {
				JsonObject row = entry.getValue().getAsJsonObject();
				float mana = row.get("mana").getAsFloat();
				// Component hits are stored under the same key as the profile, so any spell with
				// components also has a profile unless the load aborts.
				if (row.has("components")) {
					Map<String, Component> components = new HashMap<>();
					row.getAsJsonObject("components").entrySet().forEach(component -> {
						JsonObject value = component.getValue().getAsJsonObject();
						components.put(component.getKey(), new Component(
								hit(value.getAsJsonObject("normal")),
								hit(value.getAsJsonObject("charged"))));
					});
					COMPONENTS.put(entry.getKey(), Map.copyOf(components));
				}
				// chargedMana defaults to mana, and both must be finite and non-negative.
				float chargedMana = row.has("chargedMana") ? row.get("chargedMana").getAsFloat() : mana;
				if (!Float.isFinite(mana) || mana < 0 || !Float.isFinite(chargedMana) || chargedMana < 0) {
					throw new IllegalStateException("Invalid spell mana " + entry.getKey());
				}
				// Every other field is required. A missing one makes get return null and the
				// conversion call throw, which aborts the load.
				out.put(entry.getKey(), new Profile(mana, chargedMana,
						hit(row.getAsJsonObject("normal")),
						hit(row.getAsJsonObject("charged")),
						row.get("perSecond").getAsBoolean(),
						row.get("hasSourceChargeVariant").getAsBoolean(),
						row.get("intelligence").getAsInt(),
						row.get("faith").getAsInt(),
						row.get("arcane").getAsInt()));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load Spellcraft combat profiles", e);
		}
		return Map.copyOf(out);
	}

	private static Hit hit(JsonObject value) {
		// A table damage of 10 is stored as 25. The optional player-specific reaction defaults to
		// -1.
		Hit result = new Hit(value.get("damage").getAsFloat() * HEALTH_DAMAGE_MULTIPLIER,
				value.get("stance").getAsDouble(), value.get("poise").getAsDouble(),
				value.get("sourceDamageLevel").getAsInt(),
				value.has("sourceDamageLevelVsPlayer")
						? value.get("sourceDamageLevelVsPlayer").getAsInt() : -1);
		if (!Float.isFinite(result.damage()) || !Double.isFinite(result.stance())
				|| !Double.isFinite(result.poise()) || result.damage() < 0
				|| result.stance() < 0 || result.poise() < 0) {
			throw new IllegalStateException("Invalid Spellcraft hit profile");
		}
		return result;
	}

	/** The spell's profile, or null when the table has none. */
	public static Profile of(Spell spell) { return PROFILES.get(spell.id()); }

	public static float mana(Spell spell, float fallback) {
		Profile profile = of(spell);
		return profile == null ? fallback : profile.mana();
	}

	public static float mana(Spell spell, int stage, float fallback) {
		Profile profile = of(spell);
		// Stage 2 and above use chargedMana, and stage 1 or below uses mana.
		return profile == null ? fallback : stage > 1 ? profile.chargedMana() : profile.mana();
	}

	public static float damage(Spell spell, float fallback) {
		Profile profile = of(spell);
		// The fallback is scaled too, so callers pass it in table units: a fallback of 8 without a
		// profile gives 20.
		return profile == null ? fallback * HEALTH_DAMAGE_MULTIPLIER : profile.normal().damage();
	}

	/**
	 * Damage scale of a charged stage: 1 for uncharged stages, the charged-to-normal damage ratio for spells
	 * with a source charge variant, and the fallback otherwise.
	 */
	public static float chargeScale(String spellId, int stage, float fallback) {
		if (stage <= 1) return 1F;
		if (spellId == null) return fallback;
		Profile profile = PROFILES.get(spellId);
		// Example: normal damage 25 and charged damage 50 at stage 2 give 2.0. A normal damage of
		// zero would mean dividing by zero, so that case takes the fallback.
		return profile == null || !profile.sourceCharge() || profile.normal().damage() <= 0F
				? fallback : profile.charged().damage() / profile.normal().damage();
	}

	public static float rowChargeScale(String spellRow, int stage, float fallback) {
		// An unknown row maps to null and so yields the fallback, except at stage 1 or below,
		// which still returns 1.
		return chargeScale(ROW_TO_SPELL.get(spellRow), stage, fallback);
	}

	/** The hit of one named component of a multi-part spell. */
	public static Hit component(Spell spell, String component, int stage) {
		Map<String, Component> components = COMPONENTS.get(spell.id());
		Component hit = components == null ? null : components.get(component);
		if (hit == null) throw new IllegalArgumentException(
				"Missing source hit " + spell.id() + "/" + component);
		return stage > 1 ? hit.charged() : hit.normal();
	}

	public static Impact componentImpact(Spell spell, String component, int stage) {
		// of(spell) is non-null here because component() only succeeds for keys that load also put
		// into PROFILES.
		return impact(component(spell, component, stage), of(spell).perSecond());
	}

	/** Impact of the spell at the given stage, or the fallback when it has no profile. */
	public static Impact impact(Spell spell, int stage, Impact fallback) {
		Profile profile = of(spell);
		if (profile == null) return fallback;
		Hit hit = stage > 1 ? profile.charged() : profile.normal();
		return impact(hit, profile.perSecond());
	}

	private static Impact impact(Hit hit, boolean perSecond) {
		// Reaction levels 3, 4 and 7 cause a long stagger.
		boolean longBreak = hit.reaction() == 3 || hit.reaction() == 4
				|| hit.reaction() == 7;
		// Both reaction levels are passed on. Impact.reactionLevel prefers the player level only
		// when it is above 0, so the -1 default falls back to the general level.
		return new Impact(hit.stance(), hit.poise(), longBreak, perSecond,
				hit.reaction(), hit.reactionVsPlayer());
	}
}
