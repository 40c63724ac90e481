/*
 * Defines the Blood tree's spells as nested spell classes, each giving a display name, base mana
 * cost, base damage and a cast method. A cast either hands a named PageSpells row to
 * PageCast.cast, or builds its motion from FlightCast helpers and FlightSpells specs. A charge
 * above 1 selects the charged spec and larger numbers. Several spells heal the caster through the
 * shared drink helper, which counts foes near a point and caps each heal at 4 health. Nothing is
 * stored between casts; each cast reads the caster's aim and position when it runs.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.spell.BuffSpell;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.SpewSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** The Blood tree's flight passes. */
public final class BloodFlightSpells {

	/**
	 * Private so the holder is not instantiated; it only groups the static helper and the nested
	 * spells.
	 */
	private BloodFlightSpells() {
	}

	/** Heals the caster for each foe about a point, at most 4 health. */
	static void drink(ServerLevel level, ServerPlayer caster, Vec3 at, double radius, float perTarget) {
		// Only the number of targets matters, not who they are. The heal is n * perTarget capped
		// at 4: three foes at 1 each heal 3, and six foes heal 4. With no foes nothing is healed.
		int n = Bursts.targets(level, caster, at, radius).size();
		if (n > 0) caster.heal(Math.min(4f, n * perTarget));
	}

	/** Blood Scythe - a flying crescent that cuts the foes it reaches and heals the caster for part of the damage. */
	public static final class LifehuntScythe extends SpewSpell {
		/**
		 * Share of the summed hit damage returned to the caster as health.
		 */
		private static final float DRAIN = 0.35f;

		public LifehuntScythe() { super("lifehunt_scythe"); }

		@Override
		public String displayName() { return "Blood Scythe"; }

		@Override
		public float baseManaCost() { return 20f; }

		@Override
		public float baseDamage() { return 14f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			Vec3 look = FlightCast.aim(caster);
			Vec3 from = FlightCast.hand(caster, 0.8);
			// The charged spec is used when charge > 1; the same test sets the range below to 8
			// instead of 6.
			FlightSpec spec = FlightSpells.LIFEHUNT.charged(charge > 1);
			float dmg = damage();
			// The callback hurts every target within 2.4 of the point it receives for the full dmg
			// and sums that nominal amount, not what each target actually lost. If damage() is 14,
			// two foes give spent 28 and a heal of 9.8; with no foes there is no heal.
			SurgeEntity scythe = FlightSpells.<SurgeEntity>body(level, caster, spec, from, look, at -> {
				float spent = 0f;
				for (LivingEntity t : Bursts.targets(level, caster, at, 2.4)) {
					Bursts.hurtOne(caster, t, dmg);
					spent += dmg;
				}
				if (spent > 0f) caster.heal(spent * DRAIN);
				FlightCast.sounds(level, spec, at, true);
			}).heading(look, 1.1f).range(charge > 1 ? 8 : 6).hits(caster, dmg).stopOnHit();
			// The scythe is configured by the chain above before it is added, so it enters the
			// world already heading, ranged and set to stop on hit.
			level.addFreshEntity(scythe);
			FlightCast.sound(level, caster, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.7f);
		}
	}

	/** Blood Spray - a close crimson cloud; each foe it reaches heals the caster. */
	public static final class BloodSpray extends SpewSpell {
		public BloodSpray() { super("blood_spray"); }

		@Override
		public String displayName() { return "Blood Spray"; }

		@Override
		public float baseManaCost() { return 8f; }

		@Override
		public float baseDamage() { return 6f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// A charged cast widens the spew from 4.0 to 4.8 and multiplies damage by 1.3.
			FlightCast.handSpew(level, caster, FlightSpells.BLOOD_SPRAY.charged(charge > 1), charge > 1 ? 4.8 : 4.0,
					damage() * (charge > 1 ? 1.3f : 1f), true);
			// The heal is counted on its own, around a point 2.2 ahead of the hand with radius
			// 2.8, giving 1 health per foe there up to the cap of 4.
			drink(level, caster, FlightCast.hand(caster, 2.2), 2.8, 1f);
			FlightCast.sounds(level, FlightSpells.BLOOD_SPRAY, caster.position(), false);
		}
	}

	/** Blood Bolt - a single thrown bolt. */
	public static final class BloodBolt extends ThrownSpell {
		public BloodBolt() { super("blood_bolt"); }

		@Override
		public String displayName() { return "Blood Bolt"; }

		@Override
		public float baseManaCost() { return 7f; }

		@Override
		public float baseDamage() { return 7f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// All behaviour, including charge handling, is left to PageCast with the "bloodbolt"
			// row. The null sits where Swarm of Flies passes a foe from FlightCast.foe, so no
			// target is chosen.
			PageCast.cast(level, caster, PageSpells.row("bloodbolt"), charge, damage(), 1.6, 28, null);
		}
	}

	/** Crimson Fan - a thrown fan of blood. */
	public static final class CrimsonFan extends ThrownSpell {
		public CrimsonFan() { super("crimson_fan"); }

