/*
 * Defines the frost school's spells as nested subclasses of the ground-strike, stream, spew and
 * thrown spell bases. Each one supplies fixed name, mana and damage numbers and a cast routine
 * built from the FlightCast, PageCast, FlightPacket and Spectacle helpers. Most of them also call
 * the shared chill helper, which slows foes without damaging them. A stage above 1 selects the
 * larger or charged values. Frost Breath splits its work across start, per-tick, pulse and end
 * hooks, which all refer to the same jet through the caster's entity id.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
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
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;
import com.bk.spellcraft.vfx.flight.School;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Frost school spells. Stages above 1 use the charged variants.
 */
public final class FrostFlightSpells {

    /**
     * Only a holder for the spell classes and chill, so it is never instantiated.
     */
    private FrostFlightSpells() {}

    /**
     * Applies Slowness to every entity that Bursts.targets returns for this caster, point and
     * radius, and deals no damage; amp is the zero-based amplifier, so 1 is Slowness II, and ticks
     * run at 20 per second, so 60 is three seconds.
     */
    static void chill(ServerLevel level, ServerPlayer caster, Vec3 at, double radius, int ticks, int amp) {
        for (LivingEntity target : Bursts.targets(level, caster, at, radius)) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amp));
        }
    }

    /**
     * Zamor Ice Storm — a vortex storm plus a ring of ice shards, repeatedly chilling
     * foes just ahead of the caster. Higher stages last longer, widen the vortex and add shards.
     */
    public static final class ZamorIceStorm extends GroundStrikeSpell {
        public ZamorIceStorm() { super("zamor_ice_storm"); }
        @Override public String displayName() { return "Zamor Ice Storm"; }
        @Override public float baseManaCost() { return 24F; }
        @Override public float baseDamage() { return 9F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // len sets the storm's duration and also the chill schedule below: a charged cast
            // gives 70 / 5 = 14, a stage-1 cast gives 50 / 5 = 10.
            int len = stage > 1 ? 70 : 50;
            PageSpells.Row row = PageSpells.row("icestorm");
            PageSpells.Sub vx = row.sub("vortex");
            SpellCombatProfiles.Hit primary = SpellCombatProfiles.component(this, "primary", stage);
            SpellCombatProfiles.Hit secondary = SpellCombatProfiles.component(this, "secondary", stage);
            // The vortex radius is scaled by 1.25 when charged and then capped at 5, so with the
            // default radius of 5 charging changes nothing (6.25 becomes 5), while a configured
            // radius of 4 grows to 5.
            Impact.with(caster, SpellCombatProfiles.componentImpact(this, "primary", stage), () ->
                FlightCast.storm(level, caster, row.spec().charged(stage > 1), len,
                    vx.f("height", 4f), Math.min(5f, vx.f("radius", 5f) * (stage > 1 ? 1.25f : 1f)), 0f,
                    vx.i("density", 20), vx.f("turn", 0.5f), primary.damage()));
            // The shard ring runs under the secondary component's impact profile and uses that
            // component's damage; charging raises the shard count from 8 to 12.
            Impact.with(caster, SpellCombatProfiles.componentImpact(this, "secondary", stage), () ->
                FlightCast.ring(level, caster, FlightSpells.ICE_SHARD, stage > 1 ? 12 : 8, 1.1F, 9, secondary.damage(), 1.4));
            Vec3 look = FlightCast.aim(caster);
            // Dropping the vertical part keeps the chill centre level with the caster when they
            // look up or down; looking straight up flattens to a zero vector, which normalize
            // leaves at zero, so the centre falls on the caster.
            Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
            Vec3 centre = caster.position().add(flat.scale(1.5));
            // centre is computed once before the lambda, so every repeated chill hits the same
            // spot 1.5 blocks ahead even if the caster moves or turns afterwards.
            Spectacle.at(level, caster, caster.position(), damage())
                .repeat(0, len / 5, 5, (c, k) -> chill(level, caster, centre, 4.0, 60, 1))
                .play();
        }
    }

    /**
     * Long-Night Blizzard — a page volley at the nearest foe plus a low ice storm,
     * repeatedly chilling foes in an area ahead of the caster. Higher stages last longer.
     */
    public static final class LongNightBlizzard extends GroundStrikeSpell {
        public LongNightBlizzard() { super("long_night_blizzard"); }
        @Override public String displayName() { return "Blizzard"; }
        @Override public float baseManaCost() { return 55F; }
        @Override public float baseDamage() { return 5F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // n drives three numbers: the storm length n * 2 + 20 (108 charged, 84 otherwise) and
            // the chill repeat count n / 5, which by integer division is 8 charged and 6
            // otherwise.
            int n = stage > 1 ? 44 : 32;
            // Unlike the thrown spells below, this volley is given the nearest foe found by
            // FlightCast.foe within 24 blocks instead of null.
            PageCast.cast(level, caster, PageSpells.row("blizzard"), stage, damage(), 1.8, 24, FlightCast.foe(level, caster, patch, 24));
            // The low storm deals only 30% of damage(), so a damage() of 10 gives 3 per storm hit;
            // charging widens it from 5.5 to 6.5.
            FlightCast.storm(level, caster, FlightSpells.ICE_STORM, n * 2 + 20, 2.8F, stage > 1 ? 6.5f : 5.5f, 0f, 18,
                0.4F, damage() * 0.3F);
            Vec3 look = FlightCast.aim(caster);
            Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
            // The chill area sits 8 blocks ahead on the flattened look direction, and here the
            // Spectacle is anchored at that centre rather than at the caster.
            Vec3 centre = caster.position().add(flat.scale(8.0));
            Spectacle.at(level, caster, centre, damage())
                .repeat(10, n / 5, 10, (c, k) -> chill(level, caster, centre, 6.0, 80, 2))
                .play();
        }
    }

    /** Frost Breath — a continuous jet of cold from the hand that damages and slows. */
    public static final class FrostBreath extends StreamSpell {
        /**
         * Shared by every caster's jet, which is sent through FlightPacket.jet when the stream
         * starts.
         */
        static final FlightSpec SPEC = FlightSpec.of(School.FROST, FlightSpec.Tier.LARGE, 1.4F, 0.2F, 0, 0F, 16, 4);
        public FrostBreath() { super("frost_breath"); }
        @Override public String displayName() { return "Frost Breath"; }
        @Override public float baseManaCost() { return 15F; }
        @Override public float pulseCost() { return 4.5F; }
        @Override public int pulseTicks() { return 5; }
        @Override public double range() { return 14.0; }
        @Override public float baseDamage() { return 4.5F; }
        @Override public double beamRadius() { return 1.6; }

        @Override
        public void streamStart(ServerLevel level, ServerPlayer caster) {
            // The jet starts at the hand point 0.5 out and extends the full range() of 14 blocks
            // along the current aim.
            Vec3 from = FlightCast.hand(caster, 0.5);
            Vec3 to = from.add(FlightCast.aim(caster).scale(range()));
            FlightPacket.jet(level, caster.getId(), SPEC, from, to, 1200, 0.15F, 1.05F, 22, 0.7F, 26);
            FlightCast.sound(level, caster, SoundEvents.POWDER_SNOW_BREAK, 1.1F, 0.7F);
        }

        @Override
        public void streamTick(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir, int tick) {
            // Re-aiming every tick from the current hand point to the current hit keeps the jet
            // visual following the caster's movement.
            FlightPacket.jetAim(level, caster.getId(), FlightCast.hand(caster, 0.5), hit);
            // The sound plays only on every sixth tick, with a random pitch between 0.8 and 1.1.
            if (tick % 6 == 0) {
                Sfx.play(level, hit.x, hit.y, hit.z, SoundEvents.SNOW_BREAK, SoundSource.PLAYERS, 0.5F,
                    0.8F + level.random.nextFloat() * 0.3F);
            }
        }

        @Override
        public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir,
                List<LivingEntity> targets) {
            // Each pulse damages and slows every target in the list: Slowness III for three
            // seconds, refreshed by each later pulse that still reaches the target.
            for (LivingEntity target : targets) {
                Bursts.hurtOne(caster, target, damage());
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            }
        }

        @Override
        public void streamEnd(ServerLevel level, ServerPlayer caster) {
            // The caster's id identifies the jet opened in streamStart, so the same id must be
            // used here for that jet to be ended.
            FlightPacket.jetEnd(level, caster.getId(), caster.position());
        }
    }

    /** Frostbite — short freezing cone that also chills. Higher stages use the charged cone. */
    public static final class Frostbite extends SpewSpell {
        public Frostbite() { super("frostbite"); }
        @Override public String displayName() { return "Frostbite"; }
        @Override public float baseManaCost() { return 6F; }
        @Override public float baseDamage() { return 7F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // A charged cast switches to the charged cone, raises the distance argument from 4.5
            // to 5.5 and multiplies damage by 1.35, so a damage() of 10 becomes 13.5.
            FlightCast.handSpew(level, caster, stage > 1 ? FlightSpells.FROSTBITE_CHARGED : FlightSpells.FROSTBITE,
                stage > 1 ? 5.5 : 4.5, damage() * (stage > 1 ? 1.35F : 1F), true);
            // The chill does not depend on stage: Slowness II for four seconds within 3 blocks of
            // a point 2.4 out from the hand.
            chill(level, caster, FlightCast.hand(caster, 2.4), 3.0, 80, 1);
            FlightCast.sound(level, caster, SoundEvents.POWDER_SNOW_BREAK, 1F, 0.9F);
        }
    }

    /** Greater Frostbite — a longer, colder freezing cone. */
    public static final class GreaterFrostbite extends SpewSpell {
        public GreaterFrostbite() { super("greater_frostbite"); }
        @Override public String displayName() { return "Greater Frostbite"; }
        @Override public float baseManaCost() { return 12F; }
        @Override public float baseDamage() { return 13F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // Has no stage-dependent values, so every stage casts the same cone.
            FlightCast.handSpew(level, caster, FlightSpells.GREATER_FROSTBITE, 6.5, damage(), true);
            // Stronger and longer than Frostbite's chill: Slowness III for five seconds within 4
            // blocks of a point 3.2 out.
            chill(level, caster, FlightCast.hand(caster, 3.2), 4.0, 100, 2);
            FlightCast.sound(level, caster, SoundEvents.POWDER_SNOW_BREAK, 1.2F, 0.7F);
        }
    }

    /** Ice Lance — cast from its page row. */
    public static final class IceLance extends ThrownSpell {
        public IceLance() { super("ice_lance"); }
        @Override public String displayName() { return "Ice Lance"; }
        @Override public float baseManaCost() { return 12F; }
        @Override public float baseDamage() { return 9F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // null is passed where Long-Night Blizzard passes a found foe, so the page row is cast
            // with no chosen target.
            PageCast.cast(level, caster, PageSpells.row("icelance"), stage, damage(), 2.0, 36, null);
        }
    }

    /** Frost Arc — cast from its page row. */
    public static final class FrostArc extends ThrownSpell {
        public FrostArc() { super("frost_arc"); }
        @Override public String displayName() { return "Frost Arc"; }
        @Override public float baseManaCost() { return 16F; }
        @Override public float baseDamage() { return 12F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // Same page-row path as Ice Lance, with 3.0 and 26 in place of 2.0 and 36.
            PageCast.cast(level, caster, PageSpells.row("frostarc"), stage, damage(), 3.0, 26, null);
        }
    }

    /** Hail Volley — cast from its page row. */
    public static final class HailVolley extends ThrownSpell {
        public HailVolley() { super("hail_volley"); }
        @Override public String displayName() { return "Hail Volley"; }
        @Override public float baseManaCost() { return 14F; }
        @Override public float baseDamage() { return 5F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // Same page-row path again, with 1.4 and 24.
            PageCast.cast(level, caster, PageSpells.row("hail"), stage, damage(), 1.4, 24, null);
        }
    }

    /** Rime Burst — cold that bursts and chills around the caster. */
    public static final class RimeBurst extends GroundStrikeSpell {
        public RimeBurst() { super("rime_burst"); }
        @Override public String displayName() { return "Rime Burst"; }
        @Override public float baseManaCost() { return 20F; }
        @Override public float baseDamage() { return 8F; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, Spell.CastHand hand, int stage) {
            // The last numeric argument here is 6, far lower than the other page casts in this
            // class.
            PageCast.cast(level, caster, PageSpells.row("rimeburst"), stage, damage(), 1.4, 6, null);
            // The chill is centred on the caster rather than ahead of them and catches foes within
            // 4 blocks with Slowness III for four seconds.
            chill(level, caster, caster.position(), 4.0, 80, 2);
        }
    }
}
