/*
 * Defines the glintstone sorcery spells as nested Spell subclasses. Most build a page row with
 * PageSpells.row(key) and pass it to PageCast.cast with damage(), a blast radius and a range. The
 * rest use FlightCast lobs, hovers and shots, a Spectacle timeline, CrystalReleaseEffect, or a
 * per-tick stream. Shot is the shared base for the simple page shots, so those subclasses only
 * supply constructor values. Wherever a spell picks a charged flight, volley count or explosion,
 * it does so when stage > 1.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.BuffSpell;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.StreamChannel;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.flight.CrystalReleaseEffect;
import com.bk.spellcraft.vfx.flight.EldenSpellProfiles;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Glintstone and sorcery spells built on the shared flight engine. */
public final class GlintFlightSpells {
    /**
     * The class only holds the nested spell types, so it cannot be instantiated.
     */
    private GlintFlightSpells() {
    }

    /** A single page-driven shot, castable by players and NPCs alike. */
    abstract static class Shot extends Spell {
        final String name;
        /**
         * The page key is resolved with PageSpells.row at each cast. NpcFlight receives it as a
         * raw string, so both uses need the same spelling.
         */
        final String page;
        final float mana;
        final float dmg;
        final double range;
        /**
         * The blast value goes into PageCast.cast in the same argument slot where CannonOfHaima
         * passes its explosion radius.
         */
        final double blast;

        /**
         * Watch the argument order: range comes before blast here, but NpcFlight and PageCast.cast
         * take blast before range. For Pebble the call (…, 6, 6, 24, 1.6) gives mana 6, damage 6,
         * range 24 and blast 1.6.
         */
        Shot(final String id, final String name, final String page, final float mana,
                final float dmg, final double range, final double blast) {
            super(id);
            this.name = name;
            this.page = page;
            this.mana = mana;
            this.dmg = dmg;
            this.range = range;
            this.blast = blast;
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SWING;
        }

        @Override
        public String displayName() {
            return this.name;
        }

        @Override
        public float baseManaCost() {
            return this.mana;
        }

        @Override
        public float baseDamage() {
            return this.dmg;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // A ServerPlayer is a LivingEntity and a ServerPlayerPatch is a LivingEntityPatch, so
            // player casts use the NPC path and share its behaviour.
            castEntity(level, player, patch, hand, stage);
        }

        @Override
        public boolean supportsNpc() {
            return true;
        }

        @Override
        public NpcFlight npcFlight() {
            // The arguments are in the order page, blast, range, matching the order PageCast.cast
            // receives them in castEntity.
            return new NpcFlight(this.page, this.blast, this.range);
        }

        @Override
        public void castEntity(final ServerLevel level, final LivingEntity caster, final LivingEntityPatch<?> patch, final CastHand hand,
                final int stage) {
            // No foe is supplied (null), unlike Stars or CrystalBarrage, which look one up with
            // FlightCast.foe. The damage() call takes no stage argument, so the stage only reaches
            // PageCast.
            PageCast.cast(level, caster, PageSpells.row(this.page), stage, damage(), this.blast, this.range, null);
        }
    }

    public static final class Pebble extends Shot {
        public Pebble() {
            // Pebble is the cheapest Shot here: 6 mana for 6 damage at a range of 24.
            super("glintstone_pebble", "Glintstone Pebble", "pebble", 6, 6, 24, 1.6);
        }
    }

    public static final class SwiftShard extends Shot {
        public SwiftShard() {
            super("glintstone_shard", "Swift Glintstone Shard", "swift", 7, 6.5F, 24, 1.6);
        }
    }

    public static final class GreatShard extends Shot {
        public GreatShard() {
            super("great_glintstone_shard", "Great Glintstone Shard", "great", 12, 11, 24, 2.4);
        }
    }

    public static final class Cometshard extends Shot {
        public Cometshard() {
            // Cometshard and Comet use a range of 32 instead of the 24 of the smaller shards, with
            // blast rising from 3.0 to 3.8.
            super("glintstone_comet", "Glintstone Cometshard", "cometshard", 20, 16, 32, 3.0);
        }
    }