		@Override
		public String displayName() { return "Crimson Fan"; }

		@Override
		public float baseManaCost() { return 18f; }

		@Override
		public float baseDamage() { return 8f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			PageCast.cast(level, caster, PageSpells.row("crimsonfan"), charge, damage(), 2.0, 24, null);
		}
	}

	/** Blood Talons - two shots, one from each side of the hand. */
	public static final class BloodTalons extends ThrownSpell {
		public BloodTalons() { super("blood_talons"); }

		@Override
		public String displayName() { return "Blood Talons"; }

		@Override
		public float baseManaCost() { return 20f; }

		@Override
		public float baseDamage() { return 11f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			Vec3 look = FlightCast.aim(caster);
			// Turns the aim 90 degrees in the horizontal plane and scales it to 0.35. Aiming along
			// +z (0,0,1) gives side (-0.35,0,0), so the two shots start 0.7 apart.
			Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(0.35);
			// Both shots use the same aim and each deals the full damage(), so a foe struck by
			// both takes it twice.
			FlightCast.shot(level, caster, FlightSpells.TALON.charged(charge > 1),
					FlightCast.hand(caster, 0.6).add(side), look, 1.4f, 24, damage(), 2.0);
			FlightCast.shot(level, caster, FlightSpells.TALON.charged(charge > 1),
					FlightCast.hand(caster, 0.6).subtract(side), look, 1.4f, 24, damage(), 2.0);
			FlightCast.sounds(level, FlightSpells.TALON, caster.position(), false);
		}
	}

	/** Swarm of Flies - a spread of biting pests sent at a foe in reach. */
	public static final class FlySwarm extends ThrownSpell {
		public FlySwarm() { super("fly_swarm"); }

		@Override
		public String displayName() { return "Swarm of Flies"; }

		@Override
		public float baseManaCost() { return 26f; }

		@Override
		public float baseDamage() { return 4f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// Looks up a foe within 24 and passes it as the target.
			PageCast.cast(level, caster, PageSpells.row("flyswarm"), charge, damage(), 1.0, 28,
					FlightCast.foe(level, caster, patch, 24));
		}
	}

	/** Blood Tide - a wave that rolls out low along the ground, healing the caster for foes along its path. */
	public static final class BloodTide extends GroundStrikeSpell {
		public BloodTide() { super("blood_tide"); }

		@Override
		public String displayName() { return "Blood Tide"; }

		@Override
		public float baseManaCost() { return 30f; }

		@Override
		public float baseDamage() { return 5f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// len sets the tide's length and also the number of heal checks, len / 8 in integer
			// division: 44 gives 5 and 34 gives 4.
			int len = charge > 1 ? 44 : 34;
			FlightCast.tide(level, caster, FlightSpells.BLOOD_TIDE.charged(charge > 1), len,
					charge > 1 ? 2.6f : 2f, 0.55f, damage());
			Vec3 look = FlightCast.aim(caster);
			// Flattened so the heal points run level with the ground even when the caster looks up
			// or down.
			Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
			Spectacle.at(level, caster, caster.position(), damage()).repeat(4, len / 8, 8, (c, i) -> {
				// caster.position() is read again on each repeat, so the points follow the caster.
				// Repeat i checks 1.2 + 4.4 * i blocks ahead: 1.2, 5.6, 10.0, 14.4 and so on.
				drink(level, caster, caster.position().add(flat.scale(1.2 + 0.55 * i * 8.0)), 2.6, 0.75f);
			}).play();
			FlightCast.sound(level, caster, SoundEvents.SLIME_BLOCK_BREAK, 1.2f, 0.6f);
		}
	}

	/** Crimson Rain - a downpour spot on the foe. */
	public static final class CrimsonRain extends GroundStrikeSpell {
		public CrimsonRain() { super("crimson_rain"); }

		@Override
		public String displayName() { return "Crimson Rain"; }

		@Override
		public float baseManaCost() { return 24f; }

		@Override
		public float baseDamage() { return 4f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			PageCast.cast(level, caster, PageSpells.row("crimsonrain"), charge, damage(), 1.6, 24,
					FlightCast.foe(level, caster, patch, 24));
		}
	}

	/** Blood Burst - a field around the caster that hurts the foes in it and heals the caster for each. */
	public static final class BloodBurst extends BuffSpell {
		public BloodBurst() { super("blood_burst"); }

		@Override
		public String displayName() { return "Blood Burst"; }

		@Override
		public float baseManaCost() { return 20f; }

		@Override
		public float baseDamage() { return 6f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// The field does the damage; the heal below is a separate count of foes in the same
			// 3.2 radius.
			FlightCast.field(level, caster, FlightSpells.BLOOD_BURST.charged(charge > 1), 3, 30,
					3f, 1.2f, 8, 3f, damage(), 3.2, false);
			// Each repeat recounts foes around the caster's current position and heals 1 per foe,
			// up to 4 per repeat.
			Spectacle.at(level, caster, caster.position(), damage())
					.repeat(0, 3, 8, (c, i) -> drink(level, caster, caster.position(), 3.2, 1f)).play();
		}
	}
}
