// Stand-in for Iron's Spellbooks' SpellRegistry (the add-on isn't available here): a few spells by id, one per cast type.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a fixed set of five spells plus NONE in a plain map; the spell registry in Iron's
 * Spellbooks is a NeoForge registry with many more spells.
 */
public final class SpellRegistry {
    private static final Map<String, AbstractSpell> SPELLS = new LinkedHashMap<>();

    /** Answer for unknown ids: casts nothing. */
    public static final AbstractSpell NONE = add("none", SchoolType.NONE, CastType.NONE, 0, 0, 0, 0);

    static {
        add("fireball", SchoolType.FIRE, CastType.LONG, 40, 20, 8.0F, 16.0);
        add("lightning_lance", SchoolType.LIGHTNING, CastType.LONG, 50, 20, 10.0F, 24.0);
        add("burning_dash", SchoolType.FIRE, CastType.INSTANT, 20, 0, 4.0F, 3.0);
        add("heal", SchoolType.HOLY, CastType.INSTANT, 25, 0, -6.0F, 0.0);
        add("ray_of_frost", SchoolType.ICE, CastType.CONTINUOUS, 10, 60, 2.0F, 12.0);
    }

    private SpellRegistry() {
    }

    private static AbstractSpell add(String path, SchoolType school, CastType type, int mana, int castTime,
                                     float damage, double range) {
        AnimationHolder start = switch (type) {
            case LONG -> AnimationHolder.of("charge_cast");
            case CONTINUOUS -> AnimationHolder.of("continuous_cast");
            default -> AnimationHolder.none();
        };
        AnimationHolder finish = type == CastType.LONG || type == CastType.INSTANT
                ? AnimationHolder.of("release_cast") : AnimationHolder.none();
        AbstractSpell spell = new AbstractSpell("irons_spellbooks:" + path, school, type, mana, castTime, damage,
                range, start, finish);
        SPELLS.put(spell.getSpellId(), spell);
        return spell;
    }

    /** The spell with the id (a bare path means irons_spellbooks), or {@link #NONE}. */
    public static AbstractSpell getSpell(String id) {
        String full = id.indexOf(':') < 0 ? "irons_spellbooks:" + id : id;
        return SPELLS.getOrDefault(full, NONE);
    }
}
