/*
 * Defines the holy school's castable spells as small subclasses of the shared spell base types.
 * Each subclass reports a display name, a base mana cost and a base damage, and implements its
 * cast. Simple projectiles fire a named page row through PageCast. The heavier spells either build
 * their effects inline from the package-visible FlightSpec constants or hand off to HolyRites. Any
 * cast stage above 1 is treated as the charged form, which selects a charged spec, multiplies
 * damage by 1.3 or widens the effect.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.spell.BuffSpell;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpewSpell;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;
import com.bk.spellcraft.vfx.flight.School;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

public final class HolyFlightSpells {
	private HolyFlightSpells() {
	}

	/**
	 * UP.scale(-1) below gives the downward direction that the landing effects are aimed along.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * These specs are package-visible so other classes in this package can share them; BREATH
	 * comes from the fire factory rather than School.HOLY.
	 */
	static final FlightSpec BOLT =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.SMALL, 0.55f, 0.15f, 10, 1.0f, 8, 4);
	static final FlightSpec BREATH = FlightSpec.fire(FlightSpec.Tier.LARGE, 1.4f, 0.2f, 0, 0, 16, 4);
	static final FlightSpec REPULSE =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.MID, 1.05f, 0.2f, 0, 0, 16, 4);
	static final FlightSpec REPULSE_CHARGED =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.LARGE, 1.3f, 0.24f, 0, 0, 20, 5);
	static final FlightSpec GOLDEN_ARC =
			FlightSpec.arc(School.HOLY, FlightSpec.Tier.MID, 0.9f, 1.6f, 0.14f, 10, 1.0f, 10, 5, 0);
	static final FlightSpec MIQUELLA =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.HUGE, 1.9f, 0.4f, 24, 4.0f, 26, 9);
	static final FlightSpec WRATH =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.HUGE, 1.6f, 0.2f, 0, 0, 22, 8);
	static final FlightSpec WRATH_SURGE =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.SMALL, 0.5f, 0.12f, 8, 1.0f, 6, 3);
	static final FlightSpec RING =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.LARGE, 1.0f, 0.2f, 0, 0, 12, 6);
	static final FlightSpec HEAL =
			FlightSpec.of(School.HOLY, FlightSpec.Tier.MID, 0.9f, 0.2f, 0, 0, 10, 4);

	/**
	 * Shared base for page-driven projectiles. Subclasses only pass constants, and every cast
	 * fires the same way with no locked target.
	 */
	abstract static class Thrown extends ThrownSpell {
		final String name, page;
		final float mana, dmg;
		final double range, blast;

		/**
		 * The argument order is id, display name, page row key, mana, damage, range, blast.
		 * OrdersBolt, for example, passes range 24 and blast 1.4.
		 */
		Thrown(String id, String name, String page, float mana, float dmg, double range, double blast) {
			super(id);
			this.name = name;
			this.page = page;
			this.mana = mana;
			this.dmg = dmg;
			this.range = range;
			this.blast = blast;
		}

		@Override
		public String displayName() {
			return name;
		}

		@Override
		public float baseManaCost() {
			return mana;
		}

		@Override
		public float baseDamage() {
			return dmg;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// Passes damage() rather than the raw dmg field, so whatever the base class derives
			// from baseDamage() is what the page row receives; the trailing null means no target
			// entity is supplied.
			PageCast.cast(level, caster, PageSpells.row(page), stage, damage(), blast, range, null);
		}
	}

	public static final class OrdersBolt extends Thrown {
		public OrdersBolt() {
			super("orders_bolt", "Holy Bolt", "ordersblade", 6, 6, 24, 1.4);
		}
	}

	public static final class EldenStars extends Thrown {
		public EldenStars() {
			super("elden_stars", "Golden Stars", "eldenstars", 34, 26, 32, 3.8);
		}
	}

	public static final class CrucibleBreath extends StreamSpell {
		public CrucibleBreath() {
			super("crucible_breath");
		}

		@Override
		public String displayName() {
			return "Crucible Breath";
		}

		@Override
		public float baseManaCost() {
			return 15;
		}

		@Override
		public float pulseCost() {
			return 4.5f;
		}

		@Override
		public int pulseTicks() {
			return 4;
		}

		@Override
		public double range() {
			return 7.5;
		}

		@Override
		public float baseDamage() {
			return 4.5f;
		}

		@Override
		public double beamRadius() {
			return 1.5;
		}

		@Override
		public void streamStart(ServerLevel level, ServerPlayer caster) {
			// The jet starts 0.5 along the caster's hand and ends range() (7.5 blocks) along the
			// aim direction; the 30 degree argument is converted to radians for the packet.
			Vec3 from = FlightCast.hand(caster, 0.5);
			Vec3 to = from.add(FlightCast.aim(caster).scale(range()));
			FlightPacket.jet(level, caster.getId(), BREATH, from, to, 1200,
					(float) Math.toRadians(30), 0.75f, 12, 0.7f, 1201);
			FlightCast.sounds(level, BREATH, from, false);
		}

		@Override
		public void streamTick(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit,
				Vec3 dir, int tick) {
			// Each tick re-anchors the jet at the current hand position and points it at this
			// tick's hit point, so the visual follows the caster's movement and aim.
			FlightPacket.jetAim(level, caster.getId(), FlightCast.hand(caster, 0.5), hit);
		}

		@Override
		public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit,
				Vec3 dir, List<LivingEntity> targets) {
			// Every target in the list takes damage() once per pulse; an empty list does nothing.
			for (LivingEntity t : targets)
				Bursts.hurtOne(caster, t, damage());
		}

		@Override
		public void streamEnd(ServerLevel level, ServerPlayer caster) {
			// Closes the jet identified by the caster's entity id.
			FlightPacket.jetEnd(level, caster.getId(), caster.position());
		}
	}

	public static final class Rejection extends SpewSpell {
		public Rejection() {
			super("rejection");
		}

		@Override
		public String displayName() {
			return "Rejection";
		}

		@Override
		public float baseManaCost() {
			return 9;
		}

		@Override
		public float baseDamage() {
			return 0;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// A stage above 1 selects the charged shove, which is wider and stronger.
			HolyRites.rejection(level, caster, stage > 1);
		}
	}

	public static final class GoldenArcs extends ThrownSpell {
		public GoldenArcs() {
			super("golden_arcs");
		}

		@Override
		public String displayName() {
			return "Golden Arcs";
		}

		@Override
		public float baseManaCost() {
			return 16;
		}

		@Override
		public float baseDamage() {
			return 7;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			PageCast.cast(level, caster, PageSpells.row("holyarc"), stage, damage(), 1.6, 26, null);
		}
	}

	public static final class LightOfMiquella extends GroundStrikeSpell {
		public LightOfMiquella() {
			super("light_of_miquella");
		}

		@Override
		public String displayName() {
			return "Light of Miquella";
		}

		@Override
		public float baseManaCost() {
			return 40;
		}

		@Override
		public float baseDamage() {
			return 26;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// Prefers a foe within 32 blocks. The null check runs before hasLineOfSight so that
			// call is never made on a missing foe, and a hidden or absent foe falls back to the
			// aim point up to 24 blocks out.
			LivingEntity foe = FlightCast.foe(level, caster, patch, 32);
			Vec3 target = foe != null && caster.hasLineOfSight(foe)
					? foe.position()
					: PageCast.aimPoint(level, caster, 24);
			HolyRites.miquella(level, caster, target, damage());
		}
	}

	public static final class WrathOfGold extends GroundStrikeSpell {
		public WrathOfGold() {
			super("wrath_of_gold");
		}

		@Override
		public String displayName() {
			return "Golden Wrath";
		}

		@Override
		public float baseManaCost() {
			return 26;
		}

		@Override
		public float baseDamage() {
			return 14;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// The charged spec is chosen once and reused, so the landing size and the reach below
			// stay in step.
			FlightSpec sp = WRATH.charged(stage > 1);
			float s = sp.L();
			Vec3 foot = caster.position();
			// Snaps the caster's feet to nearby ground, so the landing, hit and knockout centre on
			// the surface even when the caster is airborne.
			Vec3 g = new Vec3(foot.x, Bursts.groundNear(level, foot), foot.z);
			FlightPacket.landing(level, sp, g.add(0, 0.4, 0), UP.scale(-1), false);
			// The reach is 2.6 times the spec's L(), so the charged spec also widens the hit and
			// the knockout.
			double reach = 2.6 * s;
			// With the 14 base passed through unchanged by damage(), a charged cast deals 18.2 and
			// an uncharged one deals 14.
			float dmg = damage() * (stage > 1 ? 1.3f : 1f);
			Bursts.hit(level, caster, g.add(0, 0.5, 0), reach, dmg);
			Bursts.knockOut(level, caster, g, reach, 1.4, 0.6);
			// The ring's count argument rises from 8 to 12 when charged, and its damage is 40% of
			// dmg, which is 7.28 or 5.6 from the base figures above.
			FlightCast.ring(level, caster, WRATH_SURGE, stage > 1 ? 12 : 8, 0.9f, 8, dmg * 0.4f,
					1.4);
			Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.SLAM, 1f);
		}
	}

	public static final class RadagonsRingsOfLight extends GroundStrikeSpell {
		public RadagonsRingsOfLight() {
			super("radagons_rings_of_light");
		}

		@Override
		public String displayName() {
			return "Rings of Light";
		}

		@Override
		public float baseManaCost() {
			return 22;
		}

		@Override
		public float baseDamage() {
			return 6;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// As in Golden Wrath, a stage above 1 picks the charged spec and a 1.3x damage factor.
			FlightSpec sp = RING.charged(stage > 1);
			float s = sp.L();
			float dmg = damage() * (stage > 1 ? 1.3f : 1f);
			Vec3 foot = caster.position();
			Vec3 g = new Vec3(foot.x, Bursts.groundNear(level, foot), foot.z);
			// Each call of the lambda receives an index k. The ring length scales by 1+0.6k, one
			// count argument grows by 4 per step from 10, the hit radius is (1.2+0.9k)*s and the
			// pitch is 0.7+0.15k. For k=2 that gives 2.2x length, a radius of 3.0*s and a pitch of
			// 1.0.
			Spectacle.at(level, caster, g, dmg).repeat(0, 3, 4, (c, k) -> {
				// A new spec is built per step because its length and count depend on k; it keeps
				// the charged spec's rw().
				FlightSpec ring = FlightSpec.of(School.HOLY, FlightSpec.Tier.LARGE,
						sp.rawL() * (1f + 0.6f * k), sp.rw(), 0, 0, 10 + 4 * k, 6);
				FlightPacket.landing(level, ring, g.add(0, 0.3, 0), UP.scale(-1), false);
				Bursts.hit(level, caster, g.add(0, 0.4, 0), (1.2 + k * 0.9) * s, dmg);
				Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.LAND, 0.7f + k * 0.15f);
			}).play();
			// Plays once per cast, outside the repeated lambda.
			Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.CALL, 0.8f);
		}
	}

	public static final class Heal extends BuffSpell {
		public Heal() {
			super("heal");
		}

		@Override
		public String displayName() {
			return "Heal";
		}

		@Override
		public float baseManaCost() {
			return 14;
		}

		@Override
		public float baseDamage() {
			return 0;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// A charged cast restores 6 health, otherwise 4, to the caster and each qualifying
			// ally.
			HolyRites.heal(level, caster, stage > 1 ? 6f : 4f);
		}
	}

	public static final class RiteOfSpears extends GroundStrikeSpell {
		public RiteOfSpears() {
			super("rite_of_spears");
		}

		@Override
		public String displayName() {
			return "Spears of Light";
		}

		@Override
		public float baseManaCost() {
			return 34;
		}

		@Override
		public float baseDamage() {
			return 11;
		}

		@Override
		public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand,
				int stage) {
			// Unlike Thrown, this passes a foe found within 24 blocks as the target. The foe may
			// be null when none is found.
			PageCast.cast(level, caster, PageSpells.row("spears"), stage, damage(), 1.8, 24,
					FlightCast.foe(level, caster, patch, 24));
		}
	}
}
