/*
 * Defines the Corruption tree's spells as nested spell classes. Most hand a named PageSpells row
 * to PageCast and may add a callback at the landing point that poisons, withers or knocks foes
 * back, mostly through the shared sicken helper. Putrid Mass and Putrid Vortex leave lasting
 * ground effects, made with Spectacle repeats that hit foes and chill them through
 * FrostFlightSpells.chill using frost-school specs. Rotten Breath is a stream spell that spawns
 * its visuals in streamTick and applies poison in streamPulse. Nothing is stored between casts.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.BuffSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpewSpell;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;
import com.bk.spellcraft.vfx.flight.School;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * The Corruption tree's flight passes. They poison and wither foes.
 */
public final class CorruptionFlightSpells {

	/**
	 * Private so the holder is not instantiated; it only groups the static helper and the nested
	 * spells.
	 */
	private CorruptionFlightSpells() {
	}

	/** Poison and/or wither the foes about a point; a zero duration skips that effect. */
	static void sicken(ServerLevel level, ServerPlayer caster, Vec3 at, double radius, int poisonTicks, int witherTicks) {
		// Each target gets level-I effects, amplifier 0. A duration of zero or less skips that
		// effect, so Poison Sling passes (0, 120) for wither only and Pestilent Bite passes (160,
		// 0) for poison only.
		for (LivingEntity t : Bursts.targets(level, caster, at, radius)) {
			if (poisonTicks > 0) t.addEffect(new MobEffectInstance(MobEffects.POISON, poisonTicks, 0));
			if (witherTicks > 0) t.addEffect(new MobEffectInstance(MobEffects.WITHER, witherTicks, 0));
		}
	}

	/** Black Flame - a flung patch of black fire that withers the foes where it lands. */
	public static final class BlackFlame extends ThrownSpell {
		public BlackFlame() { super("black_flame"); }

		@Override
		public String displayName() { return "Poison Sling"; }

		@Override
		public float baseManaCost() { return 27f; }

		@Override
		public float baseDamage() { return 12f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// The callback runs at the landing point and withers foes within 2.6 for 120 ticks
			// when charged and 80 otherwise, that is 6 or 4 seconds at 20 ticks a second.
			PageCast.cast(level, caster, PageSpells.row("blackflame"), charge, damage(), 2.6, 24, null,
					at -> sicken(level, caster, at, 2.6, 0, charge > 1 ? 120 : 80));
		}
	}

	/** Pestilent Bite - fangs that bite and poison the foes where they land. */
	public static final class Gnaw extends Spell {
		/**
		 * Extends Spell directly rather than a themed base class, so it supplies its own animation
		 * group below.
		 */
		public Gnaw() { super("gnaw"); }

		@Override
		public AnimationGroup group() { return AnimationGroup.STAFF_SWING; }

		@Override
		public String displayName() { return "Pestilent Bite"; }

		@Override
		public float baseManaCost() { return 22f; }

		@Override
		public float baseDamage() { return 9f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// Poisons foes within 2.2 of the landing point for 160 ticks when charged and 100
			// otherwise; no wither.
			PageCast.cast(level, caster, PageSpells.row("gnaw"), charge, damage(), 2.2, 22, null,
					at -> sicken(level, caster, at, 2.2, charge > 1 ? 160 : 100, 0));
		}
	}

	/** Mass of Putrescence - a hurled mound that leaves pulsing rot on the ground, hurting and chilling foes in it. */
	public static final class MassOfPutrescence extends ThrownSpell {
		public MassOfPutrescence() { super("mass_of_putrescence"); }

		@Override
		public String displayName() { return "Putrid Mass"; }

		@Override
		public float baseManaCost() { return 22f; }

