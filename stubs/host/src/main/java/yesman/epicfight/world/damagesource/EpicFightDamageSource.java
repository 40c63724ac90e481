// Stand-in for Epic Fight's EpicFightDamageSource (Epic Fight isn't available here): damage dealt by an Epic Fight
// attack.
package yesman.epicfight.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * In this stub this adds nothing to the vanilla damage source. Epic Fight's version also carries
 * attack data such as stun type and impact.
 */
public class EpicFightDamageSource extends DamageSource {
    public EpicFightDamageSource(DamageType type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        super(type, directEntity, causingEntity);
    }
}
