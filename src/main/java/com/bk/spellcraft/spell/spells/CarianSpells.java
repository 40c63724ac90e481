package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.Spell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * The four Carian melee spells (Assassin, Duelist, Queensguard, Knight). Each is a
 * plain {@link Kind#MELEE} staff spell with a mana cost, a base damage and a no-op
 * {@link Carian#cast}.
 */
public final class CarianSpells {

    /**
     * Not instantiable; spells come from the factory methods below.
     */
    private CarianSpells() {}

    /** One Carian melee swing spell: a damage number + a no-op cast. */
    public static final class Carian extends Spell {
        private final String name;
        private final float manaPerSwing;
        private final float hitDamage;
        /**
         * Package-private, so instances come only from the four factories.
         */
        Carian(String id, String name, float manaPerSwing, float hitDamage) {
            super(id);
            this.name = name;
            this.manaPerSwing = manaPerSwing;
            this.hitDamage = hitDamage;
        }
        @Override public String displayName() { return name; }
        @Override public AnimationGroup group() { return AnimationGroup.STAFF_SWING; }
        @Override public Kind kind() { return Kind.MELEE; }
        @Override public Catalyst catalyst() { return Catalyst.STAFF; }
        @Override public float baseManaCost() { return manaPerSwing; }
        @Override public float baseDamage() { return hitDamage; }
        @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                                   CastHand hand, int charge) {
            // Intentionally empty.
        }
    }

    /**
     * Arguments are id, display name, mana per swing and hit damage. The Knight, for example,
     * costs 12 and deals 12.
     */
    public static Spell assassin()    { return new Carian("carian_assassin",    "Carian Assassin",    8F, 6F); }

    public static Spell duelist()     { return new Carian("carian_duelist",     "Carian Duelist",     8F, 7F); }

    public static Spell queensguard() { return new Carian("carian_queensguard", "Carian Queensguard", 10F, 9F); }

    public static Spell knight()      { return new Carian("carian_knight",      "Carian Knight",      12F, 12F); }

}
