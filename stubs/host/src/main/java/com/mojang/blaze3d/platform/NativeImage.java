// Stand-in for Minecraft's NativeImage (the game isn't available here): a type only, no pixels.
package com.mojang.blaze3d.platform;

public class NativeImage {}
