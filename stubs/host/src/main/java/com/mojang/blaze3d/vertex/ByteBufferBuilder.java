// Stand-in for Minecraft's ByteBufferBuilder (the game isn't available here): holds no memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    /**
     * The capacity is ignored here, while the game's builder sets aside that much native memory.
     */
    public ByteBufferBuilder(int capacity) {}
}
