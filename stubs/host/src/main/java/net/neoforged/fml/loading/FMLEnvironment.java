// Stand-in for FML's FMLEnvironment (the game isn't available here): one JVM plays client and server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed at CLIENT; FML sets it per launch.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