    public static final class Comet extends Shot {
        public Comet() {
            super("great_glintstone_comet", "Comet", "comet", 32, 24, 32, 3.8);
        }
    }

    public static final class AcademyMarble extends Shot {
        public AcademyMarble() {
            // Marble trades reach for area: its range of 18 is the shortest among the Shot
            // subclasses, and its blast of 2.0 is above the smaller shards.
            super("academy_marble", "Glintstone Marble", "marble", 9, 8, 18, 2.0);
        }
    }

    /** Cannon of Haima: its impact knocks targets out within the page's explosion radius. */
    public static final class CannonOfHaima extends ThrownSpell {
        public CannonOfHaima() {
            super("cannon_of_haima");
        }

        @Override
        public String displayName() {
            return "Cannon of Haima";
        }

        @Override
        public float baseManaCost() {
            return 28;
        }

        @Override
        public float baseDamage() {
            return 20;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // The radius comes from the page row's explosion profile, using the charged profile
            // when stage > 1. It is computed once, so the knock-out radius matches the radius
            // handed to PageCast.cast.
            final double hit = EldenSpellProfiles.explosion(PageSpells.row("haima"), stage > 1).radius();
            // The range is fixed at 24. The trailing lambda receives the impact position and
            // applies Bursts.knockOut there with the same radius, on top of the normal page
            // damage.
            PageCast.cast(level, player, PageSpells.row("haima"), stage, damage(), hit, 24.0, null,
                    at -> Bursts.knockOut(level, player, at, hit, 0.7, 0.3));
        }
    }

    public static final class GlintstoneArc extends Shot {
        public GlintstoneArc() {
            // Glintstone Arc sits between Great Shard and the larger arcs, costing 13 mana for 9
            // damage.
            super("glintstone_arc", "Glintstone Arc", "glintarc", 13, 9, 26, 2.4);
        }
    }

    /** Great Burst: a lobbed round, using the charged flight when cast past stage one. */
    public static final class BigBang extends GroundStrikeSpell {
        public BigBang() {
            super("big_bang");
        }

        @Override
        public String displayName() {
            return "Great Burst";
        }

        @Override
        public float baseManaCost() {
            return 60;
        }

        @Override
        public float baseDamage() {
            return 28;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // The lob starts from a hand-relative point and travels along the player's aim. The
            // charged flight spec is chosen when stage > 1, but the damage passed in does not
            // depend on the stage.
            FlightCast.lob(level, player, FlightSpells.BIG_BANG.charged(stage > 1), FlightCast.hand(player, 0.9),
                    FlightCast.aim(player), 0.90F, 0.45, 90, damage(), 6.0, 1.4);
            // A cast sound plays at the caster right after the lob is spawned, independent of
            // where it lands.
            FlightCast.sound(level, player, SoundEvents.AMETHYST_BLOCK_HIT, 1.6F, 0.4F);
        }
    }

    /** Star Rain. A body hovers above the caster, bursts, then stars fall around the caster (14, or 20 when charged). */
    public static final class FleetingMicrocosm extends BuffSpell {
        public FleetingMicrocosm() {
            super("fleeting_microcosm");
        }

        @Override
        public String displayName() {
            return "Star Rain";
        }

        @Override
        public float baseManaCost() {
            return 52;
        }

