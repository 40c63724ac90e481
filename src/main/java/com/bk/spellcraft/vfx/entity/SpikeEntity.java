/*
 * Keeps a block spike that rises and sinks as an entity with no physics or collision. The spawning
 * code sets shape and timing once through the long constructor and the setters, all held in synced
 * entity data so the client reads the same values. Both sides count age each tick. getEmergence
 * turns age and partial tick into a 0..1 height from the rise, hold and sink lengths, and the
 * server discards the spike once age reaches their sum. None of this is saved with the entity.
 */
package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.vfx.registry.WAEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * spike: a taper of blocks that rises out of the ground, holds, and sinks back. It never moves;
 * the client draws it from the synced shape and the emergence over its rise, hold and sink, and
 * the server discards it once it has sunk.
 */
public class SpikeEntity extends Entity {
    /**
     * Registry id string of the block the spike is built from; deepslate by default.
     */
    private static final EntityDataAccessor<String> BLOCK_ID =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.STRING);
    /**
     * Overall size, 1 by default; Art draws it from sizeBase plus a random share of sizeSpread.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /** Spin of the taper about its own axis, degrees. */
    private static final EntityDataAccessor<Float> TILT =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /** Yaw the spike leans toward, degrees. */
    private static final EntityDataAccessor<Float> FACING =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /** Lean away from vertical toward the facing, degrees. */
    private static final EntityDataAccessor<Float> LEAN =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /** Sideways lean across the facing, degrees. */
    private static final EntityDataAccessor<Float> SKEW =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Ticks to climb from 0 to full emergence; never negative, since the constructor clamps it.
     */
    private static final EntityDataAccessor<Integer> RISE =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks spent at full emergence after the rise.
     */
    private static final EntityDataAccessor<Integer> HOLD =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks to sink back to 0; zero drops the spike to 0 as soon as the hold ends.
     */
    private static final EntityDataAccessor<Integer> SINK =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.INT);
    /** Share left underground at full emergence; for needles, counted in parts from the base. */
    private static final EntityDataAccessor<Float> BURIED =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Off unless setNeedle turns it on; BURIED is counted in parts when it is set.
     */
    private static final EntityDataAccessor<Boolean> NEEDLE =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Off unless setSlender turns it on; the client reads it through isSlender.
     */
    private static final EntityDataAccessor<Boolean> SLENDER =
            SynchedEntityData.defineId(SpikeEntity.class, EntityDataSerializers.BOOLEAN);

    /** Ticks since spawn, counted on each side. */
    private int age;

    public SpikeEntity(EntityType<? extends SpikeEntity> type, Level level) {
        super(type, level);
        // noPhysics turns off block collision for the spike.
        this.noPhysics = true;
    }

    public SpikeEntity(Level level, double x, double y, double z, float size, float tilt, float facing,
                       float lean, float skew, int rise, int hold, int sink) {
        // Negative rise, hold or sink are clamped to 0, so neither lifetime nor emergence ever
        // sees a negative length.
        this(WAEntities.SPIKE.get(), level);
        setPos(x, y, z);
        this.entityData.set(SIZE, size);
        this.entityData.set(TILT, tilt);
        this.entityData.set(FACING, facing);
        this.entityData.set(LEAN, lean);
        this.entityData.set(SKEW, skew);
        this.entityData.set(RISE, Math.max(0, rise));
        this.entityData.set(HOLD, Math.max(0, hold));
        this.entityData.set(SINK, Math.max(0, sink));
    }

    /**
     * Takes a registry id string, such as the one Art's groundBlock returns.
     */
    public void setBlockId(String id) { this.entityData.set(BLOCK_ID, id); }

    public void setNeedle(boolean needle) { this.entityData.set(NEEDLE, needle); }

    public void setBuried(float buried) { this.entityData.set(BURIED, buried); }

    public void setSlender(boolean slender) { this.entityData.set(SLENDER, slender); }

    public String getBlockId() { return this.entityData.get(BLOCK_ID); }

    /** Block crowning a needle's tip; no caster sets one, so needles are all body block. */
    public String getCapBlock() { return null; }

    public float getSize() { return this.entityData.get(SIZE); }

    public float getTilt() { return this.entityData.get(TILT); }

    public float getFacing() { return this.entityData.get(FACING); }

    public float getLean() { return this.entityData.get(LEAN); }

    public float getSkew() { return this.entityData.get(SKEW); }

    public float getBuried() { return this.entityData.get(BURIED); }

    public boolean isNeedle() { return this.entityData.get(NEEDLE); }

    public boolean isSlender() { return this.entityData.get(SLENDER); }

    /**
     * How far out of the ground the spike is, 0..1: climbing over the rise, 1 through the hold,
     * falling over the sink. With rise 2, hold 4 and sink 6, age 1 gives 0.5 and age 9 gives 0.5.
     */
    public float getEmergence(float partialTick) {
        // Adding the partial tick lets the client draw the spike between ticks.
        float t = this.age + partialTick;
        int rise = this.entityData.get(RISE), hold = this.entityData.get(HOLD), sink = this.entityData.get(SINK);
        // A rise of 0 never takes this branch, because t is never negative, so the spike starts
        // fully out and nothing divides by zero.
        if (t < rise) return t / rise;
        // After this, t is the number of ticks past the end of the hold; any value up to 0 still
        // lies inside the hold.
        t -= rise + hold;
        if (t <= 0) return 1f;
        // Example: with sink 6, t = 3 past the hold gives 0.5. Past the sink the value stays
        // clamped at 0.
        return sink <= 0 ? 0f : Math.max(0f, 1f - t / sink);
    }

    private int lifetime() {
        // The defaults give 2 + 10 + 6 = 18 ticks.
        return this.entityData.get(RISE) + this.entityData.get(HOLD) + this.entityData.get(SINK);
    }

    @Override
    public void tick() {
        super.tick();
        // Discarded on the tick it has fully sunk; a spike with no timeline lives one tick.
        if (++this.age >= Math.max(1, lifetime()) && !level().isClientSide) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply to a spike built through the type constructor alone: deepslate,
        // size 1, an 18-tick timeline and BURIED 0.34.
        builder.define(BLOCK_ID, "minecraft:deepslate");
        builder.define(SIZE, 1f);
        builder.define(TILT, 0f);
        builder.define(FACING, 0f);
        builder.define(LEAN, 0f);
        builder.define(SKEW, 0f);
        builder.define(RISE, 2);
        builder.define(HOLD, 10);
        builder.define(SINK, 6);
        builder.define(BURIED, 0.34f);
        builder.define(NEEDLE, false);
        builder.define(SLENDER, false);
    }

    @Override
    public boolean isPickable() {
        // The spike can't be picked or collided with, so it never blocks hits or movement.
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
