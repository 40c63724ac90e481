// Stand-in host hooks for Epic Fight (Epic Fight isn't available here; not part of its API): what the launcher calls
// to play Epic Fight's part at start-up and each tick.
package yesman.epicfight;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.client.event.types.render.ValidatePlayerModelEvent;
import yesman.epicfight.api.event.EventHook;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.compat.playeranimator.PlayerAnimatorCompat;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public final class EpicFightHost {
    /** Posted before a player is drawn in third person (see validatePlayerModel). */
    public static final EventHook<ValidatePlayerModelEvent> VALIDATE_PLAYER_MODEL = new EventHook<>("validate_player_model");

    private EpicFightHost() {}

    /** Client setup: with PlayerAnimator installed, Epic Fight loads its compat for it. */
    public static void clientSetup() {
        if (ModList.get().isLoaded("playeranimator")) PlayerAnimatorCompat.register();
    }

    /** A player drawn in third person: Epic Fight checks its model first. */
    public static void validatePlayerModel(AbstractClientPlayerPatch<?> patch) {
        VALIDATE_PLAYER_MODEL.post(new ValidatePlayerModelEvent(patch));
    }

    /** Start-up: registers Epic Fight's own animations, posts AnimationRegistryEvent on the mod bus, then runs
     *  every builder the listeners added. Returns the number of registered animations. */
    public static int postAnimationRegistry(IEventBus modBus) {
        Animations.EMPTY_ANIMATION.registryName();
        AnimationManager.AnimationRegistryEvent event = new AnimationManager.AnimationRegistryEvent();
        modBus.post(event);
        event.registerAll();
        return AnimationManager.accessors().size();
    }

    /** Start-up: posts WEAPON_CAPABILITY_PRESET; returns the preset ids registered. */
    public static List<ResourceLocation> postWeaponPresets() { return EpicFightCapabilities.postWeaponPresets(); }

    /** Gives an item a weapon preset (Epic Fight's item data isn't available here). */
    public static void bindItemPreset(Item item, ResourceLocation preset) { EpicFightCapabilities.bindItemPreset(item, preset); }

    /** Each game tick, once per side (server, then client): advances every patch of that side. */
    public static void tick(boolean clientSide) { EpicFightCapabilities.tickPatches(clientSide); }

    /** The battle-mode key: toggles the player's mode on both sides. */
    public static void toggleMode(Player player) {
        EpicFightCapabilities.getPlayerPatchAsOptional(player).ifPresent(PlayerPatch::toggleMode);
    }

    /** A skill key (attack = COMBO_ATTACKS, innate = WEAPON_INNATE, guard, dodge): casts it on the given
     *  (server-side) player's patch; null when there is no patch or the player is in mining mode. */
    @Nullable
    public static SkillCastEvent castSkill(Player player, SkillSlots slot) {
        PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
        return patch == null ? null : patch.castSkill(slot);
    }
}
