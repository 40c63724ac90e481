package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.spell.CastAim;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SpikeEntity;
import com.bk.spellcraft.vfx.entity.SurgeEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Projectile and effect builders for {@link FlightSpec} spells.
 */
public final class FlightCast {
    public static final int FLY = 30;

    /** Downward pull added to an arcing thrown body's motion each tick. */
    private static final double GRAVITY = 0.016;
    /** Extra distance, along the aim, added to {@link #hand}'s offset from the eye. */
    public static final double EMERGE_AHEAD = 1.0;

    /** Multiplier {@link #pace} applies to a spell's speed. */
    public static final float PACE = 0.55f;

    private FlightCast() {}

    /** Travel sounds: fire launches and fire impacts. */
    public static void fireSounds(ServerLevel level, Vec3 at, boolean landing) {
        Sfx.moment(level, at, Sfx.Family.FIRE, landing ? Sfx.Moment.LAND : Sfx.Moment.LAUNCH);
    }

    /** Travel sounds: glint accents. */
    public static void glintSounds(ServerLevel level, Vec3 at, boolean landing) {
        Sfx.moment(level, at, Sfx.Family.GLINT, landing ? Sfx.Moment.LAND : Sfx.Moment.LAUNCH);
    }

    /** Travel sounds: holy accents. */
    public static void holySounds(ServerLevel level, Vec3 at, boolean landing) {
        Sfx.moment(level, at, Sfx.Family.HOLY, landing ? Sfx.Moment.LAND : Sfx.Moment.LAUNCH);
    }

    public static void sounds(ServerLevel level, FlightSpec spec, Vec3 at, boolean landing) {
        sounds(level, spec, at, landing, 1f);
    }

    /** Travel sounds follow the school; the family cue plays when no reviewed sound does. */
    public static void sounds(ServerLevel level, FlightSpec spec, Vec3 at, boolean landing, float volume) {
        // play reports whether a reviewed sound played. Only when none does is the family cue
        // used.
        if(!ReviewedSpellSounds.play(level, at, ReviewedSpellSounds.school(spec.school()),
                landing ? "impact" : "launch",
                ReviewedSpellSounds.size(spec), volume))
            Sfx.moment(level, at, family(spec.school()),
                    landing ? Sfx.Moment.LAND : Sfx.Moment.LAUNCH, volume);
    }

    /** The small reviewed cue for one school, else its family cue. */
    public static void schoolSounds(ServerLevel level, School school, Vec3 at, boolean landing) {
        if(!ReviewedSpellSounds.play(level, at, ReviewedSpellSounds.school(school),
                landing ? "impact" : "launch", ReviewedSpellSounds.Size.SMALL, 1f))
            Sfx.moment(level, at, family(school), landing ? Sfx.Moment.LAND : Sfx.Moment.LAUNCH);
    }

    public static Sfx.Family family(School school) {
        // POISON and ROT share a family, and any art not listed falls back to GLINT.
        return switch(school.art) {
            case FIRE -> Sfx.Family.FIRE;
            case FROST -> Sfx.Family.FROST;
            case HOLY -> Sfx.Family.HOLY;
            case DARK -> Sfx.Family.DARK;
            case BLOOD -> Sfx.Family.BLOOD;
            case POISON, ROT -> Sfx.Family.POISON;
            case GRAVITY -> Sfx.Family.GRAVITY;
            case LIGHTNING -> Sfx.Family.LIGHTNING;
            default -> Sfx.Family.GLINT;
        };
    }

    /** The caster's aim direction. */
    public static Vec3 aim(LivingEntity caster) {
        return CastAim.of(caster);
    }

