// Stand-in for Minecraft's DefaultVertexFormat (the game isn't available here): only what the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE");
}
