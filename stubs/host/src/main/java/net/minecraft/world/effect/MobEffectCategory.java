// Stand-in for Minecraft's MobEffectCategory (the game isn't available here).
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
