// Stand-in for Minecraft's KeyMapping with NeoForge's additions (the game isn't available here): a
// named binding with a default and current key and modifier, and a down state and click count the
// host drives (static set/click by key, as the game's input handler does, or setDown/click per mapping).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final String category;
    private final KeyConflictContext conflictContext;
    private final InputConstants.Key defaultKey;
    private final KeyModifier defaultModifier;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key, category);
    }

    public KeyMapping(String name, KeyConflictContext context, KeyModifier modifier, InputConstants.Key key, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.defaultKey = this.key = key;
        this.defaultModifier = this.modifier = modifier;
        ALL.put(name, this);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public KeyConflictContext getKeyConflictContext() { return conflictContext; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public KeyModifier getKeyModifier() { return modifier; }
    public boolean isDefault() { return key.equals(defaultKey) && modifier == defaultModifier; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    /** Down only while the key is held and its modifier (Shift; Ctrl and Alt are never held here) is active. */
    public boolean isDown() { return down && modifierActive(); }

    /**
     * The conflict context is never checked here, unlike NeoForge, where a mapping whose context
     * is inactive (such as in-game while a screen is open) is not down.
     */
    private boolean modifierActive() {
        return modifier == KeyModifier.NONE || (modifier == KeyModifier.SHIFT && Screen.hasShiftDown());
    }

    /** Counts down one pending press; true while presses remain. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host hook: holds or releases this mapping. */
    public void setDown(boolean down) { this.down = down; }

    /** Host hook: one press of this mapping, for consumeClick. */
    public void click() { clickCount++; }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue())
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        String prefix = modifier == KeyModifier.NONE ? "" : modifier + " + ";
        return Component.literal(prefix + key.getDisplayName().getString());
    }

    /** Rebuilds the key-to-mappings lookup after bindings changed. */
    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping m : ALL.values()) BY_KEY.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    /** Host hook: the key went down (the mappings it triggers now) or up (every mapping bound to it). */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : down ? triggered(key) : BY_KEY.getOrDefault(key, List.of())) m.down = down;
    }

    /** Host hook: one press of the key, counted on the mappings it triggers. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : triggered(key)) m.clickCount++;
    }

    /** Plain mappings on the key, plus those whose modifier is held (a plain key still works with Shift held, as W does while sneaking). */
    private static List<KeyMapping> triggered(InputConstants.Key key) {
        return BY_KEY.getOrDefault(key, List.of()).stream().filter(KeyMapping::modifierActive).toList();
    }

    /** Host hook: every mapping created so far, by name. */
    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }
}
