// Stand-in for Minecraft's DamageSources (the game isn't available here): the sources the mod and host make.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    /**
     * The damage types are fixed static fields made here, whereas the game's DamageSources looks
     * each type up in the damage type registry it is given.
     */
    public static final DamageType GENERIC = new DamageType("generic"), MAGIC = new DamageType("magic"),
            INDIRECT_MAGIC = new DamageType("indirectMagic"), ON_FIRE = new DamageType("onFire"), WITHER = new DamageType("wither");
    private final DamageSource generic = new DamageSource(GENERIC), magic = new DamageSource(MAGIC),
            onFire = new DamageSource(ON_FIRE), wither = new DamageSource(WITHER);

    public DamageSource generic() { return generic; }
    public DamageSource magic() { return magic; }
    public DamageSource onFire() { return onFire; }
    public DamageSource wither() { return wither; }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return new DamageSource(INDIRECT_MAGIC, direct, causing); }
}
