// Stand-in for Epic Fight's EpicFightEventHooks (Epic Fight isn't available here): the hooks the mod uses.
package yesman.epicfight.api.event;

import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.api.event.types.registry.WeaponCapabilityPresetRegistryEvent;

public class EpicFightEventHooks {
    public static class Player {
        public static final EventHook<SkillCastEvent> CAST_SKILL = new EventHook<>("cast_skill");
    }

    public static class Registry {
        public static final EventHook<WeaponCapabilityPresetRegistryEvent> WEAPON_CAPABILITY_PRESET =
                new EventHook<>("weapon_capability_preset");
    }
}