    /** Who a spell flies at: the lock-on when it's a viable foe, else the viable foe closest to the aim line up to the first block. */
    public static LivingEntity foe(ServerLevel level, LivingEntity caster, LivingEntityPatch<?> patch, double range) {
        LivingEntity locked = patch != null ? patch.getTarget() : null;
        // A valid lock-on always wins, even if a closer foe sits on the aim line.
        if(foeOk(caster, locked, range)) return locked;
        Vec3 from = CastAim.eye(caster);
        Vec3 to = from.add(aim(caster).scale(range));
        // The ray stops at colliding blocks but passes through fluids. Foes past the first block
        // are never chosen.
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if(block.getType() != HitResult.Type.MISS) to = block.getLocation();
        LivingEntity best = null;
        double nearest = Double.POSITIVE_INFINITY;
        // The box spans the clipped ray, padded by 0.35. Each candidate is still ranked by its
        // distance to the ray. Returns null when no viable foe is found.
        AABB search = new AABB(from, to).inflate(0.35);
        for(LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search)) {
            if(!foeOk(caster, candidate, range)) continue;
            double distance = ProjectileHoming.aimDistance(from, to, candidate.getBoundingBox());
            if(distance < nearest) {
                nearest = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Viable enemy this shot: exists, alive, ≤ {@code range}, visible to the caster. */
    public static boolean foeOk(LivingEntity caster, LivingEntity target, double range) {
        // Compares squared distances to avoid a square root. range is squared here, so it should
        // be non-negative.
        return targetOk(caster, target)
                && target.distanceToSqr(caster) <= range * range
                && caster.hasLineOfSight(target);
    }

    /** Target viability without the distance and line-of-sight checks. */
    private static boolean targetOk(LivingEntity caster, LivingEntity target) {
        // Alliance is checked in both directions. Creative players and anything immune to this
        // caster's spell damage source are never targets.
        return target != null && target.isAlive() && !target.isRemoved() && target != caster
                && target.level() == caster.level() && !target.isSpectator()
                && !caster.isAlliedTo(target) && !target.isAlliedTo(caster)
                && (!(target instanceof Player player) || !player.isCreative())
                && !target.isInvulnerableTo(Bursts.damage(caster));
    }

    /** Direction from {@code from} to the foe's mid-height, or the caster's aim without a foe. */
    public static Vec3 aimAt(LivingEntity caster, LivingEntity foe, Vec3 from) {
        if(foe == null) return aim(caster);
        Vec3 d = foe.position().add(0, foe.getBbHeight() * 0.5, 0).subtract(from);
        // When the foe's mid-height is within 0.001 of the origin, there is no stable direction,
        // so the caster's aim is used.
        return d.lengthSqr() < 1.0e-6 ? aim(caster) : d.normalize();
    }

    /**
     * Steer a released body toward its target by {@code turn} each travel tick;
     * when {@code flat}, only horizontally at the foe's feet. The steering is
     * dropped once the foe is no longer valid, hidden, or passed.
     */
    public static void chase(SurgeEntity body, LivingEntity foe, double turn, boolean flat) {
        if(foe == null || turn <= 0) return;
        body.onTravel(at -> {
            Entity owner = body.getOwner();
            LivingEntity caster = owner instanceof LivingEntity living ? living : null;
            // A dead, removed, allied or otherwise invalid foe, or a missing owner, drops the
            // steering for the rest of the flight.
            if(caster == null || !targetOk(caster, foe)) {
                body.onTravel(null);
                return;
            }
            if(!(body.level() instanceof ServerLevel level) || !Bursts.visible(level, caster, at, foe)) {
                body.onTravel(null);
                return;
            }
            Vec3 cur = body.getDeltaMovement();
            Vec3 want = foe.position().add(0, flat ? 0 : foe.getBbHeight() * 0.5, 0)
                    .subtract(body.flightBase(at));
            if(flat) want = new Vec3(want.x, 0, want.z);
            // A non-positive dot means the foe is level with or behind the current motion.
            // Steering back would make the body turn round, so homing is given up for good.
            if(cur.dot(want) <= 0) { // passed it by — release the heading
                body.onTravel(null);
                return;
            }
            Vec3 next = ProjectileHoming.steer(cur, want, turn);
            // The length is kept as the speed. The size check avoids normalising a vector with no
            // length.
            if(next.lengthSqr() > 1.0e-8) body.heading(next.normalize(), (float) next.length());
        });
    }

    /** A point ahead of the eye along the aim — where a cast effect is born. */
    public static Vec3 hand(LivingEntity caster, double ahead) {
        // Example: ahead 0.6 puts the point 1.6 blocks along the aim from the eye.
        return CastAim.eye(caster).add(aim(caster).scale(ahead + EMERGE_AHEAD));
    }

    /** Where a forward-aimed thing begins: the caster's recorded focus, else {@link #hand}. */
    public static Vec3 forwardOrigin(LivingEntity caster, double ahead) {
        Vec3 focus = CastAim.focus(caster);
        return focus != null ? focus : hand(caster, ahead);
    }

    /** Moves a placement to the given height when it is set and finite, else keeps it. */
    static Vec3 atFocusHeight(Vec3 centred, Double height) {
        // A null, NaN or infinite height leaves the placement unchanged.
        return height == null || !Double.isFinite(height)
                ? centred : new Vec3(centred.x, height, centred.z);
    }

    // ---- builders -----------------------------------------------------------

    /** One straight bolt: fires now, stops at its range or its first victim. */
    public static SurgeEntity shot(ServerLevel level, LivingEntity caster, FlightSpec spec,
            Vec3 from, Vec3 dir, float speed, double range, float damage, double blast) {
        SurgeEntity body = FlightSpells.body(level, caster, spec, from, dir,
                at -> {
                    Bursts.hit(level, caster, at, blast, damage);
                    sounds(level, spec, at, true);
                })
                .heading(dir, pace(speed)).range(range)
                .hits(caster, damage).stopOnHit().explodes(blast > 0);
        level.addFreshEntity(body);
        return body;
    }

    /** A bolt that tracks: each tick its heading bends toward the nearest target within {@code seek} by {@code turn} (0..1), keeping its speed. */
    public static SurgeEntity homing(ServerLevel level, LivingEntity caster, FlightSpec spec,
            Vec3 from, Vec3 dir, float speed, double range, float damage, double blast,
            double seek, double turn) {
        SurgeEntity body = shot(level, caster, spec, from, dir, speed, range, damage, blast);
        body.onTravel(at -> {
            LivingEntity target = null;
            // Starting from seek², only targets strictly inside the seek radius can win. With
            // none, the bolt flies on unchanged that tick.
            double best = seek * seek;
            for(LivingEntity t : Bursts.targets(level, caster, at, seek)) {
                double d = t.position().distanceToSqr(at);
                if(d < best) { best = d; target = t; }
            }
            if(target == null) return;
            Vec3 cur = body.getDeltaMovement();
            double sp = cur.length();
            // A nearly stopped bolt has no heading to bend, so it is left alone.
            if(sp < 1.0e-4) return;
            Vec3 want = target.position().add(0, target.getBbHeight() * 0.5, 0)
                    .subtract(at).normalize();
            // A linear blend of unit vectors, renormalised, keeping the current speed. turn 0
            // keeps the heading and turn 1 snaps to the target. Example: 0.2 mixes 80% current
            // with 20% wanted.
            body.heading(cur.normalize().scale(1 - turn).add(want.scale(turn)).normalize(), (float) sp);
        });
        return body;
    }

    /** Sends the landing effect of a body at {@code at}. */
    public static void burst(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
        FlightPacket.landing(level, spec, at, dir, false);
    }

    /** A lobbed body: fires up and arcs down under gravity, exploding where it lands. */
    public static SurgeEntity lob(ServerLevel level, ServerPlayer caster, FlightSpec spec,
            Vec3 from, Vec3 dir, float speed, double loft, int life, float damage, double blast, double knock) {
        SurgeEntity body = FlightSpells.body(level, caster, spec, from, dir,
                at -> {
                    Bursts.hit(level, caster, at, blast, damage);
                    if(knock > 0) Bursts.knockOut(level, caster, at, blast, knock, 0.3);
                    sounds(level, spec, at, true);
                })
                .lifetime(life).hits(caster, damage).stopOnHit().explodes(blast > 0);
        // Added before arc gives it its real heading, so the lob's direction comes from arc.
        level.addFreshEntity(body);
        arc(level, caster, body, dir, pace(speed), loft);
        return body;
    }

    /** An arcing release: fires toward {@code look} lofted up, then bends down under gravity each tick. */
    public static void arc(ServerLevel level, LivingEntity caster, SurgeEntity thrown, Vec3 look, float speed, double loft) {
        // The loft is added to the raw look before normalising, so it tilts the launch upward
        // rather than scaling it. Gravity is then applied by the 80-step repeat below, starting
        // one tick later. After those 80 ticks the body flies straight. Example: 80 × 0.016 adds
        // 1.28 of downward speed in total.
        thrown.heading(look.add(0, loft, 0).normalize(), speed);
        Spectacle.at(level, caster, thrown.position(), 0f)
                .repeat(1, 80, 1, (c, step) -> {
                    if(thrown.isRemoved()) return; // it landed
                    Vec3 fall = thrown.getDeltaMovement().add(0, -GRAVITY, 0);
                    if(fall.lengthSqr() < 1.0e-6) return;
                    // The velocity is rebuilt from its own direction and length, so gravity
                    // changes speed as well as heading. The length check above avoids normalising
                    // a near-zero vector at the top of the arc.
                    thrown.heading(fall.normalize(), (float) fall.length());
                }).play();
    }

    /** Returns {@code look} tipped by a yaw and a pitch angle (radians) about its own frame. */
    public static Vec3 turned(Vec3 look, double yaw, double pitch) {
        Vec3 ex = look.normalize();
        // A look within about 18° of vertical is almost parallel to world up, and crossing the two
        // would give a near-zero side axis. A horizontal helper axis is used instead.
        Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 ez = ex.cross(up).normalize();
        Vec3 ey = ez.cross(ex);
        // The angles are applied as tangents of offsets in the look's own frame. A yaw of 0.5 rad
        // adds about 0.546 along the side axis before renormalising, giving an exact 0.5 rad turn
        // when pitch is 0.
        return ex.add(ez.scale(Math.tan(yaw))).add(ey.scale(Math.tan(pitch))).normalize();
    }

    /** A fired stream: one randomly turned bolt from the hand per stagger, aimed at fire time. */
    public static void stream(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            int stagger, double spread, float speed, double range, float damage, double blast) {
        Spectacle.at(level, caster, caster.position(), damage)
                .repeat(0, n, Math.max(1, stagger), (c, k) -> {
                    // A dead caster fires nothing further, but the remaining steps still run.
                    if(!caster.isAlive()) return;
                    Vec3 look = aim(caster);
                    Vec3 dir = turned(look,
                            (level.random.nextDouble() - 0.5) * spread,
                            (level.random.nextDouble() - 0.5) * spread);
                    shot(level, caster, spec, hand(caster, 0.6), dir, speed, range, damage, blast);
                }).play();
    }

    /** A volley of straight bolts in a random cone about the look, all at once. */
    public static void cone(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n, double cone,
            float speed, double range, float damage, double blast) {
        Vec3 look = aim(caster);
        Vec3 from = hand(caster, 0.6);
        for(int k = 0; k < n; k++) {
            // Each axis gets a uniform offset in ±cone/2 rad. All bolts share one start point and
            // look from the cast moment.
            Vec3 dir = turned(look,
                    (level.random.nextDouble() - 0.5) * cone,
                    (level.random.nextDouble() - 0.5) * cone);
            shot(level, caster, spec, from, dir, speed, range, damage, blast);
        }
    }

    /** A fan of arcing lobs spread evenly across the look's width. */
    public static void fan(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            double step, float speed, double loft, int life, float damage, double blast) {
        Vec3 look = aim(caster);
        Vec3 from = hand(caster, 0.6);
        for(int k = 0; k < n; k++) {
            // Offsets are symmetric about the look. Example: n 3, step 0.2 → −0.2, 0, 0.2 rad; n 4
            // → −0.3, −0.1, 0.1, 0.3.
            Vec3 dir = turned(look, (k - (n - 1) / 2.0) * step, 0);
            lob(level, caster, spec, from, dir, speed, loft, life, damage, blast, 0);
        }
    }

    /** A hover that strikes: sparks hang in an arc over the caster, then dart off one per stagger. */
    public static void hover(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            int hoverTicks, int stagger, float speed, double range, float damage, double blast) {
        hover(level, caster, spec, n, hoverTicks, stagger, speed, range, damage, blast, null);
    }

    /**
     * Toward a chosen mark: each dart aims at the living foe when it launches and
     * chases it; without one it takes the caster's aim at fire time.
     */
    public static void hover(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            int hoverTicks, int stagger, float speed, double range, float damage, double blast,
            LivingEntity foe) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        SurgeEntity[] bodies = new SurgeEntity[n];
        for(int k = 0; k < n; k++) {
            // The sparks sit 0.4 ahead of the eye, 0.55 apart sideways, centred on the look. Their
            // height rises to a peak in the middle. Example: n 3 gives 0.65, 1.0, 0.65 above the
            // eye.
            Vec3 at = caster.getEyePosition().add(flat.scale(0.4))
                    .add(0, 0.3 + 0.7 * Math.sin(Math.PI * (k + 0.5) / n), 0)
                    .add(side.scale((k - (n - 1) / 2.0) * 0.55));
            // The lifetime spans the hover, the whole salvo and range/pace(speed) ticks of flight,
            // plus 5 spare.
            SurgeEntity body = FlightSpells.body(level, caster, spec, at, look,
                    hit -> {
                        Bursts.hit(level, caster, hit, blast, damage);
                        glintSounds(level, hit, true);
                    })
                    .lifetime(hoverTicks + n * stagger + (int) (range / pace(speed)) + 5)
                    .hits(caster, damage).stopOnHit().explodes(blast > 0);
            // A near-zero speed keeps the spark hanging in place until the salvo gives it a real
            // heading.
            body.heading(look, 0.0005f);
            level.addFreshEntity(body);
            bodies[k] = body;
        }
        // The salvo: each spark resolves its direction at the moment it launches.
        Spectacle.at(level, caster, caster.position(), damage)
                .repeat(hoverTicks, n, Math.max(1, stagger), (c, k) -> {
                    SurgeEntity body = bodies[k];
                    if(body.isRemoved()) return;
                    // The direction is resolved at launch from the spark's own position: first the
                    // living foe, then the live caster's aim, and last the look from cast time.
                    Vec3 dir = foe != null && foe.isAlive()
                            ? aimAt(caster, foe, body.position())
                            : (caster.isAlive() ? aim(caster) : look);
                    body.heading(dir, pace(speed));
                    if(foe != null) FlightCast.chase(body, foe, 0.12, false);
                    // The range is set only at launch.
                    body.range(range);
                    FlightPacket.launch(level, spec, body.position(), dir);
                }).play();
    }

    /** A rain: each shot descends from {@code height} above a random mark around a patch ahead of the caster. */
    public static void rain(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n, int stagger,
            double ahead, double spread, double height, float speed, float damage, double blast) {
        rain(level, caster, spec, n, stagger, ahead, spread, height, speed, damage, blast, null);
    }

    /** Toward a chosen mark: the foe's feet are the rain's centre; without one, the patch ahead of the caster. */
    public static void rain(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n, int stagger,
            double ahead, double spread, double height, float speed, float damage, double blast,
            LivingEntity foe) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // The centre is fixed when the cast opens. The foe's later position is read per shot
        // below.
        Vec3 centre = foe != null ? foe.position() : caster.position().add(flat.scale(ahead));
        Spectacle.at(level, caster, centre, damage)
                .repeat(0, n, Math.max(1, stagger), (c, k) -> {
                    // Re-read the foe's position at each launch; a dead or absent foe
                    // leaves the centre where the cast opened.
                    Vec3 mid = foe != null && foe.isAlive() ? foe.position() : centre;
                    Vec3 target = mid.add((level.random.nextDouble() - 0.5) * spread, 0,
                            (level.random.nextDouble() - 0.5) * spread);
                    // Each shot starts up to 0.3 × spread off its mark on each axis, so drops fall
                    // slightly slanted.
                    Vec3 from = target.add((level.random.nextDouble() - 0.5) * spread * 0.6,
                            height, (level.random.nextDouble() - 0.5) * spread * 0.6);
                    // Range 1.6 × height allows a horizontal offset up to about 1.25 × height.
                    // Example: height 10 gives range 16.
                    Vec3 dir = target.subtract(from).normalize();
                    // Range covers the slanted descent.
                    shot(level, caster, spec, from, dir, speed, height * 1.6, damage, blast);
                }).play();
    }

