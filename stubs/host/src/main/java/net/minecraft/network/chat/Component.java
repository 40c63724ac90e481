// Stand-in for Minecraft's Component (the game isn't available here): chat text whose getString() gives the plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    static MutableComponent empty() { return new MutableComponent(null, "", new Object[0]); }
    static MutableComponent literal(String text) { return new MutableComponent(null, text, new Object[0]); }
    static MutableComponent translatable(String key) { return new MutableComponent(key, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, null, args); }

    /** The plain text: own contents, then the siblings in order. */
    @Override String getString();
    Style getStyle();
    java.util.List<Component> getSiblings();
}
