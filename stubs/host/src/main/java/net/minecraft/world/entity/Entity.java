// Stand-in for Minecraft's Entity (the game isn't available here): id, UUID, level, position and old position,
// motion, rotations, a bounding box from the type's size, tick count, removal, synced data and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

public abstract class Entity implements SyncedDataHolder, IAttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot, xRot;
    public double xo, yo, zo;
    public int tickCount;
    public boolean noPhysics, hurtMarked;
    public int invulnerableTime;
    protected boolean onGround;
    private boolean noGravity;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    @Nullable private RemovalReason removalReason;
    private boolean sprinting, shiftKeyDown;
    private int remainingFireTicks, ticksFrozen;
    @Nullable private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only the subclass's entries are defined; the game's Entity first defines its own, such
        // as shared flags, air supply and custom name.
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // identity and level
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /** Host hook: the launcher's client copy of a server entity takes its network id, UUID and synced data. */
    public void setId(int id) { this.id = id; }
    /** Host hook (see setId). */
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    /** Host hook (see setId): the synced data the launcher sends to the client's copy. */
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    /**
     * Ignores any custom name, which the game's getName returns when one is set.
     */
    public Component getName() { return Component.translatable(type.getDescriptionId()); }
    /**
     * The game also adds team styling and a hover event; this returns the plain name.
     */
    public Component getDisplayName() { return getName(); }

    /** Free-form data kept with the entity (NeoForge's getPersistentData). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // position and box
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setOldPosAndRot();
        setYRot(yRot);
        setXRot(xRot);
    }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    /** Host hook, run before each tick: remembers where the entity was (xo/yo/zo). */
    public void setOldPosAndRot() { xo = getX(); yo = getY(); zo = getZ(); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return getDimensions(getPose()).width(); }
    public float getBbHeight() { return getDimensions(getPose()).height(); }
    public float getEyeHeight() { return getDimensions(getPose()).eyeHeight(); }
    public Pose getPose() { return Pose.STANDING; }
    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }
    public AABB getBoundingBox() { return bb; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }
    public double getEyeY() { return getY() + getEyeHeight(); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves by the given amount; without noPhysics the box stops on the floor (stone below y = 0). */
    public void move(MoverType type, Vec3 by) {
        // Only the plane y = 0 stops the box here; the game collides it with block shapes and the
        // world border.
        if (noPhysics) { setPos(position.add(by)); return; }
        double dy = by.y;
        double bottom = bb.minY;
        boolean hitFloor = bottom >= 0 && bottom + dy < 0;
        if (hitFloor) dy = -bottom;
        setPos(getX() + by.x, getY() + dy, getZ() + by.z);
        onGround = hitFloor || by.y <= 0 && Math.abs(bb.minY) < 1e-7;
        if (hitFloor) setDeltaMovement(deltaMovement.x, 0, deltaMovement.z);
    }

    // rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90f, Math.min(90f, xRot % 360f)); }
    public float getYHeadRot() { return 0f; }
    public void setYHeadRot(float yHeadRot) {}
    /** The unit vector the entity looks along (pitch xRot, yaw yRot in degrees). */
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    // state flags
    public boolean isSprinting() { return sprinting; }
    /**
     * Kept in plain fields, so unsynced; the game stores sprinting and sneaking among the synced
     * shared flags.
     */
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /** Sneaking: the sneak key held (the client tells the server). */
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * Always false here; the game reads invisibility from the synced flags.
     */
    public boolean isInvisible() { return false; }
    public boolean isSpectator() { return false; }
    /**
     * isPassenger and isInWater are fixed false; the game checks for a vehicle and for water
     * contact.
     */
    public boolean isPassenger() { return false; }
    public boolean isInWater() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPushable() { return false; }
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Uses the x size alone and no view scale; the game averages the three sides and applies
        // the entity view scale.
        double size = bb.getXsize() * 64.0;
        return distance < size * size;
    }
    public boolean isAlliedTo(Entity other) { return false; }
    /**
     * The game counts a removed entity invulnerable to every source and also checks the
     * invulnerable flag; here a bypassing source still gets through after removal.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() && !source.type().bypassesInvulnerability(); }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isAlive() { return !isRemoved(); }

    // fire and frost
    /** Sets the entity burning (1 damage a second) for at least that long. */
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20f)); }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }

    // ticking and removal
    /** One game tick; the level calls setOldPosAndRot and counts tickCount first. */
    public void tick() { baseTick(); }

    public void baseTick() {
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) {
            if (type.fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1f);
                remainingFireTicks--;
            }
        }
    }

    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /** Called when a client level drops this entity. */
    public void onClientRemoval() {}

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