		@Override
		public float baseDamage() { return 5f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// Number of rot pulses on the ground: 12 when charged, 8 otherwise.
			final int pulses = charge > 1 ? 12 : 8;
			// Damage comes from the "body" and "aftermath" combat profiles for this charge rather
			// than from damage(). Each part also gets its own Impact, applied around its own call.
			SpellCombatProfiles.Hit body = SpellCombatProfiles.component(this, "body", charge);
			SpellCombatProfiles.Hit floor = SpellCombatProfiles.component(this, "aftermath", charge);
			Impact bodyImpact = SpellCombatProfiles.componentImpact(this, "body", charge);
			Impact floorImpact = SpellCombatProfiles.componentImpact(this, "aftermath", charge);
			Impact.with(caster, bodyImpact, () -> PageCast.castResolved(level, caster,
					PageSpells.row("putrescence"), charge, body.damage(), 3.0, 24, null, at -> {
				// Drops the landing point onto the ground height from Bursts.groundNear, keeping
				// its x and z.
				Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at), at.z);
				Impact.with(caster, floorImpact, () -> Spectacle.at(level, caster, g, floor.damage())
						.repeat(10, pulses, 10, (c, i) -> {
					// Each offset is (nextDouble() - 0.5) * 2, so every pulse's visual lands at
					// random within one block of the centre in x and z, 0.3 above the ground.
					FlightCast.burst(level, FlightSpells.PUTRID_PULSE.withSchool(School.FROST),
							g.add((level.random.nextDouble() - 0.5) * 2, 0.3, (level.random.nextDouble() - 0.5) * 2),
							new Vec3(0, 1, 0));
					// The hit and the chill share one centre, 0.5 above the ground, and one 2.8
					// radius, so the same foes are hurt and chilled.
					Bursts.hit(level, caster, g.add(0, 0.5, 0), 2.8, floor.damage());
					FrostFlightSpells.chill(level, caster, g.add(0, 0.5, 0), 2.8, 60, 0);
					FlightCast.sounds(level, FlightSpells.PUTRID_PULSE.withSchool(School.FROST), g, true);
				}).play());
			}));
		}
	}

	/** Putrid Vortex - the ground rotting around you while you cast. */
	public static final class VortexOfPutrescence extends BuffSpell {
		public VortexOfPutrescence() { super("vortex_of_putrescence"); }

		@Override
		public String displayName() { return "Putrid Vortex"; }

		@Override
		public float baseManaCost() { return 36f; }

		@Override
		public float baseDamage() { return 6f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// len sets the vortex length and the number of hits, len / 10: 8 when charged and 6
			// otherwise.
			int len = charge > 1 ? 80 : 60;
			Vec3 look = FlightCast.aim(caster);
			FlightCast.vortexFrom(level, caster, FlightSpells.PUTRID_VORTEX.withSchool(School.FROST),
					caster.position(), new Vec3(look.x, 0, look.z).normalize(), len, 3.6f, 1.6f, 0f, 12, 0.45f, 0f);
			// Reuses the Pestilent Bite spec, switched to the frost school, for the ring.
			FlightCast.ring(level, caster, FlightSpells.GNAW.withSchool(School.FROST), 10, 0.9f, 7, damage(), 1.4);
			// The caster's position is taken once, so every hit stays where the cast began even if
			// the caster moves.
			Vec3 foot = caster.position();
			Spectacle.at(level, caster, foot, damage()).repeat(0, len / 10, 10, (c, i) -> {
				Vec3 g = foot.add(0, 0.5, 0);
				// Each repeat hits foes within 3.2 for damage() and chills them for 60 ticks.
				Bursts.hit(level, caster, g, 3.2, damage());
				FrostFlightSpells.chill(level, caster, g, 3.2, 60, 0);
			}).play();
		}
	}

	/** Poison Mist - a close rotting cloud that poisons whatever breathes it. */
	public static final class PoisonMist extends SpewSpell {
		public PoisonMist() { super("poison_mist"); }

		@Override
		public String displayName() { return "Poison Mist"; }

		@Override
		public float baseManaCost() { return 8f; }

		@Override
		public float baseDamage() { return 3f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			FlightCast.handSpew(level, caster, FlightSpells.POISON_MIST.charged(charge > 1),
					charge > 1 ? 3.2 : 2.6, damage());
			// Poison is checked around a point 1.8 ahead of the hand with a fixed radius of 2.6,
			// even when a charged spew reaches 3.2. It lasts 140 ticks when charged and 100
			// otherwise.
			for (LivingEntity t : Bursts.targets(level, caster, FlightCast.hand(caster, 1.8), 2.6)) {
				t.addEffect(new MobEffectInstance(MobEffects.POISON, charge > 1 ? 140 : 100, 0));
			}
			FlightCast.sounds(level, FlightSpells.POISON_MIST, caster.position(), false);
		}
	}

	/** Rot Bolt - a single thrown bolt of rot. */
	public static final class RotBolt extends ThrownSpell {
		public RotBolt() { super("rot_bolt"); }

		@Override
		public String displayName() { return "Rot Bolt"; }

		@Override
		public float baseManaCost() { return 7f; }

		@Override
		public float baseDamage() { return 6f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			PageCast.cast(level, caster, PageSpells.row("rotbolt"), charge, damage(), 1.4, 28, null);
		}
	}

	/** Scarlet Bloom - a bursting flower that knocks the foes around it away. */
	public static final class ScarletBloom extends ThrownSpell {
		public ScarletBloom() { super("scarlet_bloom"); }

		@Override
		public String displayName() { return "Scarlet Bloom"; }

		@Override
		public float baseManaCost() { return 40f; }

		@Override
		public float baseDamage() { return 18f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// On landing, foes within 4.6 are knocked away by Bursts.knockOut, the same 4.6 the
			// cast passes to PageCast.
			PageCast.cast(level, caster, PageSpells.row("scarlet"), charge, damage(), 4.6, 24, null,
					at -> Bursts.knockOut(level, caster, at, 4.6, 0.6, 0.3));
		}
	}

	/** Pest Threads - strands sent at a foe in reach. */
	public static final class PestThreads extends ThrownSpell {
		public PestThreads() { super("pest_threads"); }

		@Override
		public String displayName() { return "Pest Threads"; }

		@Override
		public float baseManaCost() { return 16f; }

		@Override
		public float baseDamage() { return 4f; }

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int charge) {
			// Targets a foe found within 26, the same reach passed to PageCast.
			PageCast.cast(level, caster, PageSpells.row("pest"), charge, damage(), 0, 26,
					FlightCast.foe(level, caster, patch, 26));
		}
	}

	/** Rotten Breath - a close plague breath that poisons the foes it reaches. */
	public static final class RotBreath extends StreamSpell {
		public RotBreath() { super("rot_breath"); }

		@Override
		public String displayName() { return "Rotten Breath"; }

		@Override
		public float baseManaCost() { return 14f; }

		@Override
		public float baseDamage() { return 3f; }

		@Override
		public void streamTick(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir, int n) {
			// Runs only on even ticks and passes n / 2 as the index: ticks 0, 2 and 4 give 0, 1
			// and 2, while odd ticks spawn nothing.
			if (n % 2 == 0)
				PageCast.one(level, caster, PageSpells.row("rotbreath"), 1, n / 2, damage(), 1.6, range(), null);
			// Plays the sound on ticks 0, 8, 16 and so on.
			if (n % 8 == 0) FlightCast.sounds(level, FlightSpells.ROT_BREATH, caster.position(), false);
		}

		@Override
		public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir,
				List<LivingEntity> targets) {
			// Only adds poison for 80 ticks (4 seconds) to each foe in the pulse; no damage is
			// applied here.
			for (LivingEntity t : targets) t.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
		}
	}
}
