/*
 * When ArmamentsLink reports armaments present, registers one held GreatswordHeavySkill with no
 * resource cost for each CarianForm, named "staff_heavy_<form>". Each skill is built inside its
 * deferred supplier, which also stores it in HEAVIES. So heavy returns null until the registry has
 * run the suppliers, and it always returns null when armaments are absent.
 */
package com.bk.spellcraft.staff;

import com.bk.spellcraft.compat.ArmamentsLink;
import com.er.skill.GreatswordHeavySkill;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import yesman.epicfight.registry.EpicFightRegistries;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.weaponinnate.WeaponInnateSkill;

/** Registers one held {@link GreatswordHeavySkill} per Carian form when armaments are present. */
public final class StaffSkills {
    private static final DeferredRegister<Skill> REGISTRY =
            DeferredRegister.create(EpicFightRegistries.Keys.SKILL, "bks_spellcraft");
    private static final Map<CarianForm, Skill> HEAVIES = new EnumMap<>(CarianForm.class);

    private StaffSkills() {}

    public static void register(IEventBus bus) {
        if (!ArmamentsLink.present()) return;
        for (CarianForm form : CarianForm.values()) {
            // Locale.ROOT keeps lowercasing independent of the default locale, so ASSASSIN becomes
            // "staff_heavy_assassin".
            String name = "staff_heavy_" + form.name().toLowerCase(Locale.ROOT);
            REGISTRY.register(name, () -> {
                // The same CarianEr.heavyClips(form) value is passed for all three clip arguments,
                // followed by the form's CarianEr.minChargeTicks value.
                Function<WeaponInnateSkill.Builder<?>, GreatswordHeavySkill> constructor =
                        b -> new GreatswordHeavySkill(b,
                                CarianEr.heavyClips(form), CarianEr.heavyClips(form), CarianEr.heavyClips(form),
                                CarianEr.minChargeTicks(form));
                WeaponInnateSkill.Builder<?> builder = WeaponInnateSkill.createWeaponInnateBuilder(constructor);
                builder.setResource(Skill.Resource.NONE);
                builder.setActivateType(Skill.ActivateType.HELD);
                Skill skill = builder.build(ResourceLocation.fromNamespaceAndPath(
                        "bks_spellcraft", name));
                // This put is the only place HEAVIES is filled, and it runs only when the registry
                // invokes the supplier.
                HEAVIES.put(form, skill);
                return skill;
            });
        }
        // Attaching the register to the bus is what lets the suppliers above run.
        REGISTRY.register(bus);
    }

    /** The heavy skill registered for a form, or null if none was built. */
    public static Skill heavy(CarianForm form) {
        // EnumMap.get returns null for a form whose skill was never built.
        return HEAVIES.get(form);
    }
}
