package com.bk.spellcraft.spell;

import com.bk.spellcraft.compat.WeaponArtsBridge;
import com.bk.spellcraft.spell.flight.DarkFlightSpells;
import com.bk.spellcraft.spell.flight.FireFlightSpells;
import com.bk.spellcraft.spell.flight.GlintFlightSpells;
import com.bk.spellcraft.spell.spells.CarianBladeSpell;
import com.bk.spellcraft.spell.spells.CometAzurSpell;
import com.bk.spellcraft.spell.spells.HolyRiteSpell;
import com.bk.spellcraft.spell.spells.MessmersOrbSpell;
import com.bk.spellcraft.spell.spells.ReviewedRangedSpell;
import com.bk.spellcraft.spell.spells.WeaponArtSpell;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The spell registry: every {@link Spell} known to the mod, keyed by id, in
 * registration order.
 *
 * <p>Call {@link #register} to add one. IDs must be unique; a collision fails loudly.</p>
 */
public final class Spells {

    /**
     * Insertion-ordered, so all() and ids() iterate in registration order. For the bundled spells
     * that is the order of bootstrap(). Entries are never removed.
     */
    private static final Map<String, Spell> BY_ID = new LinkedHashMap<>();

    private Spells() {
    }

    /**
     * Registers a spell under {@link Spell#id()}. Any spell claiming an id that is
     * already taken throws {@link IllegalStateException}.
     */
    public static void register(Spell spell) {
        // putIfAbsent keeps the first spell when two share an id. The throw that follows leaves
        // that earlier registration in place.
        Spell previous = BY_ID.putIfAbsent(spell.id(), spell);
        if (previous != null) {
            throw new IllegalStateException(
                    "Two spells claim the id '" + spell.id() + "'");
        }
    }

    /** The spell registered under the id, or null if none. */
    public static Spell byId(String id) {
        // Returns null for an unregistered id. This includes the weapon-art spell when its mod is
        // absent.
        return BY_ID.get(id);
    }

    public static Collection<Spell> all() {
        // Returns a read-only live view, not a copy. Later registrations appear in it, and
        // registering while iterating it throws ConcurrentModificationException.
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    public static Collection<String> ids() {
        return Collections.unmodifiableCollection(BY_ID.keySet());
    }

    /**
     * Registers the spells this mod bundles. The weapon-art cast is only
     * registered when the weapon-arts mod is loaded.
     */
    public static void bootstrap() {
        // Each rite instance must report its own id, or the second register call throws. Calling
        // bootstrap twice re-registers the same spells and throws on the first repeated id.
        register(new HolyRiteSpell(HolyRiteSpell.Rite.REJECTION));
        register(new HolyRiteSpell(HolyRiteSpell.Rite.WRATH_OF_GOLD));
        register(new HolyRiteSpell(HolyRiteSpell.Rite.HEAL));

        register(new ReviewedRangedSpell(false));

        // Because this registration is conditional, ids() and all() differ depending on whether
        // the weapon-arts mod is present.
        if (WeaponArtsBridge.loaded()) {
            register(new WeaponArtSpell());
        }
        register(new FireFlightSpells.FlameSling());
        register(new FireFlightSpells.FlameFall());
        register(new FireFlightSpells.Giantsflame());
        register(new MessmersOrbSpell());
        register(new GlintFlightSpells.Pebble());
        register(new GlintFlightSpells.SwiftShard());
        register(new GlintFlightSpells.GreatShard());
        register(new GlintFlightSpells.GlintstoneArc());
        // These two instances differ only by their flag. They must still report distinct ids, or
        // the second register call throws.
        register(new CarianBladeSpell(false));
        register(new CarianBladeSpell(true));
        register(new GlintFlightSpells.CrystalBurst());
        register(new GlintFlightSpells.Cometshard());
        register(new GlintFlightSpells.Stars());
        register(new GlintFlightSpells.Comet());
        register(new GlintFlightSpells.StarShower());
        register(new GlintFlightSpells.ShatteringCrystals());
        register(new GlintFlightSpells.CrystalBarrage());
        register(new GlintFlightSpells.CrystalTorrent());
        register(new CometAzurSpell());
        register(new FireFlightSpells.CatchFlame());
        register(new FireFlightSpells.OFlame());
        register(new GlintFlightSpells.CannonOfHaima());
        register(new GlintFlightSpells.ShardSpiral());
        register(new GlintFlightSpells.CrystalRelease());
        register(new DarkFlightSpells.StarsOfRuin());
    }
}
