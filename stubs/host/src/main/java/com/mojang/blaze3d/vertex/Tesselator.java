// Stand-in for Minecraft's Tesselator (the game isn't available here): a type only.
package com.mojang.blaze3d.vertex;

public class Tesselator {}
