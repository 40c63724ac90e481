// Stand-in for Minecraft's ServerChunkCache (the game isn't available here): only its chunk map.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) { chunkMap = new ChunkMap(level); }
}
