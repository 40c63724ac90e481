// Stand-in for Minecraft's VertexFormat (the game isn't available here): a named format, no elements.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) { this.name = name; }

    public enum Mode { QUADS }

    @Override public String toString() { return name; }
}