        @Override
        public float baseDamage() {
            return 6;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // The same charged-or-not spec drives both the hovering body and the later burst
            // visuals.
            final FlightSpec spec = FlightSpells.MICROCOSM.charged(stage > 1);
            // The apex is fixed at the caster's position at cast time, 3.2 blocks up. Later stars
            // still fire from here even if the player moves.
            final Vec3 apex = player.position().add(0, 3.2, 0);
            final Vec3 look = FlightCast.aim(player);
            // The body parked overhead until the burst.
            final SurgeEntity world = FlightSpells.body(level, player, spec, apex, look, null)
                    .lifetime(24).hits(player, 0);
            world.heading(new Vec3(0, 1, 0), 0); // faces up without moving
            // The body must be added to the level before the timeline plays, or the burst step
            // would have nothing on screen to replace.
            level.addFreshEntity(world);
            // This count is passed to the repeat step that fires the stars, so a charged cast
            // fires 6 more.
            final int n = stage > 1 ? 20 : 14;
            Spectacle.at(level, player, apex, damage())
                    .on(22, c -> {
                        // The isRemoved check skips discarding a body that has already gone, for
                        // example one that expired or was removed elsewhere.
                        if (!world.isRemoved()) world.discard();
                        FlightCast.burst(level, spec, apex, new Vec3(0, -1, 0));
                        // The burst hits within 4 blocks of the apex for twice the base damage,
                        // which is 6 × 2 = 12 before any scaling in damage().
                        Bursts.hit(level, player, apex, 4.0, damage() * 2);
                        FlightCast.glintSounds(level, apex, true);
                    })
                    .repeat(24, n, 1, (c, k) -> {
                        // Each star aims at a fresh random point on a 12 × 12 square centred on
                        // the player's current position when the step runs, so targets follow a
                        // moving caster. For example, nextDouble values of 0.75 and 0.1 give
                        // offsets of +3 and −4.8.
                        final Vec3 target = player.position().add((level.random.nextDouble() - 0.5) * 12, 0,
                                (level.random.nextDouble() - 0.5) * 12);
                        // Stars start at the fixed apex and head toward a point at the player's
                        // height, so they always travel downward and outward.
                        final Vec3 dir = target.subtract(apex).normalize();
                        FlightCast.shot(level, player, FlightSpells.STARS, apex, dir, 1.3F, 18, damage(), 1.4);
                    })
                    .play();
            FlightCast.sound(level, player, SoundEvents.AMETHYST_BLOCK_HIT, 1.2F, 0.6F);
        }
    }

    public static final class GreatbladePhalanx extends Spell {
        public GreatbladePhalanx() {
            super("greatblade_phalanx");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SUMMON;
        }

        @Override
        public String displayName() {
            return "Greatblade Phalanx";
        }

        @Override
        public float baseManaCost() {
            return 25;
        }

        @Override
        public float baseDamage() {
            return 12;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // A charged cast summons 5 blades instead of 3. The other numbers (24, 6, 1.4F, 24.0,
            // 2.0) are passed straight through to FlightCast.hover.
            FlightCast.hover(level, player, FlightSpells.GREATBLADE, stage > 1 ? 5 : 3, 24, 6, 1.4F, 24.0, damage(), 2.0);
            // The false flag selects a different sound variant from the true used in Star Rain's
            // burst.
            FlightCast.glintSounds(level, player.position(), false);
        }
    }

    /**
     * The arcs from GreatArc to HorizonArc scale together: mana goes 20, 32, 48, 60, 75; damage
     * goes 14, 22, 32, 40, 48; range goes 40 to 56; blast goes 3.0 to 8.0.
     */
    public static final class GreatArc extends Shot {
        public GreatArc() {
            super("great_arc", "Great Glintstone Arc", "arcbig", 20, 14, 40, 3.0);
        }
    }

    public static final class GrandArc extends Shot {
        public GrandArc() {
            super("grand_arc", "Grand Arc", "archuge", 32, 22, 44, 4.0);
        }
    }

    public static final class ColossalArc extends Shot {
        public ColossalArc() {
            super("colossal_arc", "Colossal Arc", "arccolossal", 48, 32, 48, 5.5);
        }
    }

    public static final class TitanArc extends Shot {
        public TitanArc() {
            super("titan_arc", "Titan Arc", "arctitan", 60, 40, 52, 6.5);
        }
    }

    public static final class HorizonArc extends Shot {
        public HorizonArc() {
            super("horizon_arc", "Horizon Arc", "archorizon", 75, 48, 56, 8.0);
        }
    }

    public static final class ShardSpiral extends Spell {
        public ShardSpiral() {
            super("shard_spiral");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SWING;
        }

