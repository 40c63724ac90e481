/*
 * Defines the fire and faith spell roster as nested spell classes. Each class fixes a display
 * name, mana cost and base damage, then hands its cast to shared helpers. Many casts pick a page
 * row from PageSpells by key and pass it to PageCast with a blast radius, a reach and an optional
 * foe target. The Ball subclasses share one entity cast path, used by players and NPCs alike, that
 * adds a knockback burst at the impact point. Sunfire and the Jet family are streams: start, tick,
 * pulse and end hooks drive a jet visual or repeated shots, and pulses apply burning. Several
 * casts grow larger or stronger when stage exceeds 1.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpewSpell;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.Art;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.WaveVariant;
import com.bk.spellcraft.vfx.flight.EldenSpellProfiles;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** The fire/faith roster as flat, declarative spell classes. */
public final class FireFlightSpells {
    /**
     * Private so the holder is never instantiated; only its nested spell classes are used.
     */
    private FireFlightSpells() {}

    /** A page-driven fire projectile; player casts go through the entity cast. */
    abstract static class Ball extends ThrownSpell {
        /**
         * Values fixed by each subclass constructor: page is the PageSpells row key, blast is the
         * radius handed to PageCast, and knock is the knockback strength, where a value of zero or
         * less turns the knockback burst off.
         */
        final String name; final String page; final float mana; final float dmg;
        final double blast; final double knock;
        Ball(String id, String name, String page, float mana, float dmg, double blast,
                double knock) {
            super(id); this.name = name; this.page = page; this.mana = mana;
            this.dmg = dmg; this.blast = blast; this.knock = knock;
        }
        @Override public String displayName() { return name; }
        @Override public float baseManaCost() { return mana; }
        @Override public float baseDamage() { return dmg; }
        /** Players cast through the same path as NPCs. */
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Routing players into castEntity means player and NPC casts share one implementation,
            // knockback included, so changes belong in castEntity only.
            castEntity(level, caster, patch, hand, stage);
        }
        /** NPCs can cast these too. */
        @Override public boolean supportsNpc() { return true; }
        /**
         * The reach given to NPCs repeats the literal in castEntity: 16 for the "sling" page and
         * 24 for every other page. Change both together or NPC and player reach will differ.
         */
        @Override public com.bk.spellcraft.spell.Spell.NpcFlight npcFlight() {
            return new com.bk.spellcraft.spell.Spell.NpcFlight(page, blast,
                    page.equals("sling") ? 16.0 : 24.0);
        }
        @Override public void castEntity(ServerLevel level, LivingEntity caster,
                LivingEntityPatch<?> patch, com.bk.spellcraft.spell.Spell.CastHand hand, int stage) {
            // Example: FlameSling uses page "sling" and gets 16.0, while Fireball uses "fireball"
            // and gets 24.0.
            double reach = page.equals("sling") ? 16.0 : 24.0;
            // The row is looked up by page key. The null argument means no foe target. The lambda
            // receives a position at and uses it as the centre of the knockback burst.
            PageCast.cast(level, caster, PageSpells.row(page), stage, damage(),
                    blast, reach, null, at -> {
                        // Every Ball subclass here passes a positive knock (0.2 to 0.9), so this
                        // guard only skips the burst for a subclass built with zero or negative
                        // knock.
                        if (knock > 0) {
                            // The knockback radius comes from the same page row, from whether
                            // stage exceeds 1, and from blast. So a stage-2 cast can push over a
                            // different radius than a stage-1 cast.
                            Bursts.knockOut(level, caster, at,
                                    EldenSpellProfiles.impactRadius(PageSpells.row(page),
                                            stage > 1, blast), knock, 0.3);
                        }
                    });
        }
    }

    /** Fireball. */
    public static final class Fireball extends Ball {
        /**
         * Mana 18, damage 13, blast 3.6, knock 0.5. The reach is 24 because the page is not
         * "sling".
         */
        public Fireball() { super("fireball", "Fireball", "fireball", 18f, 13f, 3.6, 0.5); }
    }

    /** Great Fireball — the heavier bolt. */
    public static final class GreatFireball extends Ball {
        /**
         * Costs more than Fireball (30 against 18 mana) for 22 damage and a wider 4.6 blast, with
         * the same 0.5 knock.
         */
        public GreatFireball() { super("great_fireball", "Great Fireball", "greatfire", 30f, 22f, 4.6, 0.5); }
    }

    /** Fire Bolt. */
    public static final class FireBolt extends ThrownSpell {
        /**
         * Unlike Ball it overrides only cast, so it has no knockback callback and no npcFlight
         * values from this class.
         */
        public FireBolt() { super("fire_bolt"); }
        @Override public String displayName() { return "Fire Bolt"; }
        @Override public float baseManaCost() { return 6f; }
        @Override public float baseDamage() { return 6f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Blast 1.6, reach 26, and no foe target.
            PageCast.cast(level, caster, PageSpells.row("firebolt"), stage, damage(),
                    1.6, 26.0, null);
        }
    }

    /** Flame of the Fell God. */
    public static final class FlameOfTheFellGod extends Ball {
        /**
         * Has the strongest knock of the balls at 0.9, with a 5.2 blast on the "fellgod" page.
         */
        public FlameOfTheFellGod() { super("flame_of_the_fell_god", "Flame of the Fell God", "fellgod", 38f, 17f, 5.2, 0.9); }
    }

    /** Flame Ritual — casts the ritual page at 30% damage. */
    public static final class FlameRitual extends GroundStrikeSpell {
        public FlameRitual() { super("flame_ritual"); }
        @Override public String displayName() { return "Flame Ritual"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 8f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Scales damage to 30% before the call: a base of 8 becomes 2.4. The reach is 0.0,
            // like the other ground pages here.
            PageCast.cast(level, caster, PageSpells.row("ritual"), stage, damage() * 0.3f, 1.8, 0.0, null);
        }
    }

    /** Ring of Fire — a ring of flame around the caster, then eruptions around it. */
    public static final class RedPrinceTrial extends GroundStrikeSpell {
        public RedPrinceTrial() { super("red_prince_trial"); }
        @Override public String displayName() { return "Ring of Fire"; }
        @Override public float baseManaCost() { return 46f; }
        @Override public float baseDamage() { return 8f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // The ring comes first, then the eruptions, then the sound, all in the same cast.
            // Stage above 1 raises the ring's first integer argument from 14 to 18; the other
            // arguments stay fixed.
            FlightCast.ring(level, caster, FlightSpells.TRIAL_FLAME, stage > 1 ? 18 : 14,
                    0.9f, 7.0, damage(), 1.5);
            // Stage above 1 raises the eruption's first integer argument from 12 to 18. The
            // eruptions deal the same damage() as the ring.
            FlightCast.eruptAround(level, caster, stage > 1 ? 18 : 12, 40, 4.5, 6.0, 3.5f,
                    damage(), 1.8);
            FlightCast.sound(level, caster, SoundEvents.BLAZE_SHOOT, 1.4f, 0.4f);
        }
    }

    /** Flame Barrage — a stream firing a page shot every other tick; pulses ignite targets. */
    public static final class Sunfire extends StreamSpell {
        public Sunfire() { super("sunfire"); }
        @Override public String displayName() { return "Flame Barrage"; }
        @Override public float baseManaCost() { return 20f; }
        @Override public float pulseCost() { return 6f; }
        @Override public int pulseTicks() { return 5; }
        @Override public double range() { return 22; }
        @Override public float baseDamage() { return 5f; }
        @Override public double beamRadius() { return 1.0; }
        @Override public void streamTick(ServerLevel level, ServerPlayer caster,
                Vec3 from, Vec3 hit, Vec3 dir, int tick) {
            // Fires a page shot on even ticks only, always at stage 1. tick / 2 gives a running
            // shot index: tick 6 gives shot 3, and tick 7 fires nothing.
            if (tick % 2 == 0) PageCast.one(level, caster, PageSpells.row("sunfire"), 1,
                    tick / 2, damage(), 1.2, range(), null);
            // The sound plays on ticks 0, 8, 16 and so on, a quarter as often as the shots.
            if (tick % 8 == 0) FlightCast.sound(level, caster, SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
        }
        @Override public void streamPulse(ServerLevel level, ServerPlayer caster,
                Vec3 from, Vec3 hit, Vec3 dir, java.util.List<LivingEntity> targets) {
            // Pulses only ignite, for 4 seconds. Damage reaches targets through the page shots
            // fired in streamTick.
            for (LivingEntity t : targets) t.igniteForSeconds(4);
        }
    }

    /** Sunfire Burst. */
    public static final class SunfireBurst extends ThrownSpell {
        public SunfireBurst() { super("sunfire_burst"); }
        @Override public String displayName() { return "Sunfire Burst"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 5f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Same reach as Fire Bolt (26) but a narrower 1.2 blast on the "sunburst" page.
            PageCast.cast(level, caster, PageSpells.row("sunburst"), stage, damage(),
                    1.2, 26.0, null);
        }
    }

    /** Flame Sling — shorter reach than the other balls. */
    public static final class FlameSling extends Ball {
        /**
         * The "sling" page gives it 16 reach in both castEntity and npcFlight, while every other
         * ball gets 24.
         */
        public FlameSling() { super("flame_sling", "Flame Sling", "sling", 8f, 7f, 2.0, 0.2); }
    }

    /** Giantsflame Take Thee. */
    public static final class Giantsflame extends Ball {
        /**
         * The highest damage (28) and mana (40) among the balls.
         */
        public Giantsflame() { super("giantsflame_take_thee", "Giantsflame Take Thee", "giants", 40f, 28f, 5.0, 0.8); }
    }

    /** Flame Fan. */
    public static final class FlameFan extends ThrownSpell {
        public FlameFan() { super("flame_fan"); }
        @Override public String displayName() { return "Flame Fan"; }
        @Override public float baseManaCost() { return 14f; }
        @Override public float baseDamage() { return 5f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Blast 1.8, reach 24, and no foe target.
            PageCast.cast(level, caster, PageSpells.row("fan"), stage, damage(), 1.8, 24.0, null);
        }
    }

    /** Flame, Fall Upon Them — cast at a foe. */
    public static final class FlameFall extends ThrownSpell {
        public FlameFall() { super("flame_fall_upon_them"); }
        @Override public String displayName() { return "Flame, Fall Upon Them"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 4f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // The target comes from FlightCast.foe, searched with the same 24 that is passed as
            // reach.
            PageCast.cast(level, caster, PageSpells.row("flamefall"), stage, damage(),
                    1.8, 24.0, FlightCast.foe(level, caster, patch, 24.0));
        }
    }

    /** Fire Meteor — one heavy drop on a foe. */
    public static final class FireMeteor extends GroundStrikeSpell {
        public FireMeteor() { super("fire_meteor"); }
        @Override public String displayName() { return "Fire Meteor"; }
        @Override public float baseManaCost() { return 36f; }
        @Override public float baseDamage() { return 26f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Uses the largest blast of the page casts here (5.0), aimed at a foe found within 24.
            PageCast.cast(level, caster, PageSpells.row("meteor"), stage, damage(),
                    5.0, 24.0, FlightCast.foe(level, caster, patch, 24.0));
        }
    }

    /** Streaming jet family: Fire Surge < Dragonfire < Dracarys. Burn rises with the tier. */
    abstract static class Jet extends StreamSpell {
        /**
         * Tier values shared by the stream hooks: cone, speed, density and size shape the jet
         * packet, size also scales the fire spec, and burn is the ignite duration in seconds.
         */
        final String name; final float mana; final float pulse;
        final float dmg; final float cone; final float speed;
        final float size; final int density; final int burn;
        /**
         * Parameters take density before size, unlike the field order. In FireSurge's call, 10 is
         * density and 0.42 is size.
         */
        Jet(String id, String name, float mana, float pulse, float dmg, float cone,
                float speed, int density, float size, int burn) {
            super(id); this.name = name; this.mana = mana; this.pulse = pulse;
            this.dmg = dmg; this.cone = cone; this.speed = speed;
            this.density = density; this.size = size; this.burn = burn;
        }
        @Override public String displayName() { return name; }
        @Override public float baseManaCost() { return mana; }
        @Override public float pulseCost() { return pulse; }
        /**
         * Every tier shares the pulse interval of 5, range 14 and beam radius 1.6. Tiers differ
         * only through the constructor values.
         */
        @Override public int pulseTicks() { return 5; }
        @Override public double range() { return 14; }
        @Override public float baseDamage() { return dmg; }
        @Override public double beamRadius() { return 1.6; }
        /**
         * Built fresh on each call from size: the fire spec's size argument is size * 2, giving
         * 0.84 for Fire Surge, 1.43 for Dragonfire and 2.03 for Dracarys.
         */
        private FlightSpec spec() {
            return FlightSpec.fire(FlightSpec.Tier.LARGE, size * 2f, 0.2f, 0, 0f, 16, 4);
        }
        @Override public void streamStart(ServerLevel level, ServerPlayer caster) {
            // The jet starts at the hand offset by 0.5 and aims at the point range() (14) along
            // the caster's aim direction.
            Vec3 origin = FlightCast.hand(caster, 0.5);
            Vec3 aim = origin.add(FlightCast.aim(caster).scale(range()));
            // The jet is keyed by the caster's entity id. jetAim and jetEnd send the same id to
            // address this jet.
            FlightPacket.jet(level, caster.getId(), spec(), origin, aim,
                    1200, cone, speed, density, size, 26);
            // The start sound plays at the jet origin, using the same spec as the visual.
            FlightCast.sounds(level, spec(), origin, false);
        }
        @Override public void streamTick(ServerLevel level, ServerPlayer caster,
                Vec3 from, Vec3 hit, Vec3 dir, int tick) {
            // Each tick resends the aim from the current hand position to the hit point, so the
            // jet follows the caster as they move and turn.
            FlightPacket.jetAim(level, caster.getId(),
                    FlightCast.hand(caster, 0.5), hit);
        }
        @Override public void streamPulse(ServerLevel level, ServerPlayer caster,
                Vec3 from, Vec3 hit, Vec3 dir, java.util.List<LivingEntity> targets) {
            // Every target in the pulse takes damage() and is then ignited for the tier's burn
            // seconds: 3, 4 or 5.
            for (LivingEntity t : targets) {
                Bursts.hurtOne(caster, t, damage());
                t.igniteForSeconds(burn);
            }
        }
        @Override public void streamEnd(ServerLevel level, ServerPlayer caster) {
            // Closes the jet for this caster id, passing the caster's current position.
            FlightPacket.jetEnd(level, caster.getId(), caster.position());
        }
    }

    public static final class FireSurge extends Jet {
        /**
         * The smallest tier: cone 0.10, speed 0.95, density 10, size 0.42, burn 3.
         */
        public FireSurge() { super("fire_surge", "Fire Surge", 10f, 3f, 3.5f, 0.10f, 0.95f, 10, 0.42f, 3); }
    }

    public static final class Dragonfire extends Jet {
        /**
         * The middle tier: 14 mana, 4 per pulse, 4.5 damage, density 16, size 0.715, burn 4.
         */
        public Dragonfire() { super("dragonfire", "Dragonfire", 14f, 4f, 4.5f, 0.11f, 1.00f, 16, 0.715f, 4); }
    }

    public static final class Dracarys extends Jet {
        /**
         * Registered as "dracarys" but shown as "Dragon's Breath". The top tier: the widest cone
         * (0.15), density 22, size 1.015 and burn 5.
         */
        public Dracarys() { super("dracarys", "Dragon's Breath", 15f, 4.5f, 5.5f, 0.15f, 1.05f, 22, 1.015f, 5); }
    }

    /** Burn, O Flame! — flame pillars. */
    public static final class BurnOFlame extends GroundStrikeSpell {
        public BurnOFlame() { super("burn_o_flame"); }
        @Override public String displayName() { return "Burn, O Flame!"; }
        @Override public float baseManaCost() { return 24f; }
        @Override public float baseDamage() { return 6f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // A ground page with blast 1.6, reach 0.0 and no target.
            PageCast.cast(level, caster, PageSpells.row("pillars"), stage, damage(),
                    1.6, 0.0, null);
        }
    }

    /** Volcanic Path — the Wave of Cinders art from the caster's position, stronger at stage 2. */
    public static final class VolcanicPath extends GroundStrikeSpell {
        public VolcanicPath() { super("volcanic_path"); }
        @Override public String displayName() { return "Volcanic Path"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 9f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // The wave starts at the caster's feet. Stage above 1 multiplies damage by 1.3, so a
            // base of 9 becomes 11.7.
            Art.WAVE_OF_CINDERS.cast(level, caster, caster.position(),
                    damage() * (stage > 1 ? 1.3f : 1.0f));
        }
    }

    /** Volcanic Path at a given percentage scale. */
    public static final class VolcanicPathSize extends GroundStrikeSpell {
        private final int scale;
        /**
         * Each scale yields its own id and name: a scale of 50 gives "volcanic_path_50" and
         * "Volcanic Path 50%".
         */
        public VolcanicPathSize(int scale) { super("volcanic_path_" + scale); this.scale = scale; }
        @Override public String displayName() { return "Volcanic Path " + scale + "%"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 9f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Uses the same damage rule as VolcanicPath, but the wave variant comes from
            // WaveVariant.volcanicAt(scale) instead of the fixed art.
            Art.themedWave(level, caster, caster.position(),
                    damage() * (stage > 1 ? 1.3f : 1.0f),
                    WaveVariant.volcanicAt(scale));
        }
    }

    /** Way of Fire, shown as Flame Path. */
    public static final class WayOfFire extends GroundStrikeSpell {
        public WayOfFire() { super("way_of_fire"); }
        @Override public String displayName() { return "Flame Path"; }
        @Override public float baseManaCost() { return 20f; }
        @Override public float baseDamage() { return 7f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // A ground page with blast 1.6, reach 0.0 and no target, like Burn, O Flame!.
            PageCast.cast(level, caster, PageSpells.row("wayoffire"), stage, damage(),
                    1.6, 0.0, null);
        }
    }

    /** Flame Whirl — a ring of small flames around the caster. */
    public static final class WhirlOFlame extends GroundStrikeSpell {
        public WhirlOFlame() { super("whirl_o_flame"); }
        @Override public String displayName() { return "Flame Whirl"; }
        @Override public float baseManaCost() { return 16f; }
        @Override public float baseDamage() { return 5f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Builds a small-tier fire spec inline. Stage is not read, so the ring argument stays
            // at 14 at any stage.
            FlightCast.ring(level, caster,
                    FlightSpec.fire(FlightSpec.Tier.SMALL, 0.42f, 0.12f, 8, 1f, 5, 2),
                    14, 0.5f, 4.2, damage(), 1.2);
            FlightCast.sound(level, caster, SoundEvents.BLAZE_SHOOT, 1f, 0.9f);
        }
    }

    /** Fire Storm — a storm of large flames, wider at stage 2. */
    public static final class FireTornado extends GroundStrikeSpell {
        public FireTornado() { super("fire_tornado"); }
        @Override public String displayName() { return "Fire Storm"; }
        @Override public float baseManaCost() { return 34f; }
        @Override public float baseDamage() { return 6f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand, int stage) {
            // Builds a large-tier spec inline. Stage above 1 raises one float argument of the
            // storm from 3.0 to 4.0; the other arguments stay the same.
            FlightCast.storm(level, caster,
                    FlightSpec.fire(FlightSpec.Tier.LARGE, 1.4f, 0.2f, 0, 0f, 14, 3),
                    60, 2.4f, stage > 1 ? 4.0f : 3.0f, 0f, 14, 0.5f, damage());
        }
    }

    /** Fire Serpent — cast at a foe. */
    public static final class FireSerpent extends Spell {
        public FireSerpent() { super("fire_serpent"); }
        /**
         * Extends Spell directly rather than a thrown or ground base, so it names its own
         * animation group.
         */
        @Override public AnimationGroup group() { return AnimationGroup.STAFF_FORWARD; }
        @Override public String displayName() { return "Fire Serpent"; }
        @Override public float baseManaCost() { return 14f; }
        @Override public float baseDamage() { return 9f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // The foe search and the reach both use 24, with blast 2.2.
            PageCast.cast(level, caster, PageSpells.row("serpent"), stage, damage(),
                    2.2, 24.0, FlightCast.foe(level, caster, patch, 24.0));
        }
    }

    /** Floating Flames — cast at a foe. */
    public static final class FloatingChaos extends Spell {
        public FloatingChaos() { super("floating_chaos"); }
        /**
         * Uses the summon animation group. The foe search and the reach both use 26.
         */
        @Override public AnimationGroup group() { return AnimationGroup.STAFF_SUMMON; }
        @Override public String displayName() { return "Floating Flames"; }
        @Override public float baseManaCost() { return 20f; }
        @Override public float baseDamage() { return 6f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            PageCast.cast(level, caster, PageSpells.row("chaos"), stage, damage(),
                    1.8, 26.0, FlightCast.foe(level, caster, patch, 26.0));
        }
    }

    /** Catch Flame — short spew from the hand, longer and stronger at stage 2. */
    public static final class CatchFlame extends SpewSpell {
        public CatchFlame() { super("catch_flame"); }
        @Override public String displayName() { return "Catch Flame"; }
        @Override public float baseManaCost() { return 6f; }
        @Override public float baseDamage() { return 8f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Stage above 1 switches the row from "catch" to "catchch", raises the spew argument
            // from 2.2 to 2.8, and multiplies damage by 1.35, so 8 becomes 10.8.
            FlightCast.handSpew(level, caster, PageSpells.row(stage > 1 ? "catchch" : "catch").spec(),
                    stage > 1 ? 2.8 : 2.2, damage() * (stage > 1 ? 1.35f : 1f));
        }
    }

    /** O, Flame! — spew from the hand. */
    public static final class OFlame extends SpewSpell {
        public OFlame() { super("o_flame"); }
        @Override public String displayName() { return "O, Flame!"; }
        @Override public float baseManaCost() { return 12f; }
        @Override public float baseDamage() { return 14f; }
        @Override public void cast(ServerLevel level, ServerPlayer caster,
                ServerPlayerPatch patch, com.bk.spellcraft.spell.Spell.CastHand hand,
                int stage) {
            // Passes stage to damage(stage), unlike the other spells here, which call damage() and
            // scale by stage themselves where they scale at all.
            FlightCast.handSpew(level, caster, PageSpells.row("oflame").spec(),
                    3.6, damage(stage));
        }
    }

}
