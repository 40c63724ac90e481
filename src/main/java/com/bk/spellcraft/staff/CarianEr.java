package com.bk.spellcraft.staff;

import com.er.gameasset.ColossalGreatswordAnimations;
import com.er.gameasset.GreatswordAnimations;
import com.er.gameasset.KatanaAnimations;
import com.er.gameasset.SwordAnimations;
import com.er.gameasset.ThrustAnimations;
import com.er.skill.GreatswordHeavySkill;
import com.er.weapon.ColossalGreatsword;
import com.er.weapon.ColossusStage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * The Elden Ring animation glue for the Carian forms: each {@link CarianForm}'s growth, combo,
 * living motions, heavy chain, lunge and reach.
 */
public final class CarianEr {

	private CarianEr() {}

	/** The growth stage that matches a blade family. */
	public static ColossusStage.Growth growth(CarianForm.Blade blade) {
		// The switch has no default, so a new Blade constant will not compile until it is given a
		// growth stage here.
		return switch (blade) {
			case SWORD -> ColossusStage.Growth.CARIAN_SWORD;
			case GREATSWORD -> ColossusStage.Growth.CARIAN_GREATSWORD;
			case COLOSSAL -> ColossusStage.Growth.CARIAN_COLOSSAL;
		};
	}

	/**
	 * Each form's auto-attack combo, ending in its dash and airborne attacks.
	 */
	public static AnimationManager.AnimationAccessor<? extends AttackAnimation>[] combo(CarianForm form) {
		// Each list is read by position. The auto-attacks come first: four for the Assassin and
		// three for the others. The dash and the airborne attack must stay the last two entries.
		List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo = switch (form) {
			case ASSASSIN -> List.of(
					SwordAnimations.PS_AUTO1, SwordAnimations.PS_AUTO2, SwordAnimations.PS_AUTO3,
					SwordAnimations.PS_AUTO4, SwordAnimations.OH_DASH, SwordAnimations.PS_AIR_HEAVY);
			case DUELIST -> List.of(
					SwordAnimations.OH_AUTO1, SwordAnimations.OH_AUTO2, SwordAnimations.OH_AUTO3,
					SwordAnimations.OH_DASH, SwordAnimations.OH_JUMP);
			case QUEENSGUARD -> List.of(
					SwordAnimations.OH_AUTO1, SwordAnimations.OH_AUTO2, SwordAnimations.OH_AUTO3,
					GreatswordAnimations.OH_DASH, GreatswordAnimations.OH_JUMP);
			case KNIGHT -> List.of(
					ColossalGreatswordAnimations.OH_AUTO1, ColossalGreatswordAnimations.OH_AUTO2,
					ColossalGreatswordAnimations.OH_AUTO3, ColossalGreatswordAnimations.OH_DASH,
					ColossalGreatswordAnimations.OH_JUMP);
		};
		// Java cannot create a generic array, so the raw zero-length array is filled and returned
		// as the generic array type without a check.
		return combo.toArray(new AnimationManager.AnimationAccessor[0]);
	}

	/**
	 * Builds a fresh map on every call. The Queensguard is a GREATSWORD form but takes the sword
	 * set.
	 */
	public static Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>> livingMotions(CarianForm form) {
		// Queensguard moves with the sword set; every other form uses its own blade family's set.
		return (form == CarianForm.QUEENSGUARD) ? swordMotions() : bladeMotions(form.blade());
	}

	/** The sword living motions: the Katana one-handed locomotion set. */
	public static Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>> swordMotions() {
		return bladeMotions(CarianForm.Blade.SWORD);
	}

	/** Per-blade-family hold, locomotion and sneak motions. */
	private static Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>> bladeMotions(CarianForm.Blade blade) {
		// A new map per call means a caller can change the result without affecting any other
		// caller.
		Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>> motions = new HashMap<>();
		// This is an arrow switch statement, not an expression, so it need not cover every
		// constant. A Blade added without a case gets an empty map here instead of a compile
		// error.
		switch (blade) {
			case SWORD -> {
				motions.put(LivingMotions.IDLE, KatanaAnimations.OH_HOLD);
				motions.put(LivingMotions.WALK, KatanaAnimations.OH_WALK);
				// Chasing reuses the walk clip.
				motions.put(LivingMotions.CHASE, KatanaAnimations.OH_WALK);
				motions.put(LivingMotions.RUN, KatanaAnimations.OH_RUN);
				motions.put(LivingMotions.JUMP, KatanaAnimations.OH_JUMP_MOTION);
				motions.put(LivingMotions.FALL, KatanaAnimations.OH_FALL);
				motions.put(LivingMotions.LANDING_RECOVERY, KatanaAnimations.OH_LANDING);
				motions.put(LivingMotions.KNEEL, KatanaAnimations.OH_SNEAK_IDLE);
				motions.put(LivingMotions.SNEAK, KatanaAnimations.OH_SNEAK_WALK);
				// Swimming and flying fall back to the hold.
				motions.put(LivingMotions.SWIM, KatanaAnimations.OH_HOLD);
				motions.put(LivingMotions.FLY, KatanaAnimations.OH_HOLD);
				motions.put(LivingMotions.CREATIVE_FLY, KatanaAnimations.OH_HOLD);
				motions.put(LivingMotions.CREATIVE_IDLE, KatanaAnimations.OH_HOLD);
			}
			// The colossal blade has no locomotion set of its own and shares the greatsword one.
			case GREATSWORD, COLOSSAL -> {
				motions.put(LivingMotions.IDLE, GreatswordAnimations.OH_HOLD);
				motions.put(LivingMotions.WALK, GreatswordAnimations.OH_WALK);
				motions.put(LivingMotions.CHASE, GreatswordAnimations.OH_WALK);
				motions.put(LivingMotions.RUN, GreatswordAnimations.OH_RUN);
				motions.put(LivingMotions.JUMP, GreatswordAnimations.OH_JUMP_MOTION);
				motions.put(LivingMotions.FALL, GreatswordAnimations.OH_FALL);
				motions.put(LivingMotions.LANDING_RECOVERY, GreatswordAnimations.OH_LANDING);
				motions.put(LivingMotions.KNEEL, GreatswordAnimations.OH_SNEAK_IDLE);
				motions.put(LivingMotions.SNEAK, GreatswordAnimations.OH_SNEAK_WALK);
				// Swimming and flying fall back to the hold.
				motions.put(LivingMotions.SWIM, GreatswordAnimations.OH_HOLD);
				motions.put(LivingMotions.FLY, GreatswordAnimations.OH_HOLD);
				motions.put(LivingMotions.CREATIVE_FLY, GreatswordAnimations.OH_HOLD);
				motions.put(LivingMotions.CREATIVE_IDLE, GreatswordAnimations.OH_HOLD);
			}
		}
		return motions;
	}

