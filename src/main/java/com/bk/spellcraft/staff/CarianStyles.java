package com.bk.spellcraft.staff;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import yesman.epicfight.world.capabilities.item.Style;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * The Carian combat styles: the Epic Fight wiring of each form's combo, living motions, heavy skill
 * and attack speed onto the staff's weapon capability.
 */
final class CarianStyles {

	private static final UUID[] SPEED_UUIDS = {UUID.fromString("5e1c2a70-3b2f-4d0e-9a8c-1f2b3c4d5e11"),
			UUID.fromString("5e1c2a70-3b2f-4d0e-9a8c-1f2b3c4d5e12"),
			UUID.fromString("5e1c2a70-3b2f-4d0e-9a8c-1f2b3c4d5e13"),
			UUID.fromString("5e1c2a70-3b2f-4d0e-9a8c-1f2b3c4d5e14")};

	private CarianStyles() {}

	/**
	 * Gives the plain staff style the sword motions, then registers each form's combo, living
	 * motions, heavy skill and attack speed under its own style.
	 */
	static void apply(WeaponCapability.Builder builder) {
		// The plain STAFF style gets the sword motions before any form style is registered.
		CarianEr.swordMotions().forEach((motion, animation) ->
				builder.livingMotionModifier(StaffStyles.STAFF, motion, animation));

		for (CarianForm form : CarianForm.values()) {
			builder.newStyleCombo(form.style(), CarianEr.combo(form));
			CarianEr.livingMotions(form).forEach((motion, animation) ->
					builder.livingMotionModifier(form.style(), motion, animation));
			// The skill depends only on the captured form, so the stack argument is ignored.
			builder.innateSkill(form.style(), stack -> StaffSkills.heavy(form));
			// Melee speed follows the form's blade family.
			builder.addStyleAttibutes(form.style(), Attributes.ATTACK_SPEED, StaffCapability.speedModifier(
					StaffCapability.STAFF_SPEED_UUID, "carian " + form.name().toLowerCase(Locale.ROOT) + " speed", form.blade().attackSpeed()));
		}
	}

	/** The Carian style the staff in the main hand carries, or {@code null} if it has none. */
	@Nullable
	static Style styleOf(ItemStack main) {
		// Any stack that is not a Carian form has no Carian style and gets null.
		CarianForm form = CarianForm.of(main);
		return form == null ? null : form.style();
	}
}
