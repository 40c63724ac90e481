// Stand-in for Minecraft's LocalPlayer (the game isn't available here): the client's own player
// (the host gives it the UUID of its server player).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) { super(level, uuid, name); }

    @Override public boolean isLocalPlayer() { return true; }
}
