// Stand-in for Minecraft's ChunkMap (the game isn't available here): who watches an entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** Every player in the level but the entity itself (the whole small world is in view). */
    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>(level.players());
        out.remove(entity);
        return out;
    }
}
