// Stand-in for Epic Fight's AssetAccessor (Epic Fight isn't available here): a handle that resolves to an asset.
package yesman.epicfight.api.asset;

import net.minecraft.resources.ResourceLocation;

public interface AssetAccessor<O> {
    O get();
    ResourceLocation registryName();
}