    /** A ring of grounded bodies running outward from the caster in every direction. */
    public static void ring(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            float speed, double range, float damage, double blast) {
        Vec3 from = caster.position().add(0, 0.3, 0);
        for(int k = 0; k < n; k++) {
            // Evenly spaced angles. Each body starts 0.6 out from the feet and 0.3 up.
            double a = Math.PI * 2 * k / n;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            SurgeEntity body = FlightSpells.body(level, caster, spec, from.add(dir.scale(0.6)), dir,
                    at -> Bursts.hit(level, caster, at, blast, damage))
                    .heading(dir, pace(speed)).grounded().range(range)
                    .hits(caster, damage).stopOnHit().explodes(blast > 0);
            level.addFreshEntity(body);
        }
    }

    /** Geysers scattered across a ring around the caster, each erupting at a random moment within {@code over} ticks. */
    public static void eruptAround(ServerLevel level, ServerPlayer caster, int n, int over,
            double rMin, double rMax, float height, float damage, double blast) {
        for(int k = 0; k < n; k++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = rMin + level.random.nextDouble() * (rMax - rMin);
            // Each geyser gets its own schedule, erupting at a tick in [0, over) and at a radius
            // in [rMin, rMax).
            int when = (int) (level.random.nextDouble() * over);
            Vec3 at = caster.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            Spectacle.at(level, caster, at, damage)
                    .on(when, c -> geyser(level, caster, c.at(), height, damage, blast))
                    .play();
        }
    }

