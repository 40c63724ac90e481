// Stand-in for Minecraft's DamageType (the game isn't available here): a kind of damage, by message id.
package net.minecraft.world.damagesource;

/**
 * The game keeps invulnerability bypass in a damage-type tag instead.
 */
public record DamageType(String msgId, boolean bypassesInvulnerability) {
    public DamageType(String msgId) { this(msgId, false); }
}
