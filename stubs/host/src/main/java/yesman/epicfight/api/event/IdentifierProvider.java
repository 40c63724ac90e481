// Stand-in for Epic Fight's IdentifierProvider (Epic Fight isn't available here): names the owner of listeners.
package yesman.epicfight.api.event;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface IdentifierProvider {
    ResourceLocation getId();

    static IdentifierProvider constant(ResourceLocation id) { return () -> id; }
}
