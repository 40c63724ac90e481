// Stand-in for Iron's Spellbooks' ParticleHelper (the add-on isn't available here): the school particles the mod reads by field name.
package io.redspace.ironsspellbooks.util;

import net.minecraft.core.particles.SimpleParticleType;

public final class ParticleHelper {
    public static final SimpleParticleType FIRE = new SimpleParticleType(false);
    public static final SimpleParticleType EMBERS = new SimpleParticleType(false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRICITY = new SimpleParticleType(false);
    public static final SimpleParticleType WISP = new SimpleParticleType(false);
    public static final SimpleParticleType UNSTABLE_ENDER = new SimpleParticleType(false);
    public static final SimpleParticleType BLOOD = new SimpleParticleType(false);
    public static final SimpleParticleType ACID = new SimpleParticleType(false);

    private ParticleHelper() {
    }
}