        @Override
        public String displayName() {
            return "Shard Spiral";
        }

        @Override
        public float baseManaCost() {
            return 10;
        }

        @Override
        public float baseDamage() {
            return 7;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // Only the player cast is defined, with a fixed blast of 2.0 and range of 22 and no
            // foe target. Unlike Shot, there is no castEntity or NpcFlight override here.
            PageCast.cast(level, player, PageSpells.row("spiral"), stage, damage(), 2.0, 22.0, null);
        }
    }

    public static final class Stars extends Spell {
        public Stars() {
            super("glintstone_stars");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SWING;
        }

        @Override
        public String displayName() {
            return "Glintstone Stars";
        }

        @Override
        public float baseManaCost() {
            return 12;
        }

        @Override
        public float baseDamage() {
            return 4;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            castEntity(level, player, patch, hand, stage);
        }

        @Override
        public boolean supportsNpc() {
            return true;
        }

        @Override
        public NpcFlight npcFlight() {
            // These blast and range values (1.2, 22.0) repeat the literals used in castEntity, so
            // changing one without the other makes NPC and player behaviour differ.
            return new NpcFlight("stars", 1.2, 22.0);
        }

        @Override
        public void castEntity(final ServerLevel level, final LivingEntity caster, final LivingEntityPatch<?> patch, final CastHand hand,
                final int stage) {
            // The foe search radius (26) is larger than the flight range (22), so a foe can be
            // chosen that lies beyond the shot's reach.
            PageCast.cast(level, caster, PageSpells.row("stars"), stage, damage(), 1.2, 22.0, FlightCast.foe(level, caster, patch, 26.0));
        }
    }

    public static final class CrystalBurst extends Spell {
        public CrystalBurst() {
            super("crystal_burst");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SWING;
        }

        @Override
        public String displayName() {
            return "Crystal Burst";
        }

        @Override
        public float baseManaCost() {
            return 12;
        }

        @Override
        public float baseDamage() {
            return 2.5F;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            castEntity(level, player, patch, hand, stage);
        }

        @Override
        public boolean supportsNpc() {
            return true;
        }

        @Override
        public NpcFlight npcFlight() {
            // Keep these values in step with the literal 1.2 and 16.0 in castEntity below.
            return new NpcFlight("burst", 1.2, 16.0);
        }

        @Override
        public void castEntity(final ServerLevel level, final LivingEntity caster, final LivingEntityPatch<?> patch, final CastHand hand,
                final int stage) {
            // At 16, the range is shorter than the other volley spells here, and no foe target is
            // passed.
            PageCast.cast(level, caster, PageSpells.row("burst"), stage, damage(), 1.2, 16.0, null);
        }
    }

    public static final class CrystalRelease extends Spell {
        public CrystalRelease() {
            super("crystal_release");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_FORWARD;
        }

        @Override
        public String displayName() {
            return "Crystal Release";
        }

        @Override
        public float baseManaCost() {
            return 14;
        }

        @Override
        public float baseDamage() {
            return 5;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // Unlike the page casts here, this passes damage(stage) and also hands the stage to
            // the effect itself.
            CrystalReleaseEffect.cast(level, player, stage, damage(stage));
        }
    }

    public static final class Phalanx extends Spell {
        public Phalanx() {
            super("glintstone_phalanx");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SUMMON;
        }

        @Override
        public String displayName() {
            return "Shard Phalanx";
        }

        @Override
        public float baseManaCost() {
            return 15;
        }

        @Override
        public float baseDamage() {
            return 5;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // This is player only. The foe search reaches 24 while the flight range is 22.
            PageCast.cast(level, player, PageSpells.row("phalanx"), stage, damage(), 1.4, 22.0, FlightCast.foe(level, player, patch, 24.0));
        }
    }

    public static final class CrystalBarrage extends Spell {
        public CrystalBarrage() {
            super("crystal_barrage");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SUMMON;
        }

        @Override
        public String displayName() {
            return "Crystal Barrage";
        }

        @Override
        public float baseManaCost() {
            return 16;
        }

