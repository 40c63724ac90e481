// Stand-in for Minecraft's InteractionResult (the game isn't available here): the result kinds of an item use.
package net.minecraft.world;

/**
 * Lacks the game's CONSUME_PARTIAL result.
 */
public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
