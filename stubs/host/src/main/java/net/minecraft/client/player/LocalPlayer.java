// Stand-in for Minecraft's LocalPlayer (the game isn't available here): the client's own player
// (the host gives it the UUID of its server player), with its movement input and sprint.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) { super(level, uuid, name); }

    @Override public boolean isLocalPlayer() { return true; }

    /** Reads the movement keys: walks forward, jumps, starts a sprint when it can and ends it when it stops walking forward. */
    @Override public void aiStep() {
        Options options = Minecraft.getInstance().options;
        // Only the forward key moves the player in this stub; back, strafe and sneak keys are
        // ignored, unlike Minecraft's keyboard input.
        zza = options.keyUp.isDown() ? 1f : 0f;
        setJumping(options.keyJump.isDown());
        if (isSprinting() && zza <= 0) setSprinting(false);
        else if (options.keySprint.isDown() && canStartSprinting()) setSprinting(true);
        super.aiStep();
    }

    /** A sprint starts only while walking forward, not already sprinting and not using an item. */
    public boolean canStartSprinting() { return !isSprinting() && zza > 0 && !isUsingItem(); }
}
