// Stand-in for Armaments' AttackJumpGate (the add-on isn't available here): whether an entity may jump out of an attack.
package com.er.combat;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** allowed(LivingEntityPatch) is the method the mod's mixin hooks. */
public final class AttackJumpGate {
    private AttackJumpGate() {
    }

    /** Allowed unless stunned or in a state that refuses attacks. */
    public static boolean allowed(LivingEntityPatch<?> patch) {
        return patch != null && !patch.isStunned() && patch.getEntityState().canBasicAttack();
    }
}
