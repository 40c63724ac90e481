/*
 * Declares the mod's key mappings in one category, each limited to in-game context, with keyboard
 * defaults for the mode, cast, modifier and menu keys, a mouse button for the alternate cast, and
 * no default for the quick-cast keys. register adds every mapping to a RegisterKeyMappingsEvent;
 * SpellInput and the HUD read these same static instances, so their state is shared.
 */
package com.bk.spellcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * 操作キー。キーバインド設定で再配置できる。
 * クイックキャスト (quick_1..5) は既定キーを持たない。
 */
public final class SpellKeys {

    /**
     * Translation key for the category shared by every mapping.
     */
    private static final String CATEGORY = "key.categories.bks_spellcraft";

    /** キャスティングモード切替。 */
    public static final KeyMapping CASTING_MODE = new KeyMapping("key.bks_spellcraft.casting_mode",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);

    /**
     * SpellInput treats this and CAST_ALT as one cast input.
     */
    public static final KeyMapping CAST = new KeyMapping("key.bks_spellcraft.cast",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);

    /** キャストの別キー (既定はマウスボタン 4)。 */
    public static final KeyMapping CAST_ALT = new KeyMapping("key.bks_spellcraft.cast_alt",
            KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_4, CATEGORY);

    /** ソケット修飾キー。 */
    public static final KeyMapping CYCLE_MODIFIER = new KeyMapping("key.bks_spellcraft.socket_modifier",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    /** スペルメニューを開く。 */
    public static final KeyMapping MENU = new KeyMapping("key.bks_spellcraft.menu",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);

    /**
     * Its length sizes SpellInput's per-key arrays and bounds every quick index.
     */
    public static final KeyMapping[] QUICK = new KeyMapping[5];

    static {
        for (int i = 0; i < QUICK.length; i++) {
            // Named quick_1 to quick_5; UNKNOWN leaves each unbound until set by the player.
            QUICK[i] = new KeyMapping("key.bks_spellcraft.quick_" + (i + 1),
                    KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, CATEGORY);
        }
    }

    private SpellKeys() {}

    /**
     * Registers all ten mappings, the five quick keys included.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CASTING_MODE);
        event.register(CAST);
        event.register(CAST_ALT);
        event.register(CYCLE_MODIFIER);
        event.register(MENU);
        for (KeyMapping k : QUICK) event.register(k);
    }
}
