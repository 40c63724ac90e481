// Stand-in for Minecraft's InputConstants (the game isn't available here): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    /** One key or mouse button; getOrCreate keeps a single instance per type and value. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }

        /** Readable name: "K", "5", "Button 4", "Key 340", or "Not Bound". */
        public Component getDisplayName() {
            if (value == -1) return Component.literal("Not Bound");
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            boolean printable = (value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9');
            return Component.literal(printable ? String.valueOf((char) value) : "Key " + value);
        }

        @Override public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
        @Override public String toString() { return type + ":" + value; }
    }
}
