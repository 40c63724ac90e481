// Stand-in for Iron's Spellbooks' SpellDamageSource (the add-on isn't available here): damage that names the spell it came from.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class SpellDamageSource extends DamageSource {
    private final AbstractSpell spell;

    public SpellDamageSource(Entity directEntity, Entity causingEntity, AbstractSpell spell) {
        super(new DamageType(spell.getSchoolType().getId().getPath() + "_magic"), directEntity, causingEntity);
        this.spell = spell;
    }

    public AbstractSpell spell() {
        return spell;
    }

    @Override
    public String toString() {
        return "SpellDamageSource (" + spell.getSpellId() + ")";
    }
}
