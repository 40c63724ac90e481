// Stand-in for Minecraft's ServerLevel (the game isn't available here): the server's level; its players, and
// particles sent to clients (recorded in particleCounts like those added).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    @Nullable public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    /** Sends count particles spread by (dx, dy, dz) to the players near; count 0 sends one moving by (dx, dy, dz) x speed. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = Math.max(1, count);
        recordParticles(type, n);
        // This gives 1 when any player is in the level and 0 otherwise, whereas the game returns
        // how many players it sent to.
        return players().isEmpty() ? 0 : 1;
    }
    /** The same, to one viewer only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer viewer, T type, boolean longDistance, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        // Only the level is checked here, while the game sends only within 32 blocks, or 512 with
        // longDistance.
        if (viewer.level() != this) return false;
        recordParticles(type, Math.max(1, count));
        return true;
    }
}
