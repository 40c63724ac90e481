package com.bk.spellcraft;

import com.bk.spellcraft.command.SpellCommand;
import com.bk.spellcraft.compat.ArmamentsLink;
import com.bk.spellcraft.compat.SpellPoise;
import com.bk.spellcraft.compat.irons.IronCastingAnimations;
import com.bk.spellcraft.compat.irons.IronSpellCombat;
import com.bk.spellcraft.gameasset.SpellAnimations;
import com.bk.spellcraft.mana.OwnManaStore;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.memory.SpellMemoryCapability;
import com.bk.spellcraft.network.SpellNetwork;
import com.bk.spellcraft.registry.SpellAttributes;
import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.spell.Spells;
import com.bk.spellcraft.staff.StaffCapability;
import com.bk.spellcraft.staff.StaffHooks;
import com.bk.spellcraft.staff.StaffSkills;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.AimLock;
import com.bk.spellcraft.vfx.flight.FlightParticles;
import com.bk.spellcraft.vfx.registry.WAEntities;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import yesman.epicfight.api.event.EpicFightEventHooks;

/**
 * Epic Fight: BK's SpellCraft — entry point.
 */
@Mod(SpellCraftMod.MOD_ID)
public class SpellCraftMod {
    /**
     * Must stay equal to the "bks_spellcraft" namespace written out literally in the client
     * subscribers and resource locations, or those stop matching this mod.
     */
    public static final String MOD_ID = "bks_spellcraft";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registries are attached to the mod bus here, during construction, so they are registered
     * before the bus fires its registration events.
     */
    public SpellCraftMod(IEventBus modBus) {
        // Capabilities, attributes, items, our packets + the vfx registries we depend on directly.
        SpellMemoryCapability.ATTACHMENTS.register(modBus);
        SpellNetwork.register(modBus);
        WAEntities.register(modBus);
        FlightParticles.register(modBus);
        ReviewedSpellSounds.register(modBus);
        SpellAttributes.register(modBus);
        SpellItems.register(modBus);
        // Animations register through a mod bus listener.
        modBus.addListener(this::commonSetup);
        modBus.addListener(SpellAnimations::register);

        // Register the staff capability preset with Epic Fight's registry event.
        EpicFightEventHooks.Registry.WEAPON_CAPABILITY_PRESET
                .registerEvent(StaffCapability::register, MOD_ID + ":staff_presets");

        // Staff skills are only registered when Armaments is present.
        if (ArmamentsLink.present()) StaffSkills.register(modBus);

        // Camera/player look-lock around the Carian cast.
        NeoForge.EVENT_BUS.register(AimLock.class);

        // The SpellCraft-owned mana path — used only when no shared pool is present.
        if (!SpellMana.sharesExternalPool()) {
            // Registered only when SpellMana reports no shared pool, so at most one mana store
            // reacts to events.
            NeoForge.EVENT_BUS.register(OwnManaStore.class);
            LOGGER.info("SpellCraft runs its own mana pool (no shared pool present).");
        }
        else LOGGER.info("SpellCraft shares the installed Weapon Skills / Iron mana pool.");

        // In-game commands.
        NeoForge.EVENT_BUS.register(SpellCommand.class);

        // Built-in spells + their grimoire items.
        Spells.bootstrap();
        // Runs after Spells.bootstrap(), so the built-in spells already exist when their grimoire
        // items are registered.
        SpellItems.registerBooks();

        LOGGER.info("Epic Fight: BK's SpellCraft loaded.");
    }

    /**
     * Each step is queued with enqueueWork so it runs on the main thread after parallel common
     * setup, not on a setup worker thread.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        // Companion casting animations.
        event.enqueueWork(IronCastingAnimations::register);
        // Companion cast state mirrored onto the caster patch.
        event.enqueueWork(IronSpellCombat::register);
        // Poise compat.
        event.enqueueWork(SpellPoise::register);
        // Armaments staff hooks, only when Armaments is present.
        if (ArmamentsLink.present()) event.enqueueWork(StaffHooks::register);
    }
}
