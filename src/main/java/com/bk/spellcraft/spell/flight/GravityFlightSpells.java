package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.BuffSpell;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.flight.EldenSpellProfiles;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Gravity and rock spells cast through the flight system. {@link PageSpells} rows
 * carry the flight spec for the page-driven ones.
 */
public final class GravityFlightSpells {

    /**
     * Only a holder for the spell classes; never instantiated.
     */
    private GravityFlightSpells() {}

    // =========================================================================
    //  GRAVITY
    // =========================================================================

    /** Gravitational Missile, a page-driven rock that opens a sized collapse where it lands. */
    public static final class GravitationalMissile extends GroundStrikeSpell {
        public GravitationalMissile() { super("gravitational_missile"); }
        @Override public String displayName() { return "Gravitational Missile"; }
        @Override public float baseManaCost() { return 36f; }
        @Override public float baseDamage() { return 18f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageSpells.Row row = PageSpells.row("gravmissile");
            // A stage above 1 selects the charged flight spec. The same spec also sizes the
            // collapse.
            FlightSpec spec = row.spec().charged(stage > 1);
            // The flying rock and the collapse are two components, each with
            // its own hit profile and its own impact.
            SpellCombatProfiles.Hit body = SpellCombatProfiles.component(this, "body", stage);
            SpellCombatProfiles.Hit collapse = SpellCombatProfiles.component(this, "aftermath", stage);
            Impact bodyImpact = SpellCombatProfiles.componentImpact(this, "body", stage);
            Impact collapseImpact = SpellCombatProfiles.componentImpact(this, "aftermath", stage);
            // The collapse runs from the landing callback at the point where the rock came down.
            // It gets its own Impact.with so it carries the aftermath impact, not the body's.
            Impact.with(c, bodyImpact, () -> PageCast.castResolved(l, c, row, stage,
                    body.damage(), 3.0, 24.0, null,
                            at -> Impact.with(c, collapseImpact, () -> FlightCast.sizedCollapse(l, c, spec, at,
                                    26, 4.5f, collapse.damage(),
                                    ExplosionSize.LEVEL_3))));
        }
    }

    /** Meteorite of Astel, a rock cast at the nearest foe, opening a collapse where
     *  it lands: the two-part cast (rock, then the collapse). */
    public static final class MeteoriteOfAstel extends GroundStrikeSpell {
        public MeteoriteOfAstel() { super("meteorite_of_astel"); }
        @Override public String displayName() { return "Meteorite of Astel"; }
        @Override public float baseManaCost() { return 50f; }
        @Override public float baseDamage() { return 16f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageSpells.Row row = PageSpells.row("astel");
            FlightSpec spec = row.spec().charged(stage > 1);
            // The rock and its landing collapse are separate components, each
            // with its own hit profile and its own impact.
            SpellCombatProfiles.Hit body = SpellCombatProfiles.component(this, "body", stage);
            SpellCombatProfiles.Hit collapse = SpellCombatProfiles.component(this, "aftermath", stage);
            Impact bodyImpact = SpellCombatProfiles.componentImpact(this, "body", stage);
            Impact collapseImpact = SpellCombatProfiles.componentImpact(this, "aftermath", stage);
            // Aimed at the nearest foe found within 24.0, the same figure passed to castResolved.
            // Its collapse is smaller than Gravitational Missile's: 16, 2.4 and LEVEL_1 against
            // 26, 4.5 and LEVEL_3.
            Impact.with(c, bodyImpact, () -> PageCast.castResolved(l, c, row, stage,
                    body.damage(), 2.5, 24.0, FlightCast.foe(l, c, p, 24.0),
                            at -> Impact.with(c, collapseImpact, () -> FlightCast.sizedCollapse(l, c, spec, at,
                                    16, 2.4f, collapse.damage(),
                                    ExplosionSize.LEVEL_1))));
        }
    }

    // =========================================================================
    //  ROCK
    // =========================================================================

