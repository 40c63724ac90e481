// Stand-in for NeoForge's LivingDamageEvent (the game isn't available here): Post reports damage dealt.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) { super(entity); }

    /**
     * Post holds only the source and final damage; NeoForge's also reports the original and
     * blocked amounts.
     */
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity);
            this.source = source;
            this.newDamage = newDamage;
        }

        public DamageSource getSource() { return source; }

        public float getNewDamage() { return newDamage; }
    }
}
