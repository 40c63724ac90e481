package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.Spell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * <p>Weapon Art carrier. This registered spell costs no mana and its cast
 * does nothing.</p>
 */
public final class WeaponArtSpell extends Spell {

    /**
     * Registered under the id "weapon_art".
     */
    public WeaponArtSpell() { super("weapon_art"); }

    @Override public String displayName() { return "Weapon Art"; }
    @Override public AnimationGroup group() { return AnimationGroup.NIMBLE_SWING; }
    /**
     * Costs 0 mana, and cast changes nothing in the world. This spell supplies only its id, name
     * and animation group.
     */
    @Override public float baseManaCost() { return 0f; }
    @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                               CastHand hand, int stage) { /* no runtime effect */ }
}