	/**
	 * Each form's heavy chain for {@link GreatswordHeavySkill}: charge and release twice, then the
	 * running and airborne heavies.
	 */
	public static GreatswordHeavySkill.HeavyClips heavyClips(CarianForm form) {
		// The HeavyClips arguments are positional: first charge, first release, second charge,
		// second release, running heavy, airborne heavy.
		return switch (form) {
			case ASSASSIN -> new GreatswordHeavySkill.HeavyClips(
					ThrustAnimations.KATANA_OH_CHARGE, ThrustAnimations.KATANA_OH,
					ThrustAnimations.KATANA_OH_SECOND_CHARGE, ThrustAnimations.KATANA_OH_SECOND,
					ColossalGreatswordAnimations.RUN_HEAVY, ColossalGreatswordAnimations.AIR_HEAVY);
			case DUELIST -> new GreatswordHeavySkill.HeavyClips(
					ThrustAnimations.KATANA_OH_CHARGE, ThrustAnimations.KATANA_OH,
					ThrustAnimations.KATANA_OH_SECOND_CHARGE, ThrustAnimations.KATANA_OH_SECOND,
					SwordAnimations.OH_RUN_HEAVY, SwordAnimations.OH_AIR_HEAVY);
			case QUEENSGUARD -> new GreatswordHeavySkill.HeavyClips(
					GreatswordAnimations.OH_HEAVY_CHARGE, GreatswordAnimations.OH_HEAVY_ATTACK,
					GreatswordAnimations.OH_SECOND_CHARGE, GreatswordAnimations.OH_SECOND_HEAVY_ATTACK,
					ColossalGreatswordAnimations.RUN_HEAVY, ColossalGreatswordAnimations.AIR_HEAVY);
			case KNIGHT -> new GreatswordHeavySkill.HeavyClips(
					ColossalGreatswordAnimations.CARIAN_PIERCER_CHARGE, ColossalGreatswordAnimations.CARIAN_PIERCER,
					ColossalGreatswordAnimations.CARIAN_PIERCER_SECOND_CHARGE, ColossalGreatswordAnimations.CARIAN_PIERCER,
					ColossalGreatswordAnimations.OH_RUN_HEAVY, ColossalGreatswordAnimations.OH_AIR_HEAVY);
		};
	}

	/**
	 * The shortest hold each form's heavy charge accepts, in ticks: 6 for the Knight, 3 for every
	 * other form.
	 */
	public static int minChargeTicks(CarianForm form) {
		return form == CarianForm.KNIGHT ? 6 : 3;
	}

	/**
	 * The sneak-attack lunge each form closes in with.
	 */
	public static AnimationManager.AnimationAccessor<? extends AttackAnimation> lunge(CarianForm form) {
		return switch (form) {
			case ASSASSIN -> SwordAnimations.PS_SNEAK_ATTACK;
			case DUELIST -> SwordAnimations.OH_SNEAK_ATTACK;
			case QUEENSGUARD -> GreatswordAnimations.OH_SNEAK_ATTACK;
			case KNIGHT -> ColossalGreatswordAnimations.OH_SNEAK_ATTACK;
		};
	}

	/** The shared colossal reach for the Knight; {@code null} for every other form. */
	@Nullable
	public static ColossalGreatsword.Reach reach(CarianForm form) {
		// The other forms are listed by name rather than under a default, so a new form will not
		// compile until its reach is chosen.
		return switch (form) {
			case KNIGHT -> ColossalGreatsword.GENERIC;
			case ASSASSIN, DUELIST, QUEENSGUARD -> null;
		};
	}

}
