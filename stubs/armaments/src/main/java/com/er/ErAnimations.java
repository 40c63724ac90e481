// Stand-in for Armaments' mod entry (the add-on isn't available here): where the add-on asks the conjured-blade hooks
// and its attack-jump gate; records each question with the answer.
package com.er;

import com.er.combat.AttackJumpGate;
import com.er.compat.ConjuredBlades;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mod(ErAnimations.MODID)
public final class ErAnimations {
    public static final String MODID = "er_animations";
    private static final List<Asked> ASKED = new ArrayList<>();

    /** One question to a hook or the gate, and its answer. */
    public record Asked(String question, String answer) {
    }

    /** Epic Fight's attacks, melee hits that land, and on the client the jump key and the player drawn in third person. */
    public ErAnimations() {
        EpicFightEventHooks.Player.CAST_SKILL.registerEvent(ErAnimations::attack, MODID + ":conjured_blades");
        NeoForge.EVENT_BUS.addListener(ErAnimations::hit);
        NeoForge.EVENT_BUS.addListener(ErAnimations::jump);
        NeoForge.EVENT_BUS.addListener(ErAnimations::drawn);
    }

    /** An attack (a sneak attack while sneaking) with the main-hand item: its host, growth, reach and wake. */
    private static void attack(SkillCastEvent event) {
        if (event.getSkillContainer().getSlot() != SkillSlots.COMBO_ATTACKS || !event.isExecutable()) return;
        Player player = event.getPlayerPatch().getOriginal();
        ItemStack main = player.getMainHandItem();
        ConjuredBlades.Host host = ConjuredBlades.host(main);
        String answer = "host " + (host == null ? "none" : "yes");
        if (host != null && player.isShiftKeyDown())
            answer += ", sneak attack " + or(host.sneakAttack(player, main)) + ", sneak swaps " + host.sneakSwaps();
        answer += ", growth " + or(ConjuredBlades.growth(main)) + ", reach " + or(ConjuredBlades.reach(main)) + ", wake " + or(ConjuredBlades.wake(main));
        ask((player.isShiftKeyDown() ? "sneak attack with " : "attack with ") + id(main), answer);
    }

    /** A player's melee hit that landed: whether the hit is priced by another mod. */
    private static void hit(LivingDamageEvent.Post event) {
        if (event.getSource().getEntity() instanceof Player player && event.getSource().type().msgId().equals("player"))
            ask("hit by " + player.getScoreboardName(), "priced " + ConjuredBlades.pricedHit(player));
    }

    /** The jump key pressed while the player's attack (or any Epic Fight animation) plays: may it jump out of it? */
    private static void jump(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() != InputConstants.PRESS || mc.player == null || !mc.options.keyJump.matches(event.getKey(), event.getScanCode())) return;
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(mc.player, LivingEntityPatch.class);
        AnimationPlayer playing = patch == null ? null : patch.getAnimator().getPlayerFor(null);
        if (playing == null || playing.isEmpty()) return;
        ask("jump during " + playing.getRealAnimation().get().getRegistryName(), AttackJumpGate.allowed(patch) ? "allowed" : "refused");
    }

    /** The player drawn in third person: its off hand shows the hooks' stack if any (else its own item), with that blade's wake. */
    private static void drawn(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        ItemStack hooked = ConjuredBlades.offhand(EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class));
        ItemStack shown = hooked.isEmpty() ? player.getOffhandItem() : hooked;
        String answer = "stack " + (hooked.isEmpty() ? "none" : id(hooked));
        if (!shown.isEmpty()) answer += ", " + id(shown) + " wake " + or(ConjuredBlades.wake(shown));
        ask("off hand drawn for " + player.getScoreboardName(), answer);
        if (!hooked.isEmpty()) Minecraft.getInstance().getItemRenderer().renderStatic(player, hooked, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true,
                event.getPoseStack(), event.getMultiBufferSource(), player.level(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, 0);
    }

    private static String id(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static String or(Object answer) {
        return answer == null ? "none" : answer.toString();
    }

    private static synchronized void ask(String question, String answer) {
        ASKED.add(new Asked(question, answer));
    }

    /** Every question asked so far, oldest first. */
    public static synchronized List<Asked> asked() {
        return List.copyOf(ASKED);
    }
}
