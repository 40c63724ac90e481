// Stand-in for Minecraft's Rarity (the game isn't available here).
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
