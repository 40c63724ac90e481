// Stand-in for Minecraft's BufferBuilder (the game isn't available here): a type only.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {}
