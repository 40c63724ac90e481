package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.vfx.registry.WAEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * heave: one uprooted block in flight, shown as the block named by its id.
 * Moved by hand each tick (no real physics) and discarded when its fuse runs out.
 */
public class HeaveEntity extends Entity {
    private static final EntityDataAccessor<String> BLOCK_ID =
            SynchedEntityData.defineId(HeaveEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(HeaveEntity.class, EntityDataSerializers.FLOAT);
    /** Spin rate (degrees/tick) and a per-block random axis tilt - combined client-side over tickCount. */
    private static final EntityDataAccessor<Float> SPIN =
            SynchedEntityData.defineId(HeaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPIN_AXIS =
            SynchedEntityData.defineId(HeaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(HeaveEntity.class, EntityDataSerializers.INT);

    /** Downward acceleration per tick. */
    private static final double GRAVITY = 0.075;

    public HeaveEntity(EntityType<? extends HeaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public HeaveEntity(Level level, double x, double y, double z, Vec3 velocity,
                       String blockId, float size, int lifetimeTicks) {
        this(WAEntities.HEAVE.get(), level);
        setPos(x, y, z);
        setDeltaMovement(velocity);
        this.entityData.set(BLOCK_ID, blockId);
        this.entityData.set(SIZE, size);
        // Spin scales with launch speed, in a random direction, about a random axis tilt.
        this.entityData.set(SPIN, (float) (velocity.length() * 26.0) * (level.random.nextBoolean() ? 1f : -1f));
        this.entityData.set(SPIN_AXIS, level.random.nextFloat() * 360f);
        this.entityData.set(LIFETIME, lifetimeTicks);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOCK_ID, "minecraft:dirt");
        builder.define(SIZE, 0.5f);
        builder.define(SPIN, 8f);
        builder.define(SPIN_AXIS, 0f);
        builder.define(LIFETIME, 70);
    }

    public String getBlockId() { return this.entityData.get(BLOCK_ID); }

    public float getSize() { return this.entityData.get(SIZE); }

    /** Accumulated spin angle. */
    public float getSpin(float partialTick) {
        // The angle is computed from tickCount instead of being stored, so it needs no syncing and
        // grows without bound.
        return this.entityData.get(SPIN) * (this.tickCount + partialTick);
    }

    public float getSpinAxis() { return this.entityData.get(SPIN_AXIS); }

    /** Fade over the last 10 ticks of the fuse. */
    public float getAlpha(float partialTick) {
        float left = fuse() - partialTick;
        // With 5 ticks left at partialTick 0, alpha is 0.5.
        return left >= 10 ? 1f : Math.max(0f, left / 10f);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        // Drag slows only horizontal motion. Gravity is applied before moving, so the block sinks
        // from its first tick. A launch vy of 0.6 peaks after 8 ticks.
        setDeltaMovement(v.x * 0.995, v.y - GRAVITY, v.z * 0.995);
        // Position is set directly, so the block passes through terrain.
        setPos(getX() + getDeltaMovement().x, getY() + getDeltaMovement().y, getZ() + getDeltaMovement().z);
        // A lifetime of 0 or less still lives for one tick.
        if (fuse() <= 0) {
            discard();
        }
    }

    /** Ticks left: the synced lifetime less the ticks lived, the same on both sides. */
    private int fuse() { return this.entityData.get(LIFETIME) - this.tickCount; }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
