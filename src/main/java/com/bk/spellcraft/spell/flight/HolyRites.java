/*
 * Holds the longer holy spell bodies that the spell classes delegate to. Each method draws its
 * warning or opening visuals straight away. Where a hit is delayed, the steps are queued on a
 * Spectacle sequence that is started with play() only after all of them are registered. Positions
 * are snapped to nearby ground, and each delayed step re-checks that its chunk is still loaded
 * before it draws or deals damage.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.School;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Longer holy spell bodies, pulled out of the spell classes to keep them declarative.
 */
final class HolyRites {
	private HolyRites() {
	}

	private static final int GOLD = 0xFFCF60;
	private static final int IVORY = 0xFFFBE7;

	private static final Vec3 DOWN = new Vec3(0, -1, 0);
	/**
	 * The main strike is delayed by this many ticks, and the first small sites start their
	 * warnings at this same tick.
	 */
	static final int MIQUELLA_WARNING_TICKS = 38;
	static final double MIQUELLA_HIT_RADIUS = 6.0;
	/**
	 * Each small site strikes 30 ticks after its own sigil appears.
	 */
	static final int LIGHT_WARNING_TICKS = 26 + 4;
	static final double LIGHT_HIT_RADIUS = 1.0;
	static final int LIGHT_COUNT = 18;
	private static final FlightSpec LIGHT =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.SMALL, 0.5f, 0.08f, 0, 0, 6, 2);
	private static final FlightSpec MAIN =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.LARGE, 1.4f, 0.2f, 0, 0, 16, 5);

	/**
	 * Rejection — a radial shove around the caster; the charged form reaches further and
	 * pushes harder. The knockback runs through the spectacle sequencer a few ticks in.
	 */
	static void rejection(ServerLevel level, ServerPlayer caster, boolean charged) {
		// Charged, the shell runs from 2 to 4 blocks and the knockback strength is 2.0. Uncharged,
		// it runs from 1 to 2 blocks with strength 1.6.
		double from = charged ? 2.0 : 1.0;
		double radius = charged ? 4.0 : 2;
		Vec3 at = caster.position().add(0, 0.9, 0);
		Bursts.shell(level, at, from, radius, 0xFFFBE7, 1.0f, 6);
		Bursts.shockRing(level, caster.position(), from, radius, 0xFFFBE7, 0.18f, 6);
		// The spectacle carries 0 damage because the shove deals none. The knockout is queued at
		// tick 3 and centred on the chest-height point.
		Spectacle.at(level, caster, at, 0f)
				.on(3, c -> Bursts.knockOut(level, caster, at, radius, charged ? 2.0 : 1.6, 0.35)).play();
		ReviewedSpellSounds.play(level, at, "holy", "impact",
				charged ? ReviewedSpellSounds.Size.HEAVY : ReviewedSpellSounds.Size.MEDIUM, 0.8f);
	}

	static void miquella(ServerLevel level, ServerPlayer caster, Vec3 target, float damage) {
		// Returns before any warning is drawn, so nothing appears for a strike whose chunk is not
		// loaded.
		if (!level.hasChunkAt(BlockPos.containing(target))) {
			return;
		}
		Vec3 site = ground(level, target);
		Bursts.orderSigil(level, site, 4.5, 0xFFCF60, 0.025f, MIQUELLA_WARNING_TICKS);
		Bursts.shaft(level, site, 0.22, 14.0, 0xFFCF60, MIQUELLA_WARNING_TICKS);
		ReviewedSpellSounds.play(level, site, "holy", "launch", ReviewedSpellSounds.Size.HEAVY, 0.8f);

		// The main strike lands after the warning; LIGHT_COUNT smaller impact sites are
		// spread around it by golden-angle sampling with sqrt ring weighting, each with
		// its own warning sigil before it hits. Unloaded sites are skipped.
		Spectacle.Builder sequence = Spectacle.at(level, caster, site, damage)
				.on(MIQUELLA_WARNING_TICKS, c -> {
					// The chunk may have unloaded during the 38-tick warning, so it is checked
					// again before the hit.
					if (!level.hasChunkAt(BlockPos.containing(site))) return;
					Bursts.shaft(level, site, 1.25, 18.0, 0xFFFBE7, 10);
					Bursts.shockRing(level, site, 0.6, 6.0, 0xFFCF60, 0.65f, 12);
					FlightCast.burst(level, MAIN, site.add(0, 0.25, 0), DOWN);
					Bursts.hit(level, caster, site.add(0, 0.8, 0), 6.0, damage);
					Sfx.moment(level, site, Sfx.Family.HOLY, Sfx.Moment.SLAM, 1f);
				});
		for (int i = 0; i < LIGHT_COUNT; i++) {
			// Example radii: for i=0 the radius is 1.5+4*sqrt(0.5/18), about 2.17; for i=17 it is
			// about 5.44. The sites therefore fill a band of roughly 2.2 to 5.4 blocks around the
			// main strike.
			double angle = i * 2.399963229728653;
			double radius = 1.5 + 4.0 * Math.sqrt((i + 0.5) / LIGHT_COUNT);
			Vec3 offset = site.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
			// Integer division groups the 18 sites in threes, staggering the warnings 2 ticks
			// apart from tick 38 to tick 48, so the strikes land from tick 68 to tick 78.
			int warningAt = MIQUELLA_WARNING_TICKS + (i / 3) * 2;
			// offset is effectively final per iteration, so each queued lambda captures its own
			// site.
			sequence.on(warningAt, c -> {
				if (!level.hasChunkAt(BlockPos.containing(offset))) return;
				Vec3 foot = ground(level, offset);
				Bursts.orderSigil(level, foot, 0.65, 0xFFCF60, 0f, LIGHT_WARNING_TICKS);
			});
			sequence.on(warningAt + LIGHT_WARNING_TICKS, c -> {
				if (!level.hasChunkAt(BlockPos.containing(offset))) return;
				Vec3 foot = ground(level, offset);
				Bursts.shaft(level, foot, 0.28, 10.0, 0xFFFBE7, 8);
				FlightCast.burst(level, LIGHT, foot.add(0, 0.2, 0), DOWN);
				// Each small strike deals about 18.7% of damage, which is about 4.85 with Light of
				// Miquella's 26 base.
				Bursts.hit(level, caster, foot.add(0, 0.6, 0), LIGHT_HIT_RADIUS, damage * 0.18666667f);
			});
		}
		sequence.play();
	}

	/** Heals the caster and living allies within 6 blocks that the caster can see. */
	static void heal(ServerLevel level, ServerPlayer caster, float amount) {
		Vec3 site = ground(level, caster.position());
		Bursts.orderSigil(level, site, 1.5, 0xFFCF60, 0.018f, 24);
		Bursts.shaft(level, site, 0.45, 2.8, 0xFFFBE7, 16);
		FlightCast.burst(level, LIGHT, site.add(0, 0.25, 0), DOWN);
		caster.heal(amount);
		// The box is inflated 6 blocks each way, so its corners reach past 6 blocks; the
		// squared-distance check against 36 trims it to a sphere. The filter excludes the caster,
		// who was already healed above.
		for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(caster.position(), caster.position()).inflate(6), e -> e != caster && e.isAlive()
						&& e.isAlliedTo(caster))) {
			if (ally.distanceToSqr(caster) <= 36 && caster.hasLineOfSight(ally)) {
				ally.heal(amount);
			}
		}
		Sfx.moment(level, site, Sfx.Family.HOLY, Sfx.Moment.CALL, 0.8f);
	}

	/**
	 * Keeps x and z and replaces y with the ground height that Bursts finds near the point.
	 */
	private static Vec3 ground(ServerLevel level, Vec3 at) {
		return new Vec3(at.x, Bursts.groundNear(level, at), at.z);
	}
}
