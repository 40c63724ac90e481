package com.bk.spellcraft.power;

import com.bk.spellcraft.spell.CastAim;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.LivingEntity;

/**
 * The source context of a spell whose effect runs later than the cast: its impact, stage and aim frame.
 * Running a body through it restores that context around the body.
 */
public record DelayedCast(Impact impact, int stage, CastAim.Frame frame) {
	public DelayedCast(Impact impact, int stage) { this(impact, stage, null); }
	/**
	 * No impact, stage 1 and no aim frame.
	 */
	public static final DelayedCast NONE = new DelayedCast(Impact.NONE, 1);

	/**
	 * Call this at cast time. What it captures is replayed later by run.
	 */
	public static DelayedCast capture(LivingEntity caster) {
		return new DelayedCast(Impact.current(caster), SpellPower.stage(), CastAim.snapshot(caster));
	}

	public void run(LivingEntity caster, Runnable body) {
		// The captured aim frame is the outermost scope, then the stage, then the impact.
		CastAim.withFrame(caster, frame, () -> SpellPower.withStage(stage, () -> Impact.with(caster, impact, body)));
	}

	/**
	 * Runs the body in the captured context and returns its result. The one-element array carries
	 * the value out of the lambda.
	 */
	public boolean tick(LivingEntity caster, BooleanSupplier body) {
		boolean[] result = new boolean[1];
		run(caster, () -> result[0] = body.getAsBoolean());
		return result[0];
	}
}
