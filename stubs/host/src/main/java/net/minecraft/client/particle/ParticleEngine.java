// Stand-in for Minecraft's ParticleEngine (the game isn't available here): keeps the live particles in
// one queue per render type (field "particles", as the mod's accessor names it), ticks them and drops
// the dead; providers registered per particle type create particles for ClientLevel.addParticle.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> toAdd = new ArrayList<>();
    private boolean ticking;

    /** Host hook: the provider for a particle type (e.g. built from a sprite-set registration). */
    public void register(ParticleType<?> type, ParticleProvider<?> provider) { providers.put(type, provider); }

    /** Host hook: the particles added on the client, counted per kind (class name); the launcher prints and clears it. */
    public final Map<String, Integer> addedCounts = new TreeMap<>();

    public void add(Particle particle) {
        String kind = particle.getClass().getSimpleName();
        addedCounts.merge(kind.isEmpty() ? particle.getClass().getName() : kind, 1, Integer::sum);
        // Outside a tick the particle joins its queue at once; the game queues every new particle
        // and adds it at the end of its next tick.
        if (ticking) toAdd.add(particle);
        else particles.computeIfAbsent(particle.getRenderType(), t -> new ArrayDeque<>()).add(particle);
    }

    /** Creates a particle through the provider registered for the options' type, and adds it. */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Minecraft mc = Minecraft.getInstance();
        if (provider == null || mc.level == null) return null;
        Particle particle = provider.createParticle(options, mc.level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        ticking = true;
        try {
            for (Queue<Particle> queue : particles.values()) queue.removeIf(p -> {
                if (p.isAlive()) p.tick();
                return !p.isAlive();
            });
        } finally {
            ticking = false;
        }
        List<Particle> added = List.copyOf(toAdd);
        toAdd.clear();
        // Queues grow without bound here; the game's per-type queues evict the oldest past 16384.
        added.forEach(p -> particles.computeIfAbsent(p.getRenderType(), t -> new ArrayDeque<>()).add(p));
    }

    /** Host hook: the number of live particles. */
    public int count() {
        int n = toAdd.size();
        for (Queue<Particle> queue : particles.values()) n += queue.size();
        return n;
    }

    public void clearParticles() {
        particles.clear();
        toAdd.clear();
    }
}
