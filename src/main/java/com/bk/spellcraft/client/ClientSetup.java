/*
 * Registers the mod's client-only pieces on the mod bus at startup: key mappings, the spell HUD
 * layer, particle providers, entity renderers, item model predicates and the spell book tint. The
 * predicate lambdas registered in onClientSetup run later, at render time. They read live client
 * state from ConjureClient, CastGlowClient, IronProjectionOwnership and EpicFight entity patches,
 * so book and staff models follow the holder's current cast or conjuration. Predicate registration
 * is queued through enqueueWork so that it runs on the main thread rather than on the parallel
 * setup thread.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.compat.ArmamentsLink;
import com.bk.spellcraft.item.SpellBookItem;
import com.bk.spellcraft.item.StaffItem;
import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellLore;
import com.bk.spellcraft.staff.StaffForms;
import com.bk.spellcraft.staff.StaffHooks;
import com.bk.spellcraft.vfx.client.BeamRenderer;
import com.bk.spellcraft.vfx.client.HeaveRenderer;
import com.bk.spellcraft.vfx.client.SpikeRenderer;
import com.bk.spellcraft.vfx.client.SurgeRenderer;
import com.bk.spellcraft.vfx.client.VfxRenderer;
import com.bk.spellcraft.vfx.flight.FlightClient;
import com.bk.spellcraft.vfx.registry.WAEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "bks_spellcraft", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        SpellKeys.register(event);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiLayersEvent event) {
        // registerAboveAll places the spell HUD after every other GUI layer, so it is drawn on
        // top.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "spell_hud"),
                SpellHudOverlay.INSTANCE);
    }

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        FlightClient.registerParticles(event);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds each of the five effect entity types to its renderer by constructor reference.
        event.registerEntityRenderer(WAEntities.SPIKE.get(), SpikeRenderer::new);
        event.registerEntityRenderer(WAEntities.HEAVE.get(), HeaveRenderer::new);
        event.registerEntityRenderer(WAEntities.VFX.get(), VfxRenderer::new);
        event.registerEntityRenderer(WAEntities.SURGE.get(), SurgeRenderer::new);
        event.registerEntityRenderer(WAEntities.BEAM.get(), BeamRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The book model reads the spell's tier.
        event.enqueueWork(() -> {
            // The tier predicate returns the ordinal of the spell's tier as a float, or 0 for a
            // book with no spell. A spell of the first tier therefore also reads 0.
            for (Item book : SpellItems.allBookItems()) ItemProperties.register(book,
                    ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "tier"),
                    (stack, level, entity, seed) -> {
                        Spell s = SpellBookItem.spellOf(stack);
                        return s == null ? 0.0F : s.tier().ordinal();
                    });
        });

        // Conjuration rendering: every staff and the conjured blade carry `conjure` (the conjured form),
        // `blade_phase` and `blade_size` (the form's stage) predicates.
        event.enqueueWork(() -> {
            ResourceLocation conjure = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "conjure");
            ResourceLocation size = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "blade_size");
            ResourceLocation phase = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "blade_phase");
            List<Item> conjuring = new ArrayList<>();
            // Scanning the item registry picks up every StaffItem registered by the time this
            // queued work runs, not only a fixed list.
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof StaffItem) conjuring.add(item);
            }
            conjuring.add(SpellItems.CONJURED_BLADE.get());
            for (Item item : conjuring) {
                ItemProperties.register(item, conjure, (stack, level, holder, seed) -> {
                    if (holder == null) return 0;
                    // For a staff, the conjured form shows only when that exact stack instance,
                    // compared by reference, is in the main hand. The conjured blade itself skips
                    // this check.
                    if (stack.getItem() != SpellItems.CONJURED_BLADE.get()
                            && holder.getMainHandItem() != stack) return 0;
                    return ConjureClient.formOf(holder);
                });
                ItemProperties.register(item, phase, (stack, level, holder, seed) -> {
                    // Unlike conjure, the phase predicate has no hand check; any stack with a
                    // holder reports that holder's phase.
                    return holder == null ? 0.0F : ConjureClient.phaseOf(holder);
                });
                ItemProperties.register(item, size, (stack, level, holder, seed) -> {
                    // Size is 0 when nothing is conjured or when the holder has no EpicFight
                    // patch. Otherwise it is the staff-form stage read from that patch.
                    if (holder == null || ConjureClient.formOf(holder) == 0) return 0.0F;
                    LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(
                            holder, LivingEntityPatch.class);
                    return patch == null ? 0.0F : StaffForms.stage(patch);
                });
            }
            // Staff hooks are registered only when the optional armaments link reports itself
            // present.
            if (ArmamentsLink.present()) {
                StaffHooks.registerClient();
            }
        });

        // Staff cast pose predicates:
        //   casting    = school + 1 while casting, 0 otherwise
        //   cast_blend = blend phase of the cast pose (staves cap at 3)
        event.enqueueWork(() -> {
            ResourceLocation casting = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "casting");
            ResourceLocation blend = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "cast_blend");
            for (Item item : BuiltInRegistries.ITEM) {
                if (!(item instanceof StaffItem)) continue;
                ItemProperties.register(item, casting, (stack, level, holder, seed) -> {
                    if (holder == null) return 0;
                    // Both cast predicates apply only to the stack instance in one of the holder's
                    // hands, so a staff with no holder, or one not held, reads 0.
                    if (holder.getMainHandItem() != stack && holder.getOffhandItem() != stack) return 0;
                    // Drawing a lance with this staff forces the lightning value (its lore ordinal
                    // + 1), whatever the glow state says.
                    return lanceOnStaff(holder, stack)
                            ? (float) (SpellLore.School.LIGHTNING.ordinal() + 1)
                            : CastGlowClient.castingOf(holder);
                });
                ItemProperties.register(item, blend, (stack, level, holder, seed) -> {
                    if (holder == null) return 0;
                    if (holder.getMainHandItem() != stack && holder.getOffhandItem() != stack) return 0;
                    // Drawing a lance pins the blend at 3. Otherwise, stacks tagged as staves cap
                    // CastGlowClient's 0..4 phase at 3, so a held-cast phase of 4 reads 3.
                    if (lanceOnStaff(holder, stack)) return 3;
                    int phase = CastGlowClient.blendOf(holder);
                    return stack.is(SpellTags.STAVES) ? Math.min(3, phase) : phase;
                });
            }
        });
    }

    /** Whether the holder is drawing a lance with this staff in the active hand. */
    private static boolean lanceOnStaff(LivingEntity holder,
            ItemStack stack) {
        // The active hand is the item-use hand while an item is being used, and the main hand
        // otherwise. The stack must be that exact instance and must carry the staves tag.
        if (!IronProjectionOwnership.drawingLance(holder)) return false;
        InteractionHand hand = holder.isUsingItem()
                ? holder.getUsedItemHand() : InteractionHand.MAIN_HAND;
        return holder.getItemInHand(hand) == stack && stack.is(SpellTags.STAVES);
    }

    /** Tint layer 0 with the spell's school color; other layers stay untinted. */
    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            // Layers other than 0, and books with no spell, return opaque white, which leaves the
            // texture untinted. The school color gets a full alpha byte OR-ed in so it is drawn
            // fully opaque.
            if (tintIndex != 0) return 0xFFFFFFFF;
            var spell = SpellBookItem.spellOf(stack);
            return spell == null ? 0xFFFFFFFF : (0xFF000000 | spell.school().color());
        }, SpellItems.allBookItems());
    }
}
