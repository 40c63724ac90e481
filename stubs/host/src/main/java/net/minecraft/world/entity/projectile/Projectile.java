// Stand-in for Minecraft's Projectile (the game isn't available here): an entity with an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    /** The owner while it is still in this level (looked up again by UUID if the cached one was removed). */
    @Nullable public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        // The UUID is searched on either side here, unlike Minecraft, where only a server level
        // resolves a stored owner UUID and a client gets null.
        if (ownerUUID == null) return null;
        for (Entity e : level().getAllEntities()) if (ownerUUID.equals(e.getUUID()) && !e.isRemoved()) return cachedOwner = e;
        return null;
    }

    /** Hits entities that can be hit, are not spectators, and are not the owner's passengers (none here). */
    protected boolean canHitEntity(Entity target) {
        return !target.isSpectator() && target.isAlive() && target.isPickable();
    }
}
