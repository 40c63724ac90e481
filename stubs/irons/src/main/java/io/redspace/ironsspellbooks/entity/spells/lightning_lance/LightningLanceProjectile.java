// Stand-in for Iron's Spellbooks' LightningLanceProjectile (the add-on isn't available here): the lance the lightning
// lance spell throws; it flies straight until its time is up, leaving a trail on the client (trailParticles(), which the
// mod's mixin hooks).
package io.redspace.ironsspellbooks.entity.spells.lightning_lance;

import io.redspace.ironsspellbooks.util.ParticleHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Flies straight with no collision or hit handling of its own, while Iron's Spellbooks' lance
 * strikes what it hits.
 */
public class LightningLanceProjectile extends Entity {
    /** Ticks the lance flies before it is gone. */
    public static final int LIFETIME = 20;

    public LightningLanceProjectile(EntityType<? extends LightningLanceProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        setPos(position().add(getDeltaMovement()));
        if (level().isClientSide) trailParticles();
        else if (tickCount >= LIFETIME) discard();
    }

    public void trailParticles() {
        level().addParticle(ParticleHelper.ELECTRICITY, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