        @Override
        public float baseDamage() {
            return 3.5F;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            castEntity(level, player, patch, hand, stage);
        }

        @Override
        public boolean supportsNpc() {
            return true;
        }

        @Override
        public NpcFlight npcFlight() {
            // Keep in step with the 1.5 and 22.0 literals in castEntity.
            return new NpcFlight("barrage", 1.5, 22.0);
        }

        @Override
        public void castEntity(final ServerLevel level, final LivingEntity caster, final LivingEntityPatch<?> patch, final CastHand hand,
                final int stage) {
            // The caster's own patch is used for the foe lookup, so NPC casts pick their target
            // through the same call as players.
            PageCast.cast(level, caster, PageSpells.row("barrage"), stage, damage(), 1.5, 22.0, FlightCast.foe(level, caster, patch, 24.0));
        }
    }

    public static final class StarShower extends Spell {
        public StarShower() {
            super("star_shower");
        }

        @Override
        public AnimationGroup group() {
            return AnimationGroup.STAFF_SUMMON;
        }

        @Override
        public String displayName() {
            return "Star Shower";
        }

        @Override
        public float baseManaCost() {
            return 22;
        }

        @Override
        public float baseDamage() {
            return 3;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // The search radius of 28 is the widest foe search here, set against a flight range of
            // 22.
            PageCast.cast(level, player, PageSpells.row("shower"), stage, damage(), 1.2, 22.0, FlightCast.foe(level, player, patch, 28.0));
        }
    }

    public static final class ShatteringCrystals extends ThrownSpell {
        public ShatteringCrystals() {
            super("shattering_crystals");
        }

        @Override
        public String displayName() {
            return "Shattering Crystal";
        }

        @Override
        public float baseManaCost() {
            return 18;
        }

        @Override
        public float baseDamage() {
            return 12;
        }

        @Override
        public void cast(final ServerLevel level, final ServerPlayer player, final ServerPlayerPatch patch, final CastHand hand,
                final int stage) {
            // The range of 10 is the shortest of any page cast here, so the shot only reaches
            // nearby targets.
            PageCast.cast(level, player, PageSpells.row("shatter"), stage, damage(), 1.4, 10.0, null);
        }
    }

    /** Crystal Torrent - a channelled stream that fires page shards while held. */
    public static final class CrystalTorrent extends StreamSpell {
        public CrystalTorrent() {
            super("crystal_torrent");
        }

        @Override
        public String displayName() {
            return "Crystal Torrent";
        }

        @Override
        public float baseManaCost() {
            return 10;
        }

        @Override
        public float pulseCost() {
            return 3;
        }

        @Override
        public int pulseTicks() {
            return 4;
        }

        @Override
        public double range() {
            return 20;
        }

        @Override
        public float baseDamage() {
            return 3;
        }

        @Override
        public double beamRadius() {
            return 0.8;
        }

        @Override
        public void streamTick(final ServerLevel level, final ServerPlayer player, final Vec3 from, final Vec3 hit, final Vec3 dir, final int tick) {
            // Fires one shard on every other tick.
            if (tick % 2 != 0) return;
            // Only tick 0 uses the "opening" component, and every later shard uses "sustained".
            // For example, ticks 0, 2 and 4 give opening, sustained, sustained.
            final Impact impact = SpellCombatProfiles.componentImpact(this,
                    tick == 0 ? "opening" : "sustained", 1);
            // Impact.with wraps the shard creation so the chosen impact profile applies to that
            // shard. The page stage is fixed at 1, and tick / 2 gives a running shard index: tick
            // 4 gives index 2.
            Impact.with(player, impact,
                    () -> PageCast.one(level, player, PageSpells.row("torrent"), 1, tick / 2, damage(), 1.0, range(),
                            null, StreamChannel.volley(player)));
        }

        @Override
        public void streamPulse(final ServerLevel level, final ServerPlayer player, final Vec3 from, final Vec3 hit, final Vec3 dir, final List<LivingEntity> foes) {}
    }
}