    /** Stone Blades, rows of three deepslate spikes ({@link com.bk.spellcraft.vfx.entity.SpikeEntity})
     *  driven into the ground one after another ahead of the caster, each row hitting and
     *  knocking back what stands on it. */
    public static final class BladesOfStone extends BuffSpell {
        public BladesOfStone() { super("blades_of_stone"); }
        @Override public String displayName() { return "Stone Blades"; }
        @Override public float baseManaCost() { return 24f; }
        @Override public float baseDamage() { return 10f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            net.minecraft.world.phys.Vec3 look = FlightCast.aim(c);
            net.minecraft.world.phys.Vec3 flat =
                    new net.minecraft.world.phys.Vec3(look.x, 0, look.z).normalize();
            // flat turned 90 degrees in the horizontal plane. The three spikes of a row spread
            // along it.
            net.minecraft.world.phys.Vec3 side =
                    new net.minecraft.world.phys.Vec3(-flat.z, 0, flat.x);
            // Yaw in Minecraft's convention, where 0 faces +Z and 90 faces −X. Flat (0,0,1) gives
            // 0 and flat (−1,0,0) gives 90. Every spike in the cast shares it.
            float facing = (float) Math.toDegrees(Math.atan2(-flat.x, flat.z));
            // A charged cast adds two rows.
            int rows = stage > 1 ? 9 : 7;
            com.bk.spellcraft.vfx.effect.Spectacle.at(l, c, c.position(), damage())
                    .repeat(2, rows, 2, (caster, k) -> {
                        net.minecraft.world.phys.Vec3 centre =
                                c.position().add(flat.scale(1.5 + k * 1.2));
                        // One ground height per row, shared by its three spikes.
                        double y = com.bk.spellcraft.vfx.effect.Bursts.groundNear(l, centre);
                        for (int i = -1; i <= 1; i++) {
                            // Spikes sit 0.9 apart across the row, each moved up to 0.2 forward or
                            // back.
                            net.minecraft.world.phys.Vec3 spot = centre.add(side.scale(i * 0.9))
                                    .add(flat.scale((l.random.nextDouble() - 0.5) * 0.4));
                            // Spike size ranges from 1.0 to 1.8.
                            float size = 1.0f + l.random.nextFloat() * 0.8f;
                            com.bk.spellcraft.vfx.entity.SpikeEntity shard =
                                    new com.bk.spellcraft.vfx.entity.SpikeEntity(l, spot.x, y, spot.z, size,
                                            l.random.nextFloat() * 360f, facing, i * 18f,
                                            (l.random.nextFloat() - 0.5f) * 16f, 2, 14, 6);
                            shard.setBlockId("minecraft:deepslate");
                            shard.setNeedle(true);
                            shard.setBuried(0.5f);                        // spear driven into the ground
                            l.addFreshEntity(shard);
                        }
                        net.minecraft.world.phys.Vec3 g = new net.minecraft.world.phys.Vec3(centre.x, y, centre.z);
                        com.bk.spellcraft.vfx.flight.FlightCast.burst(l, FlightSpells.STONE, g.add(0, 0.4, 0),
                                new net.minecraft.world.phys.Vec3(0, 1, 0));
                        com.bk.spellcraft.vfx.effect.Bursts.hit(l, c, g.add(0, 0.6, 0), 1.8, damage());
                        com.bk.spellcraft.vfx.effect.Bursts.knockOut(l, c, g, 1.8, 0.4, 0.5);
                        // Pitch starts at 0.6 and rises 0.04 per row.
                        com.bk.spellcraft.vfx.Sfx.play(l, g.x, g.y, g.z,
                                net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK,
                                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f + k * 0.04f);
                    })
                    .play();
            com.bk.spellcraft.vfx.flight.FlightCast.sound(l, c,
                    net.minecraft.sounds.SoundEvents.DEEPSLATE_PLACE, 1.2f, 0.5f);
        }
    }

    /** All Mighty Push: after a short tell of heaving dust, a ground wave radiates out
     *  from the caster's feet, upturning stone and dust along its crest, and strikes
     *  every living thing it passes once, shoving it outward and up. */
    public static final class AllMightyPush extends GroundStrikeSpell {
        private static final double RADIUS = 32.0;   // the wave's reach on a charged cast
        private static final int DEPTH = 4;          // heave depth near the centre
        private static final int SWEEP = 22;         // ticks over which the wave radiates out
        private static final int TELL = 6;           // ticks of tell before the wave starts

