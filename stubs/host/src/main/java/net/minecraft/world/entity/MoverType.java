// Stand-in for Minecraft's MoverType (the game isn't available here).
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
