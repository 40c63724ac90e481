// Stand-in for NeoForge's FakePlayer (the game isn't available here): a server player with no client behind it.
package net.neoforged.neoforge.common.util;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, UUID uuid, String name) { super(level.getServer(), level, uuid, name); }
}