    /** Geysers stepping forward from the caster, scattering wider sideways with each step. */
    public static void eruptAhead(ServerLevel level, ServerPlayer caster, int n, int stagger,
            double step, float height, float damage, double blast) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Spectacle.at(level, caster, caster.position(), damage)
                .repeat(0, n, Math.max(1, stagger), (c, k) -> {
                    // The sideways jitter widens with the step. Example: ±0.18 at the first
                    // geyser, ±0.78 at the sixth.
                    Vec3 at = c.at().add(flat.scale(1.5 + k * step))
                            .add(side.scale((level.random.nextDouble() - 0.5) * 1.2 * (0.3 + k * 0.2)));
                    geyser(level, caster, at, height, damage, blast);
                }).play();
    }

    /** A surge that walks: surges erupt at ground sites stepping forward from the caster, each hitting where it rises. */
    public static void surgeLine(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            int stagger, double step, float scale, float damage, double blast) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Spectacle.at(level, caster, caster.position(), damage)
                .repeat(0, n, Math.max(1, stagger), (c, k) -> {
                    Vec3 at = c.at().add(flat.scale(1.5 + k * step))
                            .add(side.scale((level.random.nextDouble() - 0.5) * 0.8));
                    // The site is snapped to the ground before the effect and the hit, which lands
                    // 0.6 above it.
                    Vec3 site = new Vec3(at.x, Bursts.groundNear(level, at), at.z);
                    FlightPacket.surge(level, spec, site, 2, 5, 4, scale);
                    Bursts.hit(level, caster, site.add(0, 0.6, 0), blast, damage);
                    schoolSounds(level, spec.school(), site, true);
                }).play();
    }

    /**
     * A field on the ground at the caster's feet with a type-shaped damage script.
     * p1/p2 are per-type knobs (wave count, beat gap, beat count; 0 = default).
     */
    public static void field(ServerLevel level, ServerPlayer caster, FlightSpec spec, int type,
            int len, float radius, float scale, float p1, float p2, float damage, double blast, boolean shatter) {
        Vec3 at = caster.position(); // the caster invokes where they stand
        Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at.add(0, 0.5, 0)), at.z);
        FlightPacket.field(level, spec, g, type, len, radius, scale, p1, p2, shatter);
        Spectacle.Builder sc = Spectacle.at(level, caster, g, damage);
        // Any other type still sends the field effect and cast sound but schedules no damage.
        switch(type) {
            case 0 -> { // p1 waves, 14 ticks apart, each blast larger
                // Waves land 14 ticks apart and blast × (1 + 0.35w). Example: the third wave is
                // 1.7×. The slab radius grows by the same factor.
                int waves = Math.max(1, Math.round(p1));
                for(int w = 0; w < waves; w++) {
                    final float mul = 1f + 0.35f * w;
                    sc.on(w * 14, c -> {
                        Bursts.hit(level, caster, g.add(0, 0.6, 0), blast * mul, damage);
                        if(shatter) {
                            slabRing(level, g, 7, radius * 0.65 * mul, 1.5f, 12);
                            Sfx.moment(level, g, family(spec.school()), Sfx.Moment.SLAM, 0.8f * mul);
                        }
                        else sounds(level, spec, g, true);
                    });
                }
            }
            case 1 -> { // pull everything in, then detonate
                Sfx.moment(level, g, family(spec.school()), Sfx.Moment.CALL, 0.8f);
                // Pulls run every 4 ticks from tick 0, then one detonation at len − 8. Example:
                // len 40 gives 8 pulls at 0–28 and the blast at 32.
                sc.repeat(0, Math.max(1, (len - 8) / 4), 4,
                        (c, k) -> Bursts.pullIn(level, caster, g, radius * 1.5, 0.22));
                sc.on(len - 8, c -> {
                    Bursts.hit(level, caster, g.add(0, 0.6, 0), blast, damage);
                    if(shatter) {
                        slabRing(level, g, 7, radius * 0.65, 1.5f, 12);
                        Sfx.moment(level, g, family(spec.school()), Sfx.Moment.SLAM, 1.1f);
                    }
                    else sounds(level, spec, g, true);
                });
            }
            case 2 -> { // one hit at the close (p1 ticks, else 60% of the field's life)
                // Example: with no p1 and len 50, the single hit lands at tick 30.
                int close = p1 > 0 ? Math.round(p1) : Math.round(len * 0.6f);
                sc.on(close, c -> {
                    Bursts.hit(level, caster, g.add(0, 1, 0), blast, damage);
                    sounds(level, spec, g, true);
                });
            }
            case 3 -> { // beats p1 ticks apart, p2 of them, each blast growing
                int every = p1 > 0 ? Math.round(p1) : 8;
                // p1 sets the gap (default 8) and p2 the count (default len / gap, at least 1).
                // The blast grows by 0.4× per beat. Only the last beat plays the impact sound.
                int beats = p2 > 0 ? Math.round(p2) : Math.max(1, len / every);
                sc.repeat(0, beats, every, (c, k) -> {
                    Bursts.hit(level, caster, g.add(0, 0.6, 0), blast * (1.0 + k * 0.4), damage);
                    sounds(level, spec, g, k == beats - 1);
                });
            }
            case 4 -> { // small chip hits across the field, then a detonation 10 ticks before it ends
                // Chips start at tick 4, every 6 ticks, with radius equal to the field radius and
                // 35% damage. Example: len 70 gives 10 chips at 4–58 and the blast at 60.
                sc.repeat(4, Math.max(1, (len - 10) / 6), 6,
                        (c, k) -> Bursts.hit(level, caster, g.add(0, 0.6, 0), radius, damage * 0.35f));
                sc.on(len - 10, c -> {
                    Bursts.hit(level, caster, g.add(0, 0.6, 0), blast, damage);
                    Sfx.moment(level, g, family(spec.school()), Sfx.Moment.SLAM, 1.2f);
                });
            }
        }
        // Every hit above is only scheduled; nothing runs until play().
        sounds(level, spec, g, false); // the cast moment
        sc.play();
    }

    /**
     * A ring of {@link SpikeEntity} shards of the given block around {@code centre},
     * grounded and half buried at random tilts. Cosmetic.
     */
    public static void shardRing(ServerLevel level, Vec3 centre, int n, double r, float size,
            int hold, String block, boolean needle) {
        for(int i = 0; i < n; i++) {
            // The angle is jittered by up to ±0.2 rad and the radius by 0.85–1.15 r, so the ring
            // looks uneven.
            double a = Math.PI * 2 * i / n + (level.random.nextDouble() - 0.5) * 0.4;
            double rr = r * (0.85 + level.random.nextDouble() * 0.3); // ring outline, not a filled disc
            Vec3 spot = centre.add(Math.cos(a) * rr, 0, Math.sin(a) * rr);
            double y = Bursts.groundNear(level, spot.add(0, 0.5, 0));
            // This is the outward direction from the centre, expressed as a game yaw in degrees.
            float facing = (float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a)));
            SpikeEntity shard = new SpikeEntity(level, spot.x, y, spot.z,
                    size * (0.8f + level.random.nextFloat() * 0.6f), level.random.nextFloat() * 360f,
                    facing, 12f + level.random.nextFloat() * 14f, (level.random.nextFloat() - 0.5f) * 16f, 2, hold, 6);
            shard.setBlockId(block);
            shard.setNeedle(needle);
            shard.setBuried(0.5f);
            level.addFreshEntity(shard);
        }
    }

    /** A ring of steeply tilted deepslate slabs around {@code centre}, grounded and half buried. */
    public static void slabRing(ServerLevel level, Vec3 centre, int n, double r, float size, int hold) {
        for(int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n + (level.random.nextDouble() - 0.5) * 0.5;
            double rr = r * (0.85 + level.random.nextDouble() * 0.3);
            Vec3 spot = centre.add(Math.cos(a) * rr, 0, Math.sin(a) * rr);
            double y = Bursts.groundNear(level, spot.add(0, 0.5, 0));
            float facing = (float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a)));
            SpikeEntity slab = new SpikeEntity(level, spot.x, y, spot.z,
                    size * (0.85f + level.random.nextFloat() * 0.3f), level.random.nextFloat() * 360f,
                    facing, 55f + level.random.nextFloat() * 15f, (level.random.nextFloat() - 0.5f) * 10f, 2, hold, 6);
            slab.setBlockId("minecraft:deepslate");
            slab.setNeedle(false); // a flagstone, not a spike
            slab.setBuried(0.5f);
            level.addFreshEntity(slab);
        }
    }

    /** A geyser: a pillar on the ground at a point, hitting those caught in it. */
    public static void geyser(ServerLevel level, LivingEntity caster, Vec3 at, float height, float damage, double blast) {
        geyser(level, caster, at, height, damage, blast, true);
    }

    public static void geyser(ServerLevel level, LivingEntity caster, Vec3 at, float height, float damage, double blast, boolean sound) {
        // No spec, so the shared pillar is used.
        geyser(level, caster, null, at, height, damage, blast, sound);
    }

    /** A rising pillar in the spell's school, or the shared pillar without a spec. Grounds itself. */
    public static void geyser(ServerLevel level, LivingEntity caster, FlightSpec spec, Vec3 at,
            float height, float damage, double blast, boolean sound) {
        double y = Bursts.groundNear(level, at);
        Vec3 g = new Vec3(at.x, y, at.z);
        if(spec == null) FlightPacket.pillar(level, g, height);
        else FlightPacket.pillar(level, spec, g, height);
        // The hit is centred 40% up the pillar. The sound is always the fire launch cue, whatever
        // the spec.
        Bursts.hit(level, caster, g.add(0, height * 0.4, 0), blast, damage);
        if(sound) Sfx.moment(level, g, Sfx.Family.FIRE, Sfx.Moment.LAUNCH, 0.9f);
    }

    /**
     * A spew from the hand along the aim, hitting ahead within its reach; fire
     * spells also set those targets alight.
     */
    public static void handSpew(ServerLevel level, LivingEntity caster, FlightSpec spec,
            double reach, float damage) {
        handSpew(level, caster, spec, reach, damage, false);
    }

    /** {@code catchLike}: the hand effect plays in its catch variant. */
    public static void handSpew(ServerLevel level, LivingEntity caster, FlightSpec spec,
            double reach, float damage, boolean catchLike) {
        Vec3 look = aim(caster);
        // The recorded focus, else half a block ahead of the eye.
        Vec3 focus = CastAim.focus(caster);
        Vec3 at = focus != null ? focus : CastAim.eye(caster).add(look.scale(0.5));
        FlightPacket.hand(level, spec, at, look, catchLike ? 5 : 0);
        // The hit sphere is centred half the reach ahead, with a radius of 0.6 of the reach.
        // Example: reach 4 covers from 0.4 behind the start point to 4.4 ahead.
        Bursts.hit(level, caster, at.add(look.scale(reach * 0.5)), reach * 0.6, damage);
        if(spec.isFire()) {
            // Fire re-queries the same sphere after the hit and sets whoever is found alight for 3
            // seconds.
            for(LivingEntity t : Bursts.targets(level, caster, at.add(look.scale(reach * 0.5)), reach * 0.6))
                t.igniteForSeconds(3.0f);
        }
        sounds(level, spec, at, false);
    }

    /** A vortex rolling forward from two blocks ahead of the caster, hitting a cylinder along its path. */
    public static void vortex(ServerLevel level, ServerPlayer caster, FlightSpec spec, int len,
            float height, float radius, float speed, int density, float turn, float damage) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        vortexFrom(level, caster, spec, caster.position().add(flat.scale(2.0)),
                flat, len, height, radius, speed, density, turn, damage);
    }

    /** A vortex rolling from {@code start} along {@code flat}. */
    public static void vortexFrom(ServerLevel level, ServerPlayer caster, FlightSpec spec, Vec3 start,
            Vec3 flat, int len, float height, float radius, float speed, int density,
            float turn, float damage) {
        vortexFrom(level, caster, spec, start, flat, len, height, radius, speed, density, turn, damage, false);
    }

    /** A storm: the vortex's path from 1.5 blocks ahead, its hit reach growing to the full radius. */
    public static void storm(ServerLevel level, ServerPlayer caster, FlightSpec spec, int len,
            float height, float radius, float speed, int density, float turn, float damage) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        vortexFrom(level, caster, spec, caster.position().add(flat.scale(1.5)),
                flat, len, height, radius, speed, density, turn, damage, true);
    }

    /** One rolling column: the effect, then a cylinder hit every 5 ticks along its path. */
    public static void vortexFrom(ServerLevel level, ServerPlayer caster, FlightSpec spec, Vec3 start,
            Vec3 flat, int len, float height, float radius, float speed, int density,
            float turn, float damage, boolean storm) {
        Vec3 at0 = new Vec3(start.x, Bursts.groundNear(level, start), start.z);
        if(storm) FlightPacket.storm(level, spec, at0, flat, len, height, radius, speed, density, turn);
        else FlightPacket.vortex(level, spec, at0, flat, len, height, radius, speed, density, turn);
        sounds(level, spec, at0, false);
        Spectacle.at(level, caster, at0, damage)
                .repeat(0, len / 5, 5, (c, k) -> {
                    Vec3 at = at0.add(flat.scale(speed * k * 5f)); // the column rolls along
                    Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at), at.z);
                    // a storm builds in: its reach grows over the first half of its life
                    float reach = storm
                            ? radius * (0.35f + 0.65f * Math.min(1f, k * 5f / (len * 0.5f)))
                            : radius;
                    Bursts.hitCylinder(level, caster, g.add(0, height * 0.5, 0), reach, height, damage);
                    if(spec.isFire()) // fire columns set those near them alight
                        for(LivingEntity t : Bursts.targets(level, caster, g.add(0, height * 0.5, 0), radius + 0.8))
                            t.igniteForSeconds(4f);
                }).play();
    }

    /**
     * A rite around the caster: 1 a quake at the feet that knocks out, 2 three
     * swelling bursts at the feet, 4 a call with no damage, anything else a blast
     * ahead of the hand.
     */
    public static void rite(ServerLevel level, ServerPlayer caster, FlightSpec spec, int mode, float damage) {
        Vec3 look = aim(caster);
        float s = spec.L();
        Vec3 foot = caster.position();
        Vec3 g = new Vec3(foot.x, Bursts.groundNear(level, foot), foot.z);
        // Mode 3 behaves like the default branch.
        switch(mode) {
            case 1 -> { // quake at the feet
                FlightSpells.rite(level, spec, g, look, 1);
                double reach = 2.6 * s;
                Bursts.hit(level, caster, g.add(0, 0.5, 0), reach, damage);
                Bursts.knockOut(level, caster, g, reach, 1.2, 0.6);
                Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.SLAM, 1.0f);
            }
            case 2 -> { // wreath — 3 ring bursts swelling around the caster
                FlightSpells.rite(level, spec, g, look, 2);
                // Bursts land at ticks 0, 3 and 6 with radii 1.0, 1.8 and 2.6 times spec.L().
                Spectacle.at(level, caster, g, damage).repeat(0, 3, 3, (c, k) -> {
                    Bursts.hit(level, caster, g.add(0, 0.4, 0), (1.0 + k * 0.8) * s, damage);
                    Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.LAND, 0.7f + k * 0.15f);
                }).play();
            }
            case 4 -> { // call — visual and sound only
                FlightSpells.rite(level, spec, g, look, 4);
                Sfx.moment(level, g, Sfx.Family.HOLY, Sfx.Moment.CALL, 0.9f);
            }
            default -> { // blast ahead of the hand
                Vec3 at = hand(caster, 0.5);
                FlightSpells.rite(level, spec, at, look, 3);
                Bursts.hit(level, caster, at.add(look.scale(1.6 * s)), 1.8 * s, damage);
                Bursts.knockOut(level, caster, at, 2.4 * s, 1.6, 0.35);
                Sfx.moment(level, at, Sfx.Family.HOLY, Sfx.Moment.WIND, 0.9f);
                Sfx.moment(level, at, Sfx.Family.HOLY, Sfx.Moment.LAUNCH, 0.8f);
            }
        }
    }

    /** A field that pulls enemies in, then bursts 8 ticks before it ends. */
    public static void collapse(ServerLevel level, LivingEntity caster, FlightSpec spec, Vec3 at,
            int len, float radius, float damage, double blast) {
        Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at.add(0, 0.5, 0)), at.z);
        FlightPacket.field(level, spec, g, 5, len, radius, 1.4f, 0, 0, true);
        // Clamped so a field of 8 ticks or fewer still bursts, at tick 1.
        int boom = Math.max(1, len - 8);
        // Pulls every 2 ticks until the burst. Example: len 30 gives 11 pulls at 0–20 and the
        // burst at 22.
        Spectacle.at(level, caster, g, damage)
                .repeat(0, Math.max(1, boom / 2), 2,
                        (c, k) -> Bursts.pullIn(level, caster, g.add(0, 0.8, 0), radius * 1.6, 0.35))
                .on(boom, c -> {
                    Bursts.hit(level, caster, g.add(0, 0.8, 0), blast, damage);
                    Bursts.knockOut(level, caster, g, blast, 1.4, 0.7);
                    slabRing(level, g, 8, radius * 0.7, 1.4f, 14);
                    Sfx.moment(level, g, family(spec.school()), Sfx.Moment.SLAM, 1.3f);
                }).play();
        Sfx.moment(level, g, family(spec.school()), Sfx.Moment.CALL, 0.8f); // it gathers first
    }

    /**
     * The collapse whose payoff is an {@link ExplosionSize}-tiered burst
     * ({@link ExplosionFx#burst}); knockback and slabs ride the tier's radius.
     */
    public static void sizedCollapse(ServerLevel level, LivingEntity caster, FlightSpec spec, Vec3 at,
            int len, float radius, float damage, ExplosionSize size) {
        Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at.add(0, 0.5, 0)), at.z);
        FlightPacket.field(level, spec, g, 5, len, radius, 1.4f, 0, -1, true);
        int boom = Math.max(1, len - 8);
        // Unlike collapse, the pull reaches only the field radius. The impact sound has no family
        // cue fallback.
        Spectacle.at(level, caster, g, damage)
                .repeat(0, Math.max(1, boom / 2), 2,
                        (c, k) -> Bursts.pullIn(level, caster, g.add(0, 0.8, 0), radius, 0.35))
                .on(boom, c -> {
                    ExplosionFx.burst(level, caster, spec, g.add(0, 0.8, 0), new Vec3(0, 1, 0), size, damage);
                    Bursts.knockOut(level, caster, g, size.radius(), 1.4, 0.7);
                    slabRing(level, g, 8, size.radius() * 0.7, 1.4f, 14);
                    ReviewedSpellSounds.play(level, g, ReviewedSpellSounds.school(spec.school()),
                            "impact", ReviewedSpellSounds.Size.HEAVY, 1f);
                }).play();
    }

    /** A tide rolling forward from the caster, its hit width broadening as it goes. */
    public static void tide(ServerLevel level, ServerPlayer caster, FlightSpec spec,
            int len, float width, float speed, float damage) {
        Vec3 look = aim(caster);
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 start = caster.position().add(flat.scale(1.2));
        Vec3 at0 = new Vec3(start.x, Bursts.groundNear(level, start), start.z);
        FlightPacket.tide(level, spec, at0, flat, len, width, speed);
        Spectacle.at(level, caster, at0, damage)
                .repeat(0, Math.max(1, len / 2), 2, (c, k) -> {
                    // Hits are 2 ticks apart, so the front moves speed blocks per tick.
                    Vec3 at = at0.add(flat.scale(speed * k * 2f));
                    Vec3 g = new Vec3(at.x, Bursts.groundNear(level, at), at.z);
                    // The width factor starts at 0.35 and rises 0.2 per 2-tick hit, reaching full
                    // width from the fifth hit, tick 8. Each hit reaches 0.6 past that width.
                    float w = width * Math.min(1f, 0.35f + k * 2f / 10f); // the front broadens as it goes
                    Bursts.hit(level, caster, g.add(0, 0.6, 0), w + 0.6, damage);
                }).play();
        sounds(level, spec, at0, false);
    }

    /** Out and back: a thrown body that turns back toward the caster after {@code out} blocks. */
    public static SurgeEntity boomerang(ServerLevel level, LivingEntity caster, FlightSpec spec,
            Vec3 from, Vec3 dir, float speed, double out, float damage, double blast) {
        SurgeEntity body = FlightSpells.body(level, caster, spec, from, dir,
                at -> {
                    Bursts.hit(level, caster, at, blast, damage);
                    sounds(level, spec, at, true);
                })
                .heading(dir, pace(speed)).lifetime((int) (out * 2.6 / pace(speed)) + 30)
                .hits(caster, damage).returnsTo(caster, out).explodes(blast > 0);
        level.addFreshEntity(body);
        return body;
    }

    /** Circle the caster, then fly off: bodies orbit at a ring, then each launches along the aim in turn. */
    public static void orbit(ServerLevel level, ServerPlayer caster, FlightSpec spec, int n,
            double radius, int circle, float speed, double range, float damage, double blast) {
        SurgeEntity[] bodies = new SurgeEntity[n];
        for(int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n;
            Vec3 at = caster.position().add(Math.cos(a) * radius, 1.0, Math.sin(a) * radius);
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            SurgeEntity body = FlightSpells.body(level, caster, spec, at, tangent,
                    hit -> {
                        Bursts.hit(level, caster, hit, blast, damage);
                        sounds(level, spec, hit, true);
                    })
                    .heading(tangent, 0.3f)
                    .lifetime(circle + (int) (range / pace(speed)) + 12).hits(caster, damage);
            // While held, the body heads each tick for a point a little further round
            // the ring about the caster, so it keeps circling.
            boolean[] free = {false};
            body.onTravel(p -> {
                if(free[0] || !caster.isAlive()) return;
                Vec3 c = caster.position().add(0, 1.0, 0);
                Vec3 rel = new Vec3(p.x - c.x, 0, p.z - c.z);
                // The target is always 0.14 rad further round the ring, measured from the caster's
                // current position, so the orbit follows a moving caster. Example: radius 2 asks
                // for about 0.28 blocks per tick, under the 0.6 cap.
                double ang = Math.atan2(rel.z, rel.x) + 0.14;
                Vec3 target = c.add(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
                Vec3 d = target.subtract(p);
                if(d.lengthSqr() > 1.0e-6) body.heading(d.normalize(), (float) Math.min(0.6, d.length()));
            });
            level.addFreshEntity(body);
            bodies[k] = body;
            int idx = k;
            // Bodies launch 4 ticks apart after the circling time. A body already removed is
            // skipped.
            Spectacle.at(level, caster, at, damage).on(circle + k * 4, c -> {
                if(body.isRemoved()) return;
                free[0] = true;
                Vec3 dir = caster.isAlive() ? aim(caster) : tangent;
                body.onTravel(null); // let go of the ring
                body.heading(dir, pace(speed));
                body.range(range);
                // Stopping on first hit applies only from launch onward; while circling, the body
                // is not set to stop.
                body.stopOnHit();
                FlightPacket.launch(level, spec, body.position(), dir);
            }).play();
        }
    }

    // ---- shared -------------------------------------------------------------

    /** The damped travel speed for a spell's speed. */
    public static float pace(float speed) {
        // Example: speed 2 becomes 1.1.
        return speed * PACE;
    }

    /** One-shot cast sound. */
    public static void sound(ServerLevel level, LivingEntity caster, SoundEvent event, float volume, float pitch) {
        // Plays at the caster's feet in the player sound category.
        Sfx.play(level, caster.getX(), caster.getY(), caster.getZ(), event, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- ServerPlayer overloads ----

    public static LivingEntity foe(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
            double range) {
        // The casts matter: without them Java would pick this same, more specific overload and the
        // call would recurse until the stack overflows. The same holds for every overload below.
        return foe(level, (LivingEntity) caster, (LivingEntityPatch<?>) patch, range);
    }

    public static Vec3 aimAt(ServerPlayer caster, LivingEntity foe, Vec3 from) {
        // The cast selects the LivingEntity version; without it this method would call itself.
        return aimAt((LivingEntity) caster, foe, from);
    }

    public static Vec3 hand(ServerPlayer caster, double ahead) {
        // The cast selects the LivingEntity version; without it this method would call itself.
        return hand((LivingEntity) caster, ahead);
    }

    public static Vec3 forwardOrigin(ServerPlayer caster, double ahead) {
        // The cast selects the LivingEntity version; without it this method would call itself.
        return forwardOrigin((LivingEntity) caster, ahead);
    }

    public static void handSpew(ServerLevel level, ServerPlayer caster, FlightSpec spec,
            double reach, float damage) {
        // The cast selects the LivingEntity version; without it this method would call itself.
        handSpew(level, (LivingEntity) caster, spec, reach, damage);
    }

    public static void handSpew(ServerLevel level, ServerPlayer caster, FlightSpec spec,
            double reach, float damage, boolean catchLike) {
        // The cast selects the LivingEntity version; without it this method would call itself.
        handSpew(level, (LivingEntity) caster, spec, reach, damage, catchLike);
    }
}
