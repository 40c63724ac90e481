package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.compat.PoiseStanceIntegration;
import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.vfx.flight.Flight;
import com.bk.spellcraft.vfx.flight.FlightBodyGeometry;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.MarbleDraw;
import com.bk.spellcraft.vfx.flight.School;
import com.bk.spellcraft.vfx.flight.VolleyState;
import com.bk.spellcraft.vfx.registry.WAEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A flying spell head. The client draws its shape (or a flight marble) along
 * the path; the server sweeps the head through the world, cuts the entities
 * it meets and fires the {@link #onImpact} callback where it lands.
 */
public class SurgeEntity extends Projectile {

    private static final EntityDataAccessor<Byte> SHAPE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> QUIET =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> PALETTE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> VERTICAL =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> R_FROM =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> R_TO =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPAN =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means not expiring; otherwise it holds the game time the fade began.
     */
    private static final EntityDataAccessor<Long> EXPIRY_START =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.LONG);
    public static final int EXPIRY_FADE_TICKS = 8;
    private static final EntityDataAccessor<Byte> GROUNDED =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    /** Tilt of the arc plane about the flight axis, degrees. */
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** Degrees per tick, added to ROLL while the surge flies. */
    private static final EntityDataAccessor<Float> SPIN =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** What the head renders as. */
    private static final EntityDataAccessor<Byte> BODY =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.INT);
    /** Head size over its life. */
    private static final EntityDataAccessor<Float> BODY_FROM =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    // ---- Flight palette (body = MARBLE), synced so the client can rebuild
    //      the FlightSpec ---------------------------------------------------
    private static final EntityDataAccessor<Byte> FLIGHT_SCHOOL =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> FLIGHT_TIER =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    /** Raw body length. */
    private static final EntityDataAccessor<Float> FLIGHT_L =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FLIGHT_RW =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FLIGHT_RIBBON =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> FLIGHT_TRAIL =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> FLIGHT_FIGURE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> FLIGHT_TILT =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** Orbiting satellite count (0 = none). */
    private static final EntityDataAccessor<Byte> FLIGHT_SATS =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    // ---- Satellite geometry, synced so the client draws the same orbit ----
    private static final EntityDataAccessor<Float> SAT_R =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SAT_L =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SAT_SPIN =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** Body roll rate about the flight axis, per tick. */
    private static final EntityDataAccessor<Float> FLIGHT_ROLL =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** Length stretch factor. */
    private static final EntityDataAccessor<Float> FLIGHT_SX =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    /** bit0=shooting streaks, bit1=fxFire cinders. */
    private static final EntityDataAccessor<Byte> FLIGHT_STREAK =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BYTE);
    /** Size carried into the rebuilt FlightSpec. */
    private static final EntityDataAccessor<Float> FLIGHT_SIZE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);

    // ---- Sway: a geometric path OFFSET applied on top of the straight delta.
    //      All zero keeps the straight path.
    private static final EntityDataAccessor<Float> SWAY_ORBIT =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SWAY_WOBBLE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SWAY_SLITHER =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SWAY_LOB =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SWAY_FLY =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SWAY_PHASE =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.INT);
    /** Last applied sway offset, to turn the position formula into a delta. */
    private Vec3 swayLast = Vec3.ZERO;
    // ---- Client-side flight history for the trail and the removal ghost ----
    /** Raw per-tick position history, newest first. */
    private final ArrayDeque<Vec3> flightHist = new ArrayDeque<>();
    private int flightTick;

    private static final EntityDataAccessor<Float> BODY_TO =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.FLOAT);

    /** Synced left-hand flag for the spear. */
    private static final EntityDataAccessor<Boolean> SPEAR_LEFT =
            SynchedEntityData.defineId(SurgeEntity.class, EntityDataSerializers.BOOLEAN);

    private static final double BEAD_DENSITY = 7.0;
    private static final int BEADS_MIN = 24;
    private static final int BEADS_MAX = 190;
    private static final double SUBSTEP_SPACING = 0.45;
    private static final int SUBSTEP_MAX = 5;
    /**
     * Ticks since spawn on each side, including the fade.
     */
    private int age;
    private float damage;

    public SurgeEntity spearLeft(boolean left) { entityData.set(SPEAR_LEFT, left); return this; }
    public boolean spearLeft() { return entityData.get(SPEAR_LEFT); }

    private boolean pierce = true;
    /** Distance that ends the flight regardless of lifetime. */
    private double range;
    private double flown;
    /** Targets already cut; skipped unless {@link #repeatHits} lets them be hit again. */
    private final Set<Entity> pierced = Collections.newSetFromMap(new IdentityHashMap<>());

    private Consumer<Vec3> onImpact;
    /** Called server side with each new position of a surviving surge. */
    private Consumer<Vec3> onTravel;
    /** Called per living thing the head cuts. */
    private Consumer<LivingEntity> onContact;
    /**
     * Set once the surge has detonated, expired or flown home; it stops further cutting and
     * detonation.
     */
    private boolean spent;

    public SurgeEntity onContact(Consumer<LivingEntity> hit) { this.onContact = hit; return this; }

    // ---- Return: out a distance, then back to the caster.
    private LivingEntity returnTo;
    private double returnAfter;
    private double flownAll;
    private boolean returning;

    /** Shared by the surges of one volley so they coordinate their hits.
     *  Null = each surge hits independently. */
    private VolleyState sharedHits;

    public SurgeEntity(EntityType<? extends SurgeEntity> type, Level level) {
        super(type, level);
        // With noPhysics and no gravity, all motion comes from tickCaptured.
        this.noPhysics = true;
    }

    // ------------------------------------------------------------------ birth

    /** At a point, with a world - chainable with heading/hits/onImpact. */
    public static SurgeEntity of(Level level, Vec3 at, SurgeShape shape, SurgePalette palette) {
        SurgeEntity e = new SurgeEntity(WAEntities.SURGE.get(), level);
        e.setPos(at.x, at.y, at.z);
        e.entityData.set(SHAPE, (byte) shape.ordinal());
        e.entityData.set(PALETTE, (byte) palette.ordinal());
        return e;
    }

    public SurgeEntity heading(Vec3 dir, float speed) {
        this.setDeltaMovement(dir.normalize().scale(speed));
        return this;
    }

    public SurgeEntity heading(float yaw, float pitch, float speed) {
        // Minecraft angles: yaw 0 heads +Z, yaw 90 heads -X, and positive pitch heads down.
        float yr = yaw * Mth.DEG_TO_RAD;
        float pr = pitch * Mth.DEG_TO_RAD;
        float cp = Mth.cos(pr);
        return heading(new Vec3(-Mth.sin(yr) * cp, -Mth.sin(pr), Mth.cos(yr) * cp), speed);
    }

    public SurgeEntity radius(float from, float to) {
        this.entityData.set(R_FROM, from);
        this.entityData.set(R_TO, to);
        return this;
    }

    public SurgeEntity span(float radians) { this.entityData.set(SPAN, radians); return this; }

    public SurgeEntity vertical() { this.entityData.set(VERTICAL, (byte) 1); return this; }

    /** Same plane as {@link #vertical} at an arbitrary tilt. 0 is horizontal,
     *  90 vertical. */
    public SurgeEntity roll(float deg) { this.entityData.set(ROLL, deg); return this; }

    /** Roll rate in degrees per tick - the arc turns while it flies. */
    public SurgeEntity spin(float degPerTick) { this.entityData.set(SPIN, degPerTick); return this; }

    /** The head's render and its size over its flight (from -> to). */
    public SurgeEntity body(SurgeBody b, int rgb, float from, float to) {
        this.entityData.set(BODY, (byte) b.ordinal());
        this.entityData.set(COLOR, rgb);
        this.entityData.set(BODY_FROM, from);
        this.entityData.set(BODY_TO, to);
        return this;
    }

    public SurgeEntity body(SurgeBody b, int rgb, float size) {
        return body(b, rgb, size, size);
    }

    /** Full flight palette from a {@link FlightSpec} (body = MARBLE); also
     *  quiets the arc. The body colour is the school's stops[4]. */
    public SurgeEntity flight(FlightSpec spec) {
        this.entityData.set(BODY, (byte) SurgeBody.MARBLE.ordinal());
        this.entityData.set(COLOR, spec.school().stops[4]);
        this.entityData.set(BODY_FROM, spec.bodyL());
        this.entityData.set(BODY_TO, spec.bodyL());
        // Hit radius derived from the body length, with a floor for small bodies.
        float need = spec.isBlade()
                ? Math.max(0.4f, spec.bodyL() * 0.45f)
                : Math.max(0.3f, spec.bodyL() * 0.32f + 0.12f);
        // Example: a blade with bodyL 2 gets 0.9 and a non-blade with bodyL 1 gets 0.44.
        // Non-blades shorter than about 0.56 fall to the 0.3 floor.
        this.entityData.set(R_FROM, need);
        this.entityData.set(R_TO, need);
        this.entityData.set(FLIGHT_SCHOOL, (byte) spec.school().ordinal());
        this.entityData.set(FLIGHT_TIER, (byte) spec.tier().ordinal());
        this.entityData.set(FLIGHT_L, spec.rawL());
        this.entityData.set(FLIGHT_RW, spec.rw());
        this.entityData.set(FLIGHT_RIBBON, spec.ribbon());
        this.entityData.set(FLIGHT_TRAIL, spec.trail());
        this.entityData.set(FLIGHT_FIGURE, (byte) spec.figure().ordinal());
        this.entityData.set(FLIGHT_TILT, spec.tilt());
        this.entityData.set(FLIGHT_ROLL, spec.roll());
        this.entityData.set(FLIGHT_SX, spec.sx());
        this.entityData.set(FLIGHT_STREAK, (byte) ((spec.streak() ? 1 : 0) | (spec.fxFire() ? 2 : 0)));
        this.entityData.set(FLIGHT_SIZE, spec.size());
        this.entityData.set(QUIET, (byte) 1);
        return this;
    }

    /** Path sway: orbit, wobble, slither and a lob arc spread over
     *  {@code flyTicks}; {@code phase} offsets the pattern. */
    public SurgeEntity sway(float orbitR, float wobbleR, float slitherAmp, float lobAmp,
                            int flyTicks, int phase) {
        entityData.set(SWAY_ORBIT, orbitR);
        entityData.set(SWAY_WOBBLE, wobbleR);
        entityData.set(SWAY_SLITHER, slitherAmp);
        entityData.set(SWAY_LOB, lobAmp);
        // At least 1, because this value divides the lob progress here and in the range snap.
        entityData.set(SWAY_FLY, Math.max(1, flyTicks));
        entityData.set(SWAY_PHASE, phase);
        return this;
    }

    /** The sway offset of this surge at the given tick. */
    private Vec3 swayAt(int tick) {
        return flightOffset(tick, entityData.get(SWAY_ORBIT), entityData.get(SWAY_WOBBLE),
                entityData.get(SWAY_SLITHER), entityData.get(SWAY_LOB), entityData.get(SWAY_FLY),
                entityData.get(SWAY_PHASE), getDeltaMovement());
    }

    /** Pure sway offset for a tick. The basis rides the flight direction;
     *  the lob adds a parabolic upward term over {@code flyTicks}. */
    public static Vec3 flightOffset(int tick, float orbitR, float wobbleR,
                                    float slitherAmp, float lobAmp, int flyTicks, int phase,
                                    Vec3 delta) {
        // Returns the shared Vec3.ZERO instance, not an equal vector, when every amplitude is
        // zero. The identity check in tickCaptured depends on this.
        if (orbitR == 0 && wobbleR == 0 && slitherAmp == 0 && lobAmp == 0) return Vec3.ZERO;
        Vec3 fwd = delta.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : delta.normalize();
        // Near-vertical flight uses z as the reference so the cross product does not collapse.
        Vec3 ref = Math.abs(fwd.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 lat = fwd.cross(ref).normalize();
        Vec3 ver = lat.cross(fwd);                 // orthonormal basis around the flight direction
        Vec3 off = Vec3.ZERO;
        // The orbit period is 2π/0.18, about 35 ticks. Each phase step adds π, so odd phases start
        // on the opposite side.
        if (orbitR != 0)
            off = off.add(ver.scale(Math.sin(tick * 0.18 + phase * Math.PI) * orbitR))
                     .add(lat.scale(Math.cos(tick * 0.18 + phase * Math.PI) * orbitR));
        if (wobbleR != 0)
            off = off.add(ver.scale(Math.sin(tick * 0.31 + phase * 2.1) * wobbleR))
                     .add(lat.scale(Math.cos(tick * 0.23 + phase * 1.3) * wobbleR));
        if (slitherAmp != 0) {
            // the horizontal lateral carries the slither, with a small vertical bob on top
            Vec3 lat2 = new Vec3(-fwd.z, 0, fwd.x);
            if (lat2.lengthSqr() > 1e-8) lat2 = lat2.normalize();
            // The bob reaches 0.04 blocks whatever the amplitude.
            off = off.add(0, 0.04 * Math.abs(Math.sin(tick * 0.5)), 0)
                     .add(lat2.scale(Math.sin(tick * 0.28 + phase) * slitherAmp));
        }
        if (lobAmp != 0) {
            double u = Math.max(0, Math.min(1, (double) tick / Math.max(1, flyTicks)));
            // Peaks at lobAmp halfway through. Example: lobAmp 2, flyTicks 30 gives 2 at tick 15,
            // and 0 at tick 30 and after.
            off = off.add(0, 4 * lobAmp * u * (1 - u), 0);
        }
        return off;
    }

    /** Orbiting satellites with their radius, size and spin. */
    public SurgeEntity satellites(int count, float radius, float sizeL, float spin) {
        satellites(count);
        entityData.set(SAT_R, radius);
        entityData.set(SAT_L, sizeL);
        entityData.set(SAT_SPIN, spin);
        return this;
    }
    public float satelliteRadius() { return entityData.get(SAT_R); }
    public float satelliteSize()   { return entityData.get(SAT_L); }
    public float satelliteSpin()   { return entityData.get(SAT_SPIN); }

    /** The sway phase the cast assigned. */
    public int swayPhase() { return entityData.get(SWAY_PHASE); }
    public float flightRoll() { return entityData.get(FLIGHT_ROLL); }
    public float flightSx() { return entityData.get(FLIGHT_SX); }
    public boolean flightStreak() { return (entityData.get(FLIGHT_STREAK) & 1) != 0; }

    /** The synced anatomy reassembled into a spec. */
    public FlightSpec flightSpec() {
        // The values between trail and figure are not synced; clients always rebuild with these
        // fixed numbers.
        return new FlightSpec(
                School.byOrdinal(entityData.get(FLIGHT_SCHOOL)),
                FlightSpec.Tier.byOrdinal(entityData.get(FLIGHT_TIER)),
                entityData.get(FLIGHT_L), entityData.get(BODY_FROM), entityData.get(FLIGHT_RW),
                entityData.get(FLIGHT_RIBBON), entityData.get(FLIGHT_TRAIL),
                0, 0, 1f, 0f, 0f, 1f, 0, 0,
                FlightSpec.Figure.byOrdinal(entityData.get(FLIGHT_FIGURE)), entityData.get(FLIGHT_TILT),
                entityData.get(FLIGHT_ROLL), entityData.get(FLIGHT_SX),
                (entityData.get(FLIGHT_STREAK) & 1) != 0, (entityData.get(FLIGHT_STREAK) & 2) != 0,
                entityData.get(FLIGHT_SIZE));
    }

    /** Position history, newest first: index 0 is the current sample. */
    public List<Vec3> flightHist() { return new ArrayList<>(flightHist); }

    /** Client flight tick counter (0 for flight-less entities). */
    public int flightTick() { return flightTick; }

    /** Per-tick client upkeep: record the position history, then draw the
     *  trail and any satellites. */
    private void flightClientTick() {
        FlightSpec sp = flightSpec();
        // History keeps ribbon + 1 samples, 13 with the default ribbon of 12. flightHist() hands
        // out a copy.
        flightHist.addFirst(position());
        while (flightHist.size() > sp.ribbon() + 1) flightHist.removeLast();
        flightTick++;
        Vec3 d = getDeltaMovement();
        Vec3 dir = d.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : d.normalize();
        Flight.trail(sp, flightHist(), dir, d, false, flightTick, getId());
        int nSats = entityData.get(FLIGHT_SATS);
        if (nSats > 0)
            Flight.satellites(sp, position(), dir, d,
                    flightTick, nSats, satelliteSize(), satelliteRadius(), satelliteSpin());
    }

    /** Orbiting satellite count, clamped to 0..8. */
    public int satelliteCount() { return entityData.get(FLIGHT_SATS); }
    public SurgeEntity satellites(int n) {
        entityData.set(FLIGHT_SATS, (byte) Math.max(0, Math.min(8, n)));
        return this;
    }

    /** The head follows the surface beneath it. */
    public SurgeEntity grounded() {
        this.entityData.set(GROUNDED, (byte) 1);
        return this;
    }

    public SurgeEntity lifetime(int ticks) {
        this.entityData.set(LIFETIME, Math.max(1, ticks));
        return this;
    }

    /** Travel range: the distance that ends the flight. */
    public SurgeEntity range(double blocks) { this.range = Math.max(0, blocks); return this; }

    /** Hit memory shared across a whole volley. */
    public SurgeEntity sharedHits(VolleyState state) { this.sharedHits = state; return this; }

    /** Owner + damage in one call; also captures the owner's delayed cast and
     *  current impact. */
    public SurgeEntity hits(LivingEntity owner, float amount) {
        // Delayed cast and impact are captured at this call. A surge built without hits has no
        // owner and keeps NONE for both.
        setOwner(owner);
        this.damage = amount;
        this.delayedCast = DelayedCast.capture(owner);
        this.impact = Impact.current(owner);
        return this;
    }

    /** Captured from the caster in {@link #hits}. */
    private Impact impact = Impact.NONE;

    /** The server tick runs through this, captured in {@link #hits}. */
    private DelayedCast delayedCast = DelayedCast.NONE;

    /** When set, struck entities are not hurt directly and the volley's hit
     *  memory is left alone. */
    private boolean explodes;
    public SurgeEntity explodes(boolean e) { this.explodes = e; return this; }
    public Impact impact() { return impact; }

    /** Stop flying at the first target instead of piercing through. */
    public SurgeEntity stopOnHit() { this.pierce = false; return this; }

    private int repeatHitTicks;
    /** When repeatHits is set, a cut thing becomes hittable again after that
     *  many ticks. */
    private final Map<Entity, Integer> lastContact = new IdentityHashMap<>();

    /**
     * At least 1, because 0 is what selects once-per-target cutting.
     */
    public SurgeEntity repeatHits(int ticks) { this.repeatHitTicks = Math.max(1, ticks); return this; }

    public SurgeEntity onImpact(Consumer<Vec3> action) { this.onImpact = action; return this; }

    /** The given position without the current sway offset. */
    public Vec3 flightBase(Vec3 instant) { return instant.subtract(swayLast); }
    /** Path tap for trails. */
    public SurgeEntity onTravel(Consumer<Vec3> sample) { this.onTravel = sample; return this; }

    public boolean isReturning() { return returning; }

    public SurgeEntity returnsTo(LivingEntity caster, double blocks) {
        this.returnTo = caster;
        this.returnAfter = blocks;
        return this;
    }

    public SurgeEntity spawn() {
        level().addFreshEntity(this);
        return this;
    }

    // ------------------------------------------------------ geometry + render

    public SurgeShape shape() { return SurgeShape.byOrdinal(entityData.get(SHAPE)); }

    public SurgePalette palette() { return SurgePalette.byOrdinal(entityData.get(PALETTE)); }

    public boolean isVertical() { return entityData.get(VERTICAL) != 0; }
    public boolean isGrounded() { return entityData.get(GROUNDED) != 0; }

    public int lifeTicks() { return Math.max(1, entityData.get(LIFETIME)); }

    public float lifeFraction() {
        // Capped at 1, so sizes hold their end value through the fade.
        return Math.min(1f, (float) age / lifeTicks());
    }

    public float lifeFraction(float partial) {
        return Math.min(1f, (age + partial) / lifeTicks());
    }

    public SurgeEntity quietBody() {
        this.entityData.set(QUIET, (byte) 1);
        return this;
    }

    public SurgeBody body() { return SurgeBody.byOrdinal(entityData.get(BODY)); }

    public int tint() { return entityData.get(COLOR); }

    public float bodySize(float partial) {
        float f = lifeFraction(partial);
        float a = entityData.get(BODY_FROM);
        return a + (entityData.get(BODY_TO) - a) * f;
    }

    public float ageWith(float partial) { return age + partial; }

    @Override public boolean isNoGravity() { return true; }
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // 16384 is 128 squared, so the surge renders up to 128 blocks away.
        return dist < 16384.0;
    }
    /**
     * Nothing beyond the base entity data is saved or loaded.
     */
    @Override protected void readAdditionalSaveData(CompoundTag t) {}
    @Override protected void addAdditionalSaveData(CompoundTag t) {}

    // ------------------------------------------------------- the live surface

    /** The head's live radius. */
    public float radiusNow() {
        float f = lifeFraction();
        float a = entityData.get(R_FROM), b = entityData.get(R_TO);
        // Example with the defaults 1.6 to 4.2 and lifetime 34: at age 17 the radius is 2.9.
        return a + (b - a) * f;
    }

    /** Where the head stands right now: the shape's lead ahead of the centre. */
    public Vec3 headPos() {
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1.0e-6) return position();
        return position().add(v.normalize().scale(shape().lead(radiusNow())));
    }

    @Override
    public void tick() {
        if (level().isClientSide) { tickCaptured(); return; }
        // Server ticks run inside the delayed cast captured by hits(), with the owner when it is
        // living and null otherwise. The client ticks directly.
        delayedCast.run(this.getOwner() instanceof LivingEntity living ? living : null, this::tickCaptured);
    }

    private void tickCaptured() {
        super.tick();
        age++;

        // A fading surge no longer moves; it is discarded once the fade is done.
        if (isExpiring()) {
            // Discard comes EXPIRY_FADE_TICKS game ticks after the fade began; a start of 1000 is
            // removed at 1008. age keeps counting during the fade.
            if (!level().isClientSide && expiryAlpha(0f) <= 0f) discard();
            return;
        }
        // age is raised before this test. With the default lifetime of 34, the surge moves on ages
        // 1 to 34 and starts fading at 35 without impact.
        if (age > lifeTicks()) {
            if (!level().isClientSide) expireWithoutImpact();
            return;
        }

        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // Sway: revert last tick's offset, apply this one. swayAt returns the
        // Vec3.ZERO instance when no sway is set, so non-swaying surges skip this.
        Vec3 s = swayAt(age);
        if (s != Vec3.ZERO || swayLast != Vec3.ZERO) {
            // Only the change in offset is added. Example: last offset (0, 0.5, 0) and this one
            // (0, 0.8, 0) raise to by 0.3.
            to = to.add(s.subtract(swayLast));
            swayLast = s;
        }
        // Travel-range end: snap to the exact distance and end this tick.
        boolean endThisTick = false;
        // A range of 0, the default, means no range end; range() never stores a negative value.
        if (range > 0 && !level().isClientSide) {
            double step = getDeltaMovement().length();
            if (flown + step >= range) {
                // Example: range 10, flown 9.2, step 1.5 gives rem 0.8 and fr ≈ 0.53, so the surge
                // stops 0.8 blocks on. A zero step keeps fr at 0.
                double rem = Math.max(0, range - flown);
                double fr = step < 1e-6 ? 0 : rem / step;
                to = from.lerp(to, fr);
                // The lob offset is parabolic; remove the part the lerp carried along.
                float lob = entityData.get(SWAY_LOB);
                if (lob != 0) {
                    int fly2 = entityData.get(SWAY_FLY);
                    double u0 = Mth.clamp(((double) (age - 1)) / fly2, 0, 1);
                    double u1 = Mth.clamp(((double) age) / fly2, 0, 1);
                    // fly2 is never zero, because sway() stores at least 1 and the default is 30.
                    // Example: lob 2, fly 30, age 15, fr 0.5 gives u0 ≈ 0.467 and u1 0.5, so resid
                    // ≈ 8 × lerp(0.5, 0.249, 0.25) ≈ 1.996.
                    double resid = 4 * lob * Mth.lerp(fr, u0 * (1 - u0), u1 * (1 - u1));
                    to = to.add(0, -resid, 0);
                }
                endThisTick = true;
            }
            // flown grows by the full step even on the snapped tick. That is harmless, since the
            // flight ends this tick.
            flown += step;
        }

        // Return: out to returnAfter, then back to wherever the caster is.
        if (returnTo != null && !level().isClientSide) {
            double step = getDeltaMovement().length();
            flownAll += step;
            if (returning) {
                // Always aim at the caster, re-derived every tick.
                Vec3 home = returnTo.position().add(0, returnTo.getBbHeight() * 0.6, 0);
                Vec3 toHome = home.subtract(from);
                // Within 1.4 blocks of the aim point at 60% of the caster's height, or once the
                // caster is dead, the surge ends without detonating or fading. The landing burst
                // needs a nonzero step to normalize.
                if (toHome.length() < 1.4 || !returnTo.isAlive()) {
                    spent = true;   // flown home - not a detonation at the hand
                    FlightSpec fs = flightSpec();
                    if (fs != null && step > 1e-6 && level() instanceof ServerLevel sl)
                        FlightPacket.landing(sl, fs, from, getDeltaMovement().normalize(), true);
                    discard();
                    return;
                }
                if (step > 1e-6) {
                    // Banked, not a snap: keep most of the flight, lean the rest to the caster.
                    heading(getDeltaMovement().normalize().scale(0.72)
                                    .add(toHome.normalize().scale(0.28)).normalize(), (float) step);
                    to = from.add(getDeltaMovement());
                }
            } else if (flownAll >= returnAfter) {
                turnBack(from);
                to = from.add(getDeltaMovement());   // the reflected flight, this same tick
            }
        }

        // Grounded heads sit just above the surface below them.
        if (isGrounded()) {
            // The ground is searched from last tick's height at the new x and z. With no ground in
            // reach, the head keeps its height.
            Float gy = surfaceUnder(level(), to.x, from.y, to.z);
            if (gy != null) to = new Vec3(to.x, gy + 0.1, to.z);
        }

        // The client only draws. Collision, range, return and callbacks run on the server, while
        // sway and grounding run on both sides.
        if (level().isClientSide) {
            if (body() == SurgeBody.MARBLE) flightClientTick();
            drawArc();
        } else if (!spent) {
            // Collide from the head: the shape's lead ahead of the centre, or
            // for a blade a fixed fraction of its body length.
            Vec3 m = getDeltaMovement();
            Vec3 lead = m.lengthSqr() < 1e-6 ? Vec3.ZERO
                    : m.normalize().scale(shape().lead(radiusNow()));
            FlightSpec bs = flightSpec();
            if (bs != null && bs.isBlade() && m.lengthSqr() >= 1e-6)
                lead = m.normalize().scale(bs.bodyL() * 13.0 / 32.0);
            Vec3 headFrom = from.add(lead);
            Vec3 headTo   = to.add(lead);
            Vec3 gameplayTo = headTo;
            // Only the block clip uses the widened end; entity cuts and the final position still
            // use headTo.
            if (endThisTick && this.entityData.get(SWAY_LOB) != 0) {
                // Extend the final lobbed step slightly so the block clip reaches its end.
                Vec3 blockDelta = headTo.subtract(headFrom);
                if (blockDelta.lengthSqr() > 1e-12) {
                    gameplayTo = headTo.add(blockDelta.normalize().scale(1e-5));
                }
            }
            HitResult segment = level().clip(new ClipContext(headFrom, gameplayTo,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 solidTo = segment.getType() == HitResult.Type.MISS ? headTo : segment.getLocation();
            // Entities first, up to the block the head reaches.
            Vec3 cutAt = cutAlong(headFrom, solidTo);
            // A non-piercing surge stops at the first contact. Its centre is set back by lead so
            // the head sits on the point, and it detonates there.
            if (cutAt != null && !pierce) {
                setPos(cutAt.subtract(lead));
                detonate(cutAt);
                discard();
                return;
            }
            if (segment.getType() != HitResult.Type.MISS) {
                // An outbound surge that will return does not detonate on a block. It turns back
                // and returns before setPos, so it stays at from for this tick. Once returning, a
                // block hit detonates as usual.
                if (returnTo != null && !returning) { turnBack(from); return; }
                setPos(segment.getLocation().subtract(lead));
                detonate(segment.getLocation());
                discard();
                return;
            }

            // Reaching the range with nothing hit fades the surge out with no impact callback.
            if (endThisTick) {
                setPos(to);
                expireWithoutImpact();
                return;
            } else {
                if (onTravel != null) {
                    // A failing trail callback is logged and the surge keeps flying.
                    try { onTravel.accept(to); } catch (RuntimeException e) {
                        SpellCraftMod.LOGGER.error("surge trail failed", e);
                    }
                }
            }
            setPos(to.x, to.y, to.z);
            return;
        }

        setPos(to.x, to.y, to.z);
    }

    // ------------------------------------------------------------- client arc

    /** Draws the shape as particles in the plane across the flight direction,
     *  sub-stepped over the distance moved since the last tick. */
    private void drawArc() {
        // Quiet surges, including every surge set up by flight(), draw no arc.
        if (entityData.get(QUIET) != 0) return;
        SurgeShape shape = shape();
        if (shape == SurgeShape.NONE) return;
        Vec3 f = getDeltaMovement();
        if (f.lengthSqr() < 1.0e-6) return;
        f = f.normalize();

        // The shape plane is perpendicular to the flight direction; VERTICAL
        // swaps the sweep and perp axes.
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        // Flying straight up or down makes the cross product vanish, so x becomes the sweep axis.
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        Vec3 sweep = isVertical() ? up : right;
        Vec3 perp  = isVertical() ? right : up;

        // Static tilt (ROLL) plus continuous spin (SPIN).
        float tilt = entityData.get(ROLL) + entityData.get(SPIN) * age;
        // Rotates sweep and perp within the shape plane; both stay unit length and perpendicular.
        if (tilt != 0f) {
            double c = Math.cos(tilt * Mth.DEG_TO_RAD), s = Math.sin(tilt * Mth.DEG_TO_RAD);
            Vec3 s2 = sweep.scale(c).add(perp.scale(s));
            perp = perp.scale(c).subtract(sweep.scale(s));
            sweep = s2;
        }

        double R = radiusNow();
        double span = entityData.get(SPAN);

        // Bead count follows the drawn length of the shape.
        int beads = (int) Math.ceil(shape.drawnLength(R, span) * BEAD_DENSITY);
        // Example: a drawn length of 10 gives 70 beads, 2 gives 14 raised to 24, and 40 gives 280
        // capped at 190.
        beads = Mth.clamp(beads, BEADS_MIN, BEADS_MAX);

        ParticleOptions p = palette().particle();
        Vec3 at = position();

        // Fill the distance moved since last tick with intermediate copies.
        Vec3 prev = new Vec3(this.xo, this.yo, this.zo);
        int steps = 1;
        {
            Vec3 step = at.subtract(prev);
            double swept = step.length();
            // Example: moving 1.6 blocks gives 4 copies; moving 3 blocks gives 7, capped at 5.
            steps = (int) Mth.clamp(Math.ceil(swept / SUBSTEP_SPACING), 1, SUBSTEP_MAX);
        }

        for (int s = 0; s < steps; s++) {
            boolean head = s == steps - 1;
            // Copies sit at (s+1)/steps along the move, so the last is the current position and
            // the previous position is not redrawn.
            Vec3 c = (steps == 1) ? at : prev.add(at.subtract(prev)
                    .scale((double) (s + 1) / steps));
            // n is at least 3 and beads at least 24, so n - 1 below is never zero.
            int n = head ? beads : Math.max(3, beads / 2);
            for (int i = 0; i < n; i++) {
                // -1..1 along the sweep
                double t = -1 + (2.0 * i / (n - 1));
                Vec3 off = shape.beadAt(t, sweep, f, perp, R, span);
                Vec3 pt = c.add(off);
                level().addParticle(p, pt.x, pt.y, pt.z, 0, 0, 0);
            }
        }
    }

    /**
     * Cuts the entities the head meets along the segment, nearest first.
     * <p>
     * Returns the FIRST contact point, or null when nothing was met.
     */
    private Vec3 cutAlong(Vec3 from, Vec3 to) {
        // With no damage and no onContact nothing is cut, so entities never stop such a surge,
        // even after stopOnHit. Only blocks, range and lifetime end it.
        if (damage <= 0 && onContact == null) return null;
        double r = radiusNow();
        // An unrolled horizontal arc is flatter vertically.
        double vr = (entityData.get(ROLL) == 0f && !isVertical()) ? r * 0.55 : r;
        // A marble's reach is its body bound, tested against the body itself.
        FlightSpec core = flightSpec();
        boolean marble = body() == SurgeBody.MARBLE && !core.isBlade();
        // The marble's body bound replaces both reaches and drops the extra 0.2 padding.
        if (marble) { r = vr = FlightBodyGeometry.bound(core); }
        AABB swept = new AABB(from, to).inflate(r, vr, r)
                .inflate(marble ? 0.0 : 0.2);
        Entity owner = getOwner();
        List<Contact> hits = new ArrayList<>();
        for (Entity e : level().getEntities(this, swept, this::canCut)) {
            if (e == owner) continue;
            // Once per target by default; repeatHits re-cuts at a cadence.
            if (repeatHitTicks == 0 ? pierced.contains(e)
                    : age - lastContact.getOrDefault(e, -repeatHitTicks) < repeatHitTicks) continue;

            AABB box = e.getBoundingBox();
            AABB grown = box.inflate(r + 0.2, vr + 0.2, r + 0.2);
            Vec3 dot;
            if (marble) {
                // The contact test uses the body's orientation at this age: roll rate times age,
                // plus tilt, plus π per sway phase. FIRE, BASALT and GRAVITY bodies turn a further
                // 0.175 per tick.
                double roll = age * entityData.get(FLIGHT_ROLL) + core.tilt()
                        + swayPhase() * Math.PI;
                if (core.school() == School.FIRE
                        || core.school() == School.BASALT
                        || core.school() == School.GRAVITY)
                    roll += age * 0.175;
                double t = FlightBodyGeometry.contact(core,
                        from, to, getDeltaMovement(), roll, box);
                // NaN from the geometry means the body misses this box.
                dot = Double.isNaN(t) ? null : from.lerp(to, t);
            } else {
                // A head that starts inside the padded box meets the target at from.
                dot = grown.contains(from) ? from
                        : (Vec3) grown.clip(from, to).orElse(null);
            }
            if (dot == null) continue;
            // No block between the contact point and the target's box.
            Vec3 inBox = new Vec3(Mth.clamp(dot.x, box.minX, box.maxX),
                    Mth.clamp(dot.y, box.minY, box.maxY), Mth.clamp(dot.z, box.minZ, box.maxZ));
            // A cut needs a clear line from the contact point to the nearest point of the target's
            // box; a block in between skips the target.
            if (level().clip(new ClipContext(dot, inBox, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS)
                continue;
            hits.add(new Contact(e, dot));
        }

        // Nearest first, so a non-piercing surge cuts only the closest target and returns its
        // point.
        hits.sort(Comparator.comparingDouble(c -> from.distanceToSqr(c.point())));
        Vec3 first = null;
        for (Contact hit : hits) {
            Entity e = hit.target();
            // Every cut target joins pierced, even with repeatHits, which also keeps canHitEntity
            // from reporting it. turnBack clears pierced but not lastContact.
            pierced.add(e);
            if (repeatHitTicks > 0) lastContact.put(e, age);
            if (damage > 0) cut(e, owner);
            if (onContact != null && e instanceof LivingEntity living) onContact.accept(living);
            if (first == null) first = hit.point();
            if (!pierce) break;
        }
        return first;
    }

    /** Hurts one target, keeping its motion unchanged. */
    private void cut(Entity e, Entity owner) {
        long now = level().getGameTime();
        // The volley gate applies only to non-exploding surges. A target it refuses gets no hurt,
        // no motion reset and no poise hit.
        if (!explodes && sharedHits != null && !sharedHits.canHit(e.getUUID(), now)) return;
        Vec3 clean = e.getDeltaMovement();
        // Zeroing invulnerableTime lets several surges, or repeat cuts, land inside the hurt
        // cooldown. The cooldown is kept only for an exploding surge in a volley.
        if (!explodes || sharedHits == null) e.invulnerableTime = 0;
        // An exploding surge counts every cut as landed without calling hurt. An owned surge deals
        // indirect magic damage scaled by SpellPower.factor of the owner; an ownerless one deals
        // plain magic at the base amount.
        boolean ok = explodes ? true
                : owner instanceof LivingEntity o
                ? e.hurt(damageSources().indirectMagic(this, o),
                        damage * SpellPower.factor(o))
                : e.hurt(damageSources().magic(), damage);
        if (ok) {
            if (!explodes && sharedHits != null) {
                sharedHits.recordHit(e.getUUID(), now);
            }
            // Restoring the saved motion and clearing hurtMarked undoes the knockback from hurt,
            // so the target keeps its own velocity and no motion update is flagged for the hit.
            e.setDeltaMovement(clean);
            e.hurtMarked = false;
            // Poise impact applies only to non-exploding hits between living entities.
            if (!explodes && owner instanceof LivingEntity attacker && e instanceof LivingEntity victim)
                PoiseStanceIntegration.impactHit(victim, attacker, impact, position());
        }
    }

    /**
     * Allies of the owner are never cut; an ownerless surge can cut any living, pickable entity.
     */
    private boolean canCut(Entity e) {
        return e.isAlive() && e.isPickable() && e instanceof LivingEntity
                && (getOwner() == null || !e.isAlliedTo(getOwner()));
    }

    private void turnBack(Vec3 at) {
        returning = true;
        pierced.clear();                 // it must be able to meet the same things again
        Vec3 home = returnTo.position().add(0, returnTo.getBbHeight() * 0.6, 0);
        // The return speed is at least 0.2 blocks per tick. Right at the home point the heading is
        // left as it was.
        double speed = Math.max(0.2, getDeltaMovement().length());
        Vec3 d = home.subtract(at);
        if (d.lengthSqr() > 1.0e-6) heading(d.normalize(), (float) speed);
        // The return gets its own launch burst.
        FlightSpec fs = flightSpec();
        if (fs != null && level() instanceof ServerLevel sl)
            FlightPacket.launch(sl, fs, at, getDeltaMovement().normalize());
    }

    // ------------------------------------------------------------------ death

    public boolean isExpiring() {
        return entityData.get(EXPIRY_START) >= 0L;
    }

    public float expiryAlpha(float partial) {
        long start = entityData.get(EXPIRY_START);
        if (start < 0L) return 1f;
        return Mth.clamp(1f - (level().getGameTime() - start + partial) / EXPIRY_FADE_TICKS, 0f, 1f);
    }

    private void expireWithoutImpact() {
        // Clearing the callbacks and setting spent makes any later detonate do nothing.
        // EXPIRY_START is synced entity data, so clients fade too.
        if (spent || isExpiring()) return;
        spent = true;
        onImpact = null;
        onTravel = null;
        onContact = null;
        entityData.set(EXPIRY_START, level().getGameTime());
    }

    /** The ONLY way a surge's effect happens. It happens exactly once. */
    private void detonate(Vec3 at) {
        if (spent) return;
        spent = true;            // first, so a throw below cannot detonate it twice
        if (onImpact == null) return;
        try {
            Impact.with(
                    getOwner() instanceof LivingEntity living ? living : null,
                    impact,
                    () -> onImpact.accept(at));
        } catch (RuntimeException err) {          // one spell's bug is not the server's crash
            SpellCraftMod.LOGGER.error("surge impact failed", err);
        }
    }

    // ------------------------------------------------------------------ utils

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(SHAPE, (byte) 0);
        data.define(PALETTE, (byte) 0);
        data.define(VERTICAL, (byte) 0);
        data.define(R_FROM, 1.6f);
        data.define(R_TO, 4.2f);
        data.define(SPAN, 1.75f);
        data.define(LIFETIME, 34);
        data.define(EXPIRY_START, -1L);
        data.define(GROUNDED, (byte) 0);
        data.define(ROLL, 0f);
        data.define(SPIN, 0f);
        data.define(BODY, (byte) 0);
        data.define(COLOR, 0xFFFFFF);
        data.define(BODY_FROM, 0.8f);
        data.define(BODY_TO, 0.8f);
        data.define(QUIET, (byte) 0);
        data.define(FLIGHT_SCHOOL, (byte) 0);
        data.define(FLIGHT_TIER, (byte) 1);
        data.define(FLIGHT_L, 1f);
        data.define(FLIGHT_RW, 0.2f);
        data.define(FLIGHT_RIBBON, 12);
        data.define(FLIGHT_TRAIL, 1f);
        data.define(FLIGHT_FIGURE, (byte) 0);
        data.define(FLIGHT_TILT, 0f);
        data.define(FLIGHT_SATS, (byte) 0);
        data.define(SAT_R, 0.8f);
        data.define(SAT_L, 0.5f);
        data.define(SAT_SPIN, 0.2f);
        data.define(FLIGHT_ROLL, 0f);
        data.define(FLIGHT_SX, 1f);
        data.define(FLIGHT_STREAK, (byte) 0);
        data.define(FLIGHT_SIZE, 1f);
        data.define(SWAY_ORBIT, 0f);
        data.define(SWAY_WOBBLE, 0f);
        data.define(SWAY_SLITHER, 0f);
        data.define(SWAY_LOB, 0f);
        data.define(SWAY_FLY, 30);
        data.define(SWAY_PHASE, 0);
        data.define(SPEAR_LEFT, false);
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // Keeps the base projectile hit check from reporting entities already cut.
        return super.canHitEntity(e) && !pierced.contains(e);
    }

    /**
     * Hands the flight history to {@link MarbleDraw} as a ghost when a marble
     * is removed without expiring, so the trail does not vanish at once.
     */
    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // An expiring surge has already faded, so it leaves no ghost.
        if (isExpiring()) return;
        if (body() == SurgeBody.MARBLE && !flightHist.isEmpty())
            MarbleDraw.ghost(flightSpec(), flightHist(), position());
    }

    /** Top of the first solid block found within 12 blocks below y + 2,
     *  or null when there is none. */
    public static Float surfaceUnder(BlockGetter level, double x, double y, double z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(y + 2.0), Mth.floor(z));
        // The first block tested is one below floor(y + 2). For y 64.3 the scan covers blocks 65
        // down to 54, so the head can be lifted onto a block above it.
        for (int i = 0; i < 12; i++) {
            p.move(0, -1, 0);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                return (float) (p.getY() + 1.0);
        }
        return null;
    }
}
