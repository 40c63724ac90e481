// Stand-in for Iron's Spellbooks' KeyMappings (the add-on isn't available here): its cast key, whose consumed presses are counted.
package io.redspace.ironsspellbooks.player;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class KeyMappings {
    /** Bound to V by default here, the same key as SpellCraft's cast key, so the two meet. */
    public static final CastKeyMapping SPELLBOOK_CAST_ACTIVE_KEYMAP =
            new CastKeyMapping("key.irons_spellbooks.spellbook_cast", GLFW.GLFW_KEY_V, "key.categories.irons_spellbooks");

    private KeyMappings() {
    }

    public static final class CastKeyMapping extends KeyMapping {
        private int consumed;

        CastKeyMapping(String name, int keyCode, String category) {
            super(name, keyCode, category);
        }

        /** Takes every pending press away from this key; true when there was one. */
        public boolean consume() {
            boolean any = false;
            while (consumeClick()) any = true;
            if (any) consumed++;
            return any;
        }

        /** How many times pending presses were consumed. */
        public int consumed() {
            return consumed;
        }
    }
}
