// Stand-in for Minecraft's TickableSoundInstance (the game isn't available here).
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