        public AllMightyPush() { super("all_mighty_push"); }
        @Override public String displayName() { return "Mighty Push"; }
        @Override public float baseManaCost() { return 58f; }
        @Override public float baseDamage() { return 14f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            // The centre is snapped to ground height near the feet, so the heave, dust and strike
            // box start at the surface.
            net.minecraft.world.phys.Vec3 feet = c.position();
            net.minecraft.world.phys.Vec3 centre = new net.minecraft.world.phys.Vec3(
                    feet.x, com.bk.spellcraft.vfx.effect.Bursts.groundNear(l, feet), feet.z);
            // A stage above 1 is the charged cast and reaches RADIUS; otherwise the reach is 24.
            double radius = stage > 1 ? RADIUS : 24.0;
            // Ids of entities the wave has already struck. It is filled only in the strike loop,
            // so no entity is hit twice across steps.
            java.util.Set<Integer> struck = new java.util.HashSet<>();

            // The report, plus stone thrown up at the feet.
            com.bk.spellcraft.vfx.Sfx.play(l, centre.x, centre.y, centre.z,
                    net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                    net.minecraft.sounds.SoundSource.PLAYERS, 2.5f, 0.45f);
            com.bk.spellcraft.vfx.flight.FlightCast.burst(l, FlightSpells.STONE_PUSH,
                    centre.add(0, 0.6, 0), new net.minecraft.world.phys.Vec3(0, 1, 0));

            // The tell rings widen from 6 to 13.5 blocks. The wave starts TELL ticks in.
            com.bk.spellcraft.vfx.effect.Spectacle.at(l, c, centre, damage())
                    // THE TELL: dust heaves outward from the feet in quickly
                    // widening rings.
                    .repeat(0, 6, 1, (caster, step) -> com.bk.spellcraft.vfx.effect.Bursts.heaveDust(l, centre,
                            0, 6.0 + step * 1.5, 8, 0.06))
                    .on(5, caster -> com.bk.spellcraft.vfx.Sfx.play(l, centre.x, centre.y, centre.z,
                            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                            net.minecraft.sounds.SoundSource.PLAYERS, 4.0f, 0.5f))
                    // THE WAVE: the radius eases outward over SWEEP ticks; a thin
                    // band behind the crest upturns stone, puffs dust, and strikes
                    // whatever stands in the band.
                    .repeat(TELL, SWEEP, 1, (caster, step) -> {
                        // step counts from 0, so t runs from 1/SWEEP up to 1 and rPrev is 0 on the
                        // first step.
                        double t = (step + 1) / (double) SWEEP;
                        // With radius 32 and SWEEP 22, step 0 gives t ≈ 0.045 and r ≈ 3.7, and
                        // step 21 gives t = 1 and r = 32. The wave covers most ground early and
                        // slows toward the rim.
                        double r = radius * Math.pow(t, 0.7);       // fast at first, lets up
                        double rPrev = radius * Math.pow(step / (double) SWEEP, 0.7);
                        // Late steps advance less than the floor. At step 21 of a charged cast r −
                        // rPrev ≈ 1.0, so the band stays 1.5 wide and the strike test never works
                        // on a thinner ring.
                        double band = Math.max(1.5, r - rPrev);     // crest thickness
                        // The upheaval: deep near the centre, shallowing toward
                        // the rim.
                        int depth; int samples;
                        // Heave depth and sample count step down in three tiers over the sweep: 4
                        // and 6 for the first third, 2 and 5 up to about two thirds, then 1 and 4.
                        if (t < 0.33)      { depth = DEPTH; samples = 6; }
                        else if (t < 0.68) { depth = 2;     samples = 5; }
                        else               { depth = 1;     samples = 4; }
                        com.bk.spellcraft.vfx.effect.Bursts.heave(l, centre, rPrev, r + band,
                                samples, depth, 0.62 * (1.0 - t * 0.45), 0.30 + t * 0.25);
                        // Dust along the crest, more of it as the ring widens.
                        int puffs = (int) Math.max(6, Math.min(40, r * 0.9));
                        com.bk.spellcraft.vfx.effect.Bursts.heaveDust(l, centre, rPrev, r + band, puffs, 0.34 + t * 0.2);
                        // Every third step, stone bursts at six points around the crest.
                        if (step % 3 == 0) {
                            for (int i = 0; i < 6; i++) {
                                // Six points 60 degrees apart, turned 0.3 rad further each step so
                                // successive bursts don't land on the same spots.
                                double a = i * Math.PI / 3.0 + step * 0.3;
                                net.minecraft.world.phys.Vec3 point = centre.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                                com.bk.spellcraft.vfx.flight.FlightCast.burst(l, FlightSpells.STONE,
                                        new net.minecraft.world.phys.Vec3(point.x,
                                                com.bk.spellcraft.vfx.effect.Bursts.groundNear(l, point) + 0.4, point.z),
                                        new net.minecraft.world.phys.Vec3(0, 1, 0));
                            }
                        }
                        // Strike everything caught under the band, once each for the
                        // whole cast, with a hard outward shove plus an upward lift.
                        net.minecraft.world.phys.AABB reach = new net.minecraft.world.phys.AABB(
                                centre.x - r - band, centre.y - 4, centre.z - r - band,
                                centre.x + r + band, centre.y + 5, centre.z + r + band);
                        // The box is a square around the ring, from 4 below to 5 above the centre.
                        // The exact circle test is the horizontal distance d below.
                        for (net.minecraft.world.entity.LivingEntity e
                                : l.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, reach)) {
                            // The caster and dead entities are never struck.
                            if (e == c || !e.isAlive()) continue;
                            double d = Math.sqrt(Math.pow(e.getX() - centre.x, 2) + Math.pow(e.getZ() - centre.z, 2));
                            // Entities between rPrev and r + band lie under this step's band. The
                            // band reaches past r, so it overlaps the next step's band. struck.add
                            // returns false for an id already hit, which keeps each entity to one
                            // strike for the whole cast.
                            if (d < rPrev || d > r + band || !struck.add(e.getId())) continue;
                            // Falloff by horizontal distance, 1.0 at the centre and 0.45 at or
                            // beyond radius. It scales both the damage and the upward lift.
                            float fall = (float) (1.0 - Math.min(1.0, d / radius) * 0.55);
                            com.bk.spellcraft.vfx.effect.Bursts.hurtOne(c, e, damage() * fall);
                            net.minecraft.world.phys.Vec3 away = e.position().subtract(centre);
                            net.minecraft.world.phys.Vec3 flat =
                                    new net.minecraft.world.phys.Vec3(away.x, 0, away.z);
                            // An entity almost straight over the centre has no horizontal
                            // direction to push along, so a random one is picked before
                            // normalizing.
                            if (flat.lengthSqr() < 1.0e-4) flat = new net.minecraft.world.phys.Vec3(
                                    l.random.nextDouble() - 0.5, 0, l.random.nextDouble() - 0.5);
                            net.minecraft.world.phys.Vec3 shove = flat.normalize()
                                    .scale(1.5 * (1.0 - Math.min(1.0, d / radius) * 0.4));
                            e.setDeltaMovement(e.getDeltaMovement().add(shove.x, 0.72 * fall, shove.z));
                            // Marks the entity so the server sends its new motion to the client,
                            // which lets players feel the shove.
                            e.hurtMarked = true;
                        }
                    })
                    .repeat(TELL + 4, SWEEP - 2, 1, (caster, step) -> {
                        double t = (step + 1) / (double) (SWEEP - 2);
                        double r = radius * Math.pow(t, 0.7) * 0.82;
                        double rPrev = radius * Math.pow(step / (double) (SWEEP - 2), 0.7) * 0.82;
                        int puffs = (int) Math.max(4, Math.min(26, r * 0.7));
                    })
                    .play();
        }
    }

    // =========================================================================
    //  PAGE-DRIVEN AND LINE SPELLS
    // =========================================================================

    /** Gravity Bolt, a small page-driven rock bolt. */
    public static final class GravityBolt extends ThrownSpell {
        public GravityBolt() { super("gravity_bolt"); }
        @Override public String displayName() { return "Gravity Bolt"; }
        @Override public float baseManaCost() { return 7f; }
        @Override public float baseDamage() { return 6f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageCast.cast(l, c, PageSpells.row("gravbolt"), stage, damage(), 1.4, 28.0, null);
        }
    }

    /** Rock Sling, a page-driven thrown stone. */
    public static final class RockSling extends ThrownSpell {
        public RockSling() { super("rock_sling"); }
        @Override public String displayName() { return "Rock Sling"; }
        @Override public float baseManaCost() { return 16f; }
        @Override public float baseDamage() { return 8f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageCast.cast(l, c, PageSpells.row("rocksling"), stage, damage(), 2.2, 24.0, null);
        }
    }

    /** Collapsing Stars, page-driven rocks aimed at the nearest foe rather than a sightline. */
    public static final class CollapsingStars extends ThrownSpell {
        public CollapsingStars() { super("collapsing_stars"); }
        @Override public String displayName() { return "Collapsing Stars"; }
        @Override public float baseManaCost() { return 20f; }
        @Override public float baseDamage() { return 4f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageCast.cast(l, c, PageSpells.row("collapsing"), stage, damage(), 0.0, 28.0,
                    FlightCast.foe(l, c, p, 28.0));
        }
    }

    /** Gravity Well, cast from its Elden profile at the nearest foe. */
    public static final class GravityWell extends GroundStrikeSpell {
        public GravityWell() { super("gravity_well"); }
        @Override public String displayName() { return "Gravity Well"; }
        @Override public float baseManaCost() { return 30f; }
        @Override public float baseDamage() { return 14f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            PageCast.cast(l, c, EldenSpellProfiles.gravityWell(), stage, damage(), 0.0, 28.0,
                    FlightCast.foe(l, c, p, 28.0));
        }
    }

    /** Rock Blast, a line of stone surges. */
    public static final class RockBlast extends GroundStrikeSpell {
        public RockBlast() { super("rock_blast"); }
        @Override public String displayName() { return "Rock Blast"; }
        @Override public float baseManaCost() { return 22f; }
        @Override public float baseDamage() { return 9f; }
        @Override public void cast(ServerLevel l, ServerPlayer c, ServerPlayerPatch p, Spell.CastHand h, int stage) {
            FlightCast.surgeLine(l, c, FlightSpells.ROCK_BLAST,
                    stage > 1 ? 12 : 9, 2, 1.3, 1.25f, damage(), 1.6);
            FlightCast.sounds(l, FlightSpells.ROCK_BLAST, c.position(), false);
        }
    }

}
