// Stand-in for Minecraft's DataComponents (the game isn't available here): the component types the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Rarity> RARITY = new DataComponentType<>("minecraft:rarity");

    private DataComponents() {}
}
