package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.vfx.registry.WAEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A beam fired from a caster: it charges for {@code charge} ticks, then fires
 * until its lifetime runs out. Clients draw particle clusters at the muzzle and
 * at the shaft's end; the server damages living entities along the shaft.
 */
public class BeamEntity extends Entity {

    private static final EntityDataAccessor<Byte> STYLE = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> PALETTE = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PITCH = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    /** Degrees of yaw sweep per fired tick. */
    private static final EntityDataAccessor<Float> SWEEP = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    /** Cap on the beam's ray - blocks stop it earlier. */
    private static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.INT);
    /** Entity id of the caster the beam fires from; -1 means none. */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.INT);
    /** Growth speed of the shaft in blocks/tick. 0 = the shaft appears at full length. */
    private static final EntityDataAccessor<Float> TRAVEL = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MUZZLE_FORWARD = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MUZZLE_DROP = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);

    private static final double SHAFT_DENSITY = 2.4;
    private static final int SHAFT_MAX = 90;

    private int age;
    private LivingEntity caster;
    private float damage;
    private int hitEvery = 4;
    // The caster's captured scope; every server tick runs inside it.
    private DelayedCast delayedCast = DelayedCast.NONE;
    private com.bk.spellcraft.power.Impact impact =
            com.bk.spellcraft.power.Impact.NONE;
    private java.util.function.Consumer<Vec3> onTick;

    public BeamEntity(EntityType<? extends BeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static BeamEntity of(Level level, Vec3 at, BeamStyle style, SurgePalette palette) {
        BeamEntity beam = new BeamEntity(WAEntities.BEAM.get(), level);
        beam.setPos(at.x, at.y, at.z);
        // Style and palette travel as ordinal bytes, so reordering either enum changes what
        // clients see.
        beam.entityData.set(STYLE, (byte) style.ordinal());
        beam.entityData.set(PALETTE, (byte) palette.ordinal());
        return beam;
    }

    // Every setter returns the beam so an attack reads as one expression.

    public BeamEntity heading(float yawDegrees, float pitchDegrees) {
        this.entityData.set(YAW, yawDegrees);
        this.entityData.set(PITCH, pitchDegrees);
        return this;
    }

    public BeamEntity sweep(float degreesPerTick) {
        this.entityData.set(SWEEP, degreesPerTick);
        return this;
    }

    public BeamEntity width(float blocks) {
        this.entityData.set(WIDTH, blocks);
        return this;
    }

    public BeamEntity reach(float blocks) {
        this.entityData.set(REACH, blocks);
        return this;
    }

    /** How fast the shaft grows toward its end point once firing, in blocks per tick. */
    public BeamEntity travel(float blocksPerTick) {
        this.entityData.set(TRAVEL, blocksPerTick);
        return this;
    }

    public BeamEntity charge(int ticks) {
        // A negative charge is clamped to 0, which makes the beam fire on its first tick.
        this.entityData.set(CHARGE, Math.max(0, ticks));
        return this;
    }

    public BeamEntity lifetime(int ticks) {
        this.entityData.set(LIFETIME, Math.max(1, ticks));
        return this;
    }

    /** The caster the muzzle follows; null clears it. */
    public BeamEntity owner(Entity owner) {
        this.entityData.set(OWNER, owner == null ? -1 : owner.getId());
        return this;
    }

    /** Where the shaft leaves the owner: {@code forward} blocks ahead of the chest
     *  along the beam's yaw, {@code drop} below the chest. */
    public BeamEntity muzzleOffset(float forward, float drop) {
        this.entityData.set(MUZZLE_FORWARD, forward);
        this.entityData.set(MUZZLE_DROP, drop);
        return this;
    }

    /** Derives the muzzle offset that starts the shaft at {@code point}. */
    public BeamEntity muzzleAt(Entity owner, Vec3 point) {
        if (owner == null || point == null) return this;
        Vec3 chest = owner.position().add(0.0, owner.getEyeHeight() * 0.82, 0.0);
        double rad = Math.toRadians(this.entityData.get(YAW));
        Vec3 d = point.subtract(chest);
        // Projects the offset onto the yaw's forward axis (-sin, cos), the same axis muzzle()
        // uses. Any sideways part is dropped. At yaw 0, a point 2 blocks ahead in +z and 0.5 below
        // the chest gives forward 2 and drop 0.5. Call heading() first, because this reads YAW.
        double fwd = d.x * (-Math.sin(rad)) + d.z * Math.cos(rad);
        return muzzleOffset((float) fwd, (float) (-d.y));
    }

    public BeamEntity hits(LivingEntity caster, float damage, int everyTicks) {
        this.caster = caster;
        this.damage = damage;
        // At least 1, so the modulo in fireTick never divides by zero.
        this.hitEvery = Math.max(1, everyTicks);
        // Capture the caster's scope and impact once, when the beam is armed.
        this.delayedCast = DelayedCast.capture(caster);
        this.impact = com.bk.spellcraft.power.Impact.current(caster);
        return this;
    }

    public BeamEntity onTick(java.util.function.Consumer<Vec3> action) {
        this.onTick = action;
        return this;
    }

    public BeamEntity spawn() {
        level().addFreshEntity(this);
        return this;
    }

    public BeamStyle getStyle() {
        return BeamStyle.byId(this.entityData.get(STYLE));
    }

    public SurgePalette palette() {
        return SurgePalette.byOrdinal(this.entityData.get(PALETTE));
    }

    public float getWidth() { return this.entityData.get(WIDTH); }

    public float getReach() { return this.entityData.get(REACH); }

    public int getCharge() { return this.entityData.get(CHARGE); }

    public int getLifetime() { return Math.max(1, this.entityData.get(LIFETIME)); }

    /** Progress through the firing span, 0 when firing starts. */
    public float fireProgress() {
        // This is negative while charging. The max(1, ...) avoids division by zero when lifetime
        // is at most charge. With charge 10, lifetime 30 and age 15, progress is 0.25.
        return (float) (age - getCharge()) / Math.max(1, getLifetime() - getCharge());
    }

    public boolean isFiring() {
        return age >= getCharge();
    }

    /** True when an owner was set but is dead or no longer in the level. */
    private boolean ownerGone() {
        int id = this.entityData.get(OWNER);
        // With no owner set, the beam is never removed early and runs out its lifetime.
        if (id < 0) return false;
        Entity owner = level().getEntity(id);
        return owner == null || !owner.isAlive();
    }

    /** Where the shaft leaves the owner's chest, shifted by the muzzle offset;
     *  without a live owner, the beam's own position. */
    public Vec3 muzzle() {
        int id = this.entityData.get(OWNER);
        if (id >= 0) {
            Entity owner = level().getEntity(id);
            if (owner != null && owner.isAlive()) {
                Vec3 at = owner.position();
                double rad = Math.toRadians(this.entityData.get(YAW));
                double fwd = this.entityData.get(MUZZLE_FORWARD);
                return new Vec3(
                        at.x - Math.sin(rad) * fwd,
                        at.y + owner.getEyeHeight() * 0.82 - this.entityData.get(MUZZLE_DROP),
                        at.z + Math.cos(rad) * fwd);
            }
        }
        return position();
    }

    /** The current firing direction - base heading plus whatever sweep has
     *  elapsed since the charge gave way. */
    public Vec3 direction() {
        // Sweep is held at 0 during the charge. With sweep 2, charge 10 and age 25, the yaw has
        // turned 30 degrees.
        float swept = this.entityData.get(SWEEP) * Math.max(0, age - getCharge());
        float yaw = (this.entityData.get(YAW) + swept) * ((float) Math.PI / 180F);
        float pitch = this.entityData.get(PITCH) * ((float) Math.PI / 180F);
        float cosPitch = Mth.cos(pitch);
        return new Vec3(-Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    /** The shaft's current length: out to the first block it can't pass,
     *  growing toward that wall at {@link #TRAVEL} after striking. */
    public double length() {
        Vec3 start = muzzle();
        Vec3 dir = direction();
        Vec3 end = start.add(dir.scale(getReach()));
        // Only block colliders stop the ray; fluids and entities do not. Entities along the shaft
        // are therefore all inside its length.
        var hit = level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        double wall = hit.getType() == HitResult.Type.MISS
                ? getReach() : hit.getLocation().distanceTo(start);
        float travel = this.entityData.get(TRAVEL);
        if (travel <= 0f) return wall;
        // The +1 gives the shaft length on its first fired tick. With travel 4, the shaft is 4, 8,
        // 12 blocks long on successive ticks, capped at the wall.
        return Math.min(wall, travel * Math.max(0, age - getCharge() + 1));
    }

    @Override
    public void tick() {
        // The server runs the body inside the caster's captured scope.
        if (level().isClientSide) tickCaptured();
        else delayedCast.run(caster, this::tickCaptured);
    }

    private void tickCaptured() {
        super.tick();

        if (!level().isClientSide && ownerGone()) {
            discard();
            return;
        }
        // While charging, the server keeps the heading on the owner's aim.
        if (!level().isClientSide && !isFiring()) {
            int id = this.entityData.get(OWNER);
            if (id >= 0 && level().getEntity(id) instanceof LivingEntity shooter) {
                // YAW follows the shooter only until firing starts. After that the heading stays
                // fixed and only SWEEP turns it.
                this.entityData.set(YAW, com.bk.spellcraft.vfx.effect.AimLock.yawOr(shooter));
            }
        }

        if (level().isClientSide) {
            if (isFiring()) drawShaft();
            else drawCharge();
        } else if (isFiring()) {
            fireTick();
        }

        // Age is incremented after this tick's work. With charge 0 and lifetime 20, the beam fires
        // on ages 0 through 20 (21 ticks) and is discarded when age reaches 21.
        if (++age > getLifetime()) discard();
    }

    /**
     * Client-side: particle clusters at the muzzle and at the end of the shaft,
     * larger for the torrent style.
     */
    private void drawShaft() {
        Vec3 start = muzzle();
        Vec3 dir = direction();
        double len = length();
        float p = fireProgress();

        // Width ramps up over the start of the firing span.
        double width = getWidth() * (0.45 + 0.55 * Math.min(1.0, p * 7.0));
        boolean heavy = getStyle() == BeamStyle.TORRENT;
        cluster(start, width * (heavy ? 1.4 : 1.0), heavy ? 8 : 4);
        cluster(start.add(dir.scale(len)), width * (heavy ? 2.2 : 1.5), heavy ? 14 : 8);
    }

    /**
     * Gathering motes: a shell collapsing toward the muzzle over the charge,
     * around a cluster that grows as the charge fills.
     */
    private void drawCharge() {
        Vec3 at = muzzle();
        // A charge of 0 counts as full. The shell shrinks from 7 widths to about 3: at width 0.6,
        // from 4.2 to 1.8 blocks.
        float c = getCharge() <= 0 ? 1f : (float) age / getCharge();
        double shell = getWidth() * (7.0 - 4.0 * c);
        var bead = palette().particle();
        for (int i = 0; i < 14; i++) {
            double theta = random.nextDouble() * Math.PI * 2;
            double y = random.nextDouble() * 2 - 1;
            double ring = Math.sqrt(1 - y * y);
            Vec3 dir = new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring);
            Vec3 p = at.add(dir.scale(shell));
            Vec3 inward = at.subtract(p).scale(0.25);
            level().addParticle(bead, p.x, p.y, p.z, inward.x, inward.y, inward.z);
        }
        cluster(at, getWidth() * (0.6 + 2.2 * c), 10);
    }

    private void cluster(Vec3 at, double radius, int count) {
        var bead = palette().particle();
        for (int i = 0; i < count; i++) {
            double theta = random.nextDouble() * Math.PI * 2;
            double y = random.nextDouble() * 2 - 1;
            double ring = Math.sqrt(1 - y * y);
            // The cube root of a uniform value spreads points evenly through the volume rather
            // than bunching them at the centre.
            double r = radius * Math.cbrt(random.nextDouble());  // uniform through the bloom
            Vec3 p = at.add(new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring).scale(r));
            level().addParticle(bead, p.x, p.y, p.z, 0, 0, 0);
        }
    }

    /**
     * The authoritative strike tick: runs the tick callback at the shaft's end,
     * then every {@code hitEvery} fired ticks damages living entities whose
     * centre lies within {@code max(0.9, width * 1.3)} of the shaft.
     */
    private void fireTick() {
        Vec3 start = muzzle();
        Vec3 dir = direction();
        Vec3 end = start.add(dir.scale(length()));

        if (onTick != null) {
            // Only RuntimeException is caught; Errors still propagate.
            try {
                onTick.accept(end);
            } catch (RuntimeException failure) {
                // A failing callback must not stop the beam.
                com.bk.spellcraft.SpellCraftMod.LOGGER.error("beam tick failed", failure);
            }
        }

        // Hits land on the first fired tick and then every hitEvery ticks. With charge 10 and
        // hitEvery 4, that is ages 10, 14, 18 and so on.
        if (caster == null || damage <= 0f || (age - getCharge()) % hitEvery != 0) return;

        // The default width of 0.6 gives 0.78, so the 0.9 floor applies.
        double radius = Math.max(0.9, getWidth() * 1.3);
        // The box is a cheap pre-filter. The segment distance below gives the exact capsule-shaped
        // hit zone.
        AABB corridor = new AABB(start, end).inflate(radius);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, corridor,
                e -> e != caster && e.isAlive() && !e.isAlliedTo(caster))) {
            if (distanceToSegment(target.getBoundingBox().getCenter(), start, end) > radius) continue;
            // Clears the damage cooldown so each paced hit is not swallowed by the previous one.
            // hitEvery sets the rate instead.
            target.invulnerableTime = 0;   // a held beam is a stream; the spell paces it
            if (target.hurt(caster.damageSources().indirectMagic(caster, caster),
                    damage * com.bk.spellcraft.power.SpellPower.factor(caster))) {
                com.bk.spellcraft.compat.PoiseStanceIntegration
                        .impactHit(target, caster, impact, start);
            }
        }
    }

    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        // A shaft of near-zero length, such as one blocked at the muzzle, would divide by roughly
        // zero, so the distance to the start point is used instead.
        if (lengthSqr < 1e-6) return p.distanceTo(a);
        double t = Mth.clamp(p.subtract(a).dot(ab) / lengthSqr, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STYLE, (byte) 0);
        builder.define(PALETTE, (byte) 0);
        builder.define(YAW, 0f);
        builder.define(PITCH, 0f);
        builder.define(SWEEP, 0f);
        builder.define(WIDTH, 0.6f);
        builder.define(REACH, 32f);
        builder.define(CHARGE, 0);
        builder.define(LIFETIME, 20);
        builder.define(OWNER, -1);
        builder.define(TRAVEL, 0f);
        builder.define(MUZZLE_FORWARD, 0f);
        builder.define(MUZZLE_DROP, 0f);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 256 blocks.
        return distance < 256.0 * 256.0;
    }
}
