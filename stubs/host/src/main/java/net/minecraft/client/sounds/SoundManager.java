// Stand-in for Minecraft's SoundManager (the game isn't available here): nothing is heard; every sound
// played is recorded, and tickable ones are ticked each client tick until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<TickableSoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof TickableSoundInstance t && !t.isStopped()) playing.add(t);
    }

    /** Host hook: every sound played so far, in order (the host may clear it after printing). */
    public List<SoundInstance> played() { return played; }

    /** Host hook: the tickable sounds still playing. */
    public List<TickableSoundInstance> playing() { return playing; }

    /** Host hook, once per client tick. */
    public void tick() {
        for (TickableSoundInstance t : List.copyOf(playing)) if (!t.isStopped()) t.tick();
        playing.removeIf(TickableSoundInstance::isStopped);
    }
}
