// Stand-in for NeoForge's ServerLifecycleHooks (the game isn't available here): the running server, set by the host.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host-internal: the launcher sets the integrated server when it starts (null when it stops). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
