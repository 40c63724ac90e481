package com.bk.spellcraft.staff;

import com.bk.spellcraft.spell.Spell;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import yesman.epicfight.world.capabilities.item.Style;

/**
 * The four Carian forms. Each form pairs its melee spell id with a blade family, a combat style,
 * a mana cost per swing and a damage value.
 */
public enum CarianForm {
	/**
	 * Arguments are spell id, blade, style, mana per swing and damage. Spell ids must be unique,
	 * because bySpellId returns the first match.
	 */
	ASSASSIN("carian_assassin", Blade.SWORD, StaffStyles.CARIAN_ASSASSIN, 8f, 6.0f),
	DUELIST("carian_duelist", Blade.SWORD, StaffStyles.CARIAN_DUELIST, 8f, 7.0f),
	QUEENSGUARD("carian_queensguard", Blade.GREATSWORD, StaffStyles.CARIAN_QUEENSGUARD, 10f, 9.0f),
	KNIGHT("carian_knight", Blade.COLOSSAL, StaffStyles.CARIAN_KNIGHT, 12f, 12.0f);

	/**
	 * The blade family a form wields, with the attack speed that family swings at.
	 */
	public enum Blade {
		SWORD(1.6f),
		GREATSWORD(1.0f),
		/** The colossal sword; slowest of all. */
		COLOSSAL(0.9f);

		private final float attackSpeed;

		Blade(float attackSpeed) {
			this.attackSpeed = attackSpeed;
		}

		public float attackSpeed() {
			return attackSpeed;
		}
	}

	private final String spellId;
	private final Blade blade;
	private final Style style;
	private final float manaPerSwing;
	private final float damage;

	CarianForm(String spellId, Blade blade, Style style, float manaPerSwing, float damage) {
		this.spellId = spellId;
		this.blade = blade;
		this.style = style;
		this.manaPerSwing = manaPerSwing;
		this.damage = damage;
	}

	public String spellId() {
		return spellId;
	}

	public Blade blade() {
		return blade;
	}

	public Style style() {
		return style;
	}

	/** The mana one swing of this form costs. */
	public float manaPerSwing() {
		return manaPerSwing;
	}

	/** The damage one swing of this form deals. */
	public float damage() {
		return damage;
	}

	/**
	 * The model index this form renders at: {@code ordinal() + 1} ({@code 0} is the base staff),
	 * so ASSASSIN 1, DUELIST 2, QUEENSGUARD 3, KNIGHT 4.
	 */
	public int modelIndex() {
		// The index depends on the declaration order. Reordering the constants renumbers the
		// models and changes which index Conjure treats as the Assassin.
		return ordinal() + 1;
	}

	/** The form whose spell id is {@code id}, or {@code null} if none matches. */
	@Nullable
	public static CarianForm bySpellId(String id) {
		// values() returns a new copy on each call. With only four forms, the linear scan is
		// cheap.
		for (CarianForm form : values()) {
			// A null id never matches, because equals(null) is false, so it yields null.
			if (form.spellId.equals(id)) {
				return form;
			}
		}
		return null;
	}

	/** The form named by the staff's melee spell, or {@code null} for the base staff. */
	public static @Nullable CarianForm of(ItemStack staff) {
		// A null, empty or socketless stack counts as the base staff before any spell is read.
		if (staff == null || staff.isEmpty() || !StaffSockets.hasSockets(staff)) return null;
		Spell melee = StaffSockets.meleeSpell(staff);
		// A missing melee spell, or one whose id is not a Carian form's, also yields null.
		return melee == null ? null : bySpellId(melee.id());
	}
}
