/*
 * Keeps a stationary, collision-free effect as an entity whose whole look lives in synced entity
 * data. of creates it with a style, the chained setters fill in colour, radius, extent, spin,
 * frames, angles, lifetime and intensity, and spawn adds it to the level. Both sides count age
 * each tick. On the client, the single static emitter from installClientParticleTick runs for
 * every effect before the count moves; on the server, the effect is discarded once age reaches its
 * lifetime. None of this is saved with the entity.
 */
package com.bk.spellcraft.vfx.entity;

import com.bk.spellcraft.vfx.registry.WAEntities;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * vfx: a still, self-expiring effect in the world (rings, domes, flashes, slashes, the slash
 * aftermaths). The server sets its look once through the builder and discards it after its
 * lifetime; the client draws it from the synced values.
 */
public class VfxEntity extends Entity {
    /**
     * VfxStyle ordinal narrowed to a byte; getStyle maps it back.
     */
    private static final EntityDataAccessor<Byte> STYLE =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.BYTE);
    /**
     * Packed RGB, white by default.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.INT);
    /** Radius at birth and at the end of the lifetime. */
    private static final EntityDataAccessor<Float> R_FROM =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> R_TO =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    /** Style-dependent second size: a height, a band width, a squash or an arc budget. */
    private static final EntityDataAccessor<Float> EXTENT =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    /** Turn per tick. */
    private static final EntityDataAccessor<Float> SPIN =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    /** Sprite frame count, or the variant of an aftermath. */
    private static final EntityDataAccessor<Integer> FRAMES =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.INT);
    /**
     * Degrees, set through yaw.
     */
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Degrees, set through roll.
     */
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Ticks before the server discards the effect; the setter never lets it go below 1.
     */
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.INT);
    /**
     * 1 by default and read through getIntensity.
     */
    private static final EntityDataAccessor<Float> INTENSITY =
            SynchedEntityData.defineId(VfxEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Cached once, so getStyle does not copy values() on every read.
     */
    private static final VfxStyle[] STYLES = VfxStyle.values();

    /** Client particle emitter run for every effect each client tick; set once by the client. */
    private static Consumer<VfxEntity> clientParticleTick;

    /** Ticks since spawn, counted on each side. */
    private int age;

    public VfxEntity(EntityType<? extends VfxEntity> type, Level level) {
        super(type, level);
        // noPhysics turns off block collision for the effect.
        this.noPhysics = true;
    }

    /** A new effect of {@code style} at {@code at}; chain the setters, then {@link #spawn}. */
    public static VfxEntity of(ServerLevel level, Vec3 at, VfxStyle style) {
        // The effect is not in the level yet; it shows only once spawn adds it.
        VfxEntity e = new VfxEntity(WAEntities.VFX.get(), level);
        e.setPos(at.x, at.y, at.z);
        e.entityData.set(STYLE, (byte) style.ordinal());
        return e;
    }

    public static void installClientParticleTick(Consumer<VfxEntity> tick) {
        // One emitter serves every VfxEntity on the client. Installing again replaces it, and
        // until one is installed the client tick emits nothing.
        clientParticleTick = tick;
    }

    public VfxEntity color(int rgb) { entityData.set(COLOR, rgb); return this; }

    public VfxEntity radius(float from, float to) {
        // Both ends are stored exactly as given; nothing checks their order or sign.
        entityData.set(R_FROM, from);
        entityData.set(R_TO, to);
        return this;
    }

    /** The same radius for the whole lifetime. */
    public VfxEntity radius(float r) { return radius(r, r); }

    public VfxEntity extent(float extent) { entityData.set(EXTENT, extent); return this; }

    public VfxEntity spin(float perTick) { entityData.set(SPIN, perTick); return this; }

    public VfxEntity frames(int frames) { entityData.set(FRAMES, frames); return this; }

    public VfxEntity yaw(float degrees) { entityData.set(YAW, degrees); return this; }

    public VfxEntity roll(float degrees) { entityData.set(ROLL, degrees); return this; }

    /**
     * lifetime(0) or a negative value becomes 1, so the effect lasts one tick.
     */
    public VfxEntity lifetime(int ticks) { entityData.set(LIFETIME, Math.max(1, ticks)); return this; }

    public VfxEntity intensity(float intensity) { entityData.set(INTENSITY, intensity); return this; }

    public VfxEntity spawn() {
        // Returns this, so the caller keeps a handle on the spawned effect.
        level().addFreshEntity(this);
        return this;
    }

    public VfxStyle getStyle() {
        int o = entityData.get(STYLE);
        // The byte widens with its sign, so ordinals past 127 read as negative. Those, like any
        // ordinal past the last style, fall back to SHOCKWAVE.
        return o >= 0 && o < STYLES.length ? STYLES[o] : VfxStyle.SHOCKWAVE;
    }

    public int getFrames() { return entityData.get(FRAMES); }

    public float getExtent() { return entityData.get(EXTENT); }

    public float getYaw() { return entityData.get(YAW); }

    public float getRoll() { return entityData.get(ROLL); }

    public float getIntensity() { return entityData.get(INTENSITY); }

    public float getFrom() { return entityData.get(R_FROM); }

    /**
     * A fractional age lets the client draw between ticks.
     */
    public float getAge(float partialTick) { return age + partialTick; }

    public int getLifetime() { return entityData.get(LIFETIME); }

    @Override
    public void tick() {
        super.tick();
        // The emitter sees age 0 on the first tick, before the count moves on.
        if (level().isClientSide && clientParticleTick != null) clientParticleTick.accept(this);
        // With lifetime 12 the effect is gone after its twelfth tick; the client copy leaves with
        // the server's removal.
        if (++age >= getLifetime() && !level().isClientSide) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply to an effect spawned with no setters: style ordinal 0, white,
        // radius 1, one frame, 20 ticks and intensity 1.
        builder.define(STYLE, (byte) 0);
        builder.define(COLOR, 0xFFFFFF);
        builder.define(R_FROM, 1f);
        builder.define(R_TO, 1f);
        builder.define(EXTENT, 0f);
        builder.define(SPIN, 0f);
        builder.define(FRAMES, 1);
        builder.define(YAW, 0f);
        builder.define(ROLL, 0f);
        builder.define(LIFETIME, 20);
        builder.define(INTENSITY, 1f);
    }

    @Override
    public boolean isPickable() {
        // The effect can't be picked or collided with, so it never blocks hits or movement.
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
