// Stand-in for Epic Fight's EpicFightCapabilities (Epic Fight isn't available here): patches are made on first
// lookup (ServerPlayer -> ServerPlayerPatch, LocalPlayer -> LocalPlayerPatch, other living entities -> a living
// patch) and kept per entity object until the entity is removed; item capabilities come from the weapon presets
// registered through WEAPON_CAPABILITY_PRESET and the host's item -> preset bindings.
package yesman.epicfight.world.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.types.registry.WeaponCapabilityPresetRegistryEvent;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class EpicFightCapabilities {
    private static final Map<Entity, LivingEntityPatch<?>> PATCHES = new IdentityHashMap<>();
    private static final Map<ResourceLocation, Function<Item, ? extends CapabilityItem.Builder>> PRESETS = new LinkedHashMap<>();
    private static final Map<Item, ResourceLocation> ITEM_PRESETS = new HashMap<>();
    private static final Map<Item, CapabilityItem> ITEM_CAPABILITIES = new HashMap<>();

    /** The entity's patch if it is of the type, else null (also null for entities that are not living). */
    @Nullable
    public static <T> T getEntityPatch(@Nullable Entity entity, Class<T> type) {
        LivingEntityPatch<?> patch = patchOf(entity);
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    @Nullable
    public static ServerPlayerPatch getServerPlayerPatch(@Nullable ServerPlayer player) { return getEntityPatch(player, ServerPlayerPatch.class); }

    public static Optional<PlayerPatch<?>> getPlayerPatchAsOptional(@Nullable Player player) {
        return Optional.ofNullable(getEntityPatch(player, PlayerPatch.class));
    }

    public static CapabilityItem getItemStackCapability(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return CapabilityItem.EMPTY;
        Item item = stack.getItem();
        ResourceLocation preset = ITEM_PRESETS.get(item);
        if (preset == null || !PRESETS.containsKey(preset)) return CapabilityItem.EMPTY;
        return ITEM_CAPABILITIES.computeIfAbsent(item, i -> PRESETS.get(preset).apply(i).build());
    }

    @Nullable
    private static synchronized LivingEntityPatch<?> patchOf(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living)) return null;
        return PATCHES.computeIfAbsent(entity, e -> {
            if (living instanceof ServerPlayer p) return new ServerPlayerPatch(p);
            if (living instanceof LocalPlayer p) return new LocalPlayerPatch(p);
            if (living instanceof AbstractClientPlayer p) return new AbstractClientPlayerPatch<>(p);
            if (living instanceof Player p) return new PlayerPatch<>(p);
            return new LivingEntityPatch<>(living);
        });
    }

    /** Host: the patches made so far for entities with this UUID (a player's server and client copies). */
    public static synchronized List<LivingEntityPatch<?>> patchesOf(UUID id) {
        List<LivingEntityPatch<?>> list = new ArrayList<>();
        for (LivingEntityPatch<?> p : PATCHES.values()) if (id.equals(p.getOriginal().getUUID())) list.add(p);
        return list;
    }

    /** Host: the client-side patches of the same entity as this (server-side) patch. */
    public static List<LivingEntityPatch<?>> clientMirrorsOf(LivingEntityPatch<?> patch) {
        List<LivingEntityPatch<?>> list = patchesOf(patch.getOriginal().getUUID());
        list.removeIf(p -> p == patch || !p.isLogicalClient());
        return list;
    }

    /** Host: ticks the patches of one side (see EpicFightHost.tick) and forgets those of removed entities. */
    public static void tickPatches(boolean clientSide) {
        List<LivingEntityPatch<?>> patches;
        synchronized (EpicFightCapabilities.class) {
            PATCHES.keySet().removeIf(Entity::isRemoved);
            patches = new ArrayList<>(PATCHES.values());
        }
        for (LivingEntityPatch<?> p : patches) if (p.isLogicalClient() == clientSide) p.tick();
    }

    /** Host: posts WEAPON_CAPABILITY_PRESET so that mods put their presets, and returns their ids. */
    public static List<ResourceLocation> postWeaponPresets() {
        EpicFightEventHooks.Registry.WEAPON_CAPABILITY_PRESET.post(new WeaponCapabilityPresetRegistryEvent(PRESETS));
        ITEM_CAPABILITIES.clear();
        return List.copyOf(PRESETS.keySet());
    }

    /** Host: gives an item the preset (what Epic Fight's item data would do). */
    public static void bindItemPreset(Item item, ResourceLocation preset) {
        ITEM_PRESETS.put(item, preset);
        ITEM_CAPABILITIES.remove(item);
    }
}
