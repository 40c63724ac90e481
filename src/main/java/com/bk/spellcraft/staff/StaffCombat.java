package com.bk.spellcraft.staff;

import com.bk.spellcraft.compat.ArmamentsLink;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.memory.HandSockets;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/**
 * Staff melee: whether a click casts instead of attacking, the mana paid for
 * form swings, and the damage of melee spell hits.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class StaffCombat {

    /** Mana multiplier for heavy attacks. */
    private static final float HEAVY_MANA_MULT = 2.0F;
    /** Damage multiplier while a heavy attack plays. */
    private static final float HEAVY_DAMAGE_MULT = 1.5F;
    /** Damage bonus per form stage. */
    private static final float GROWTH_DAMAGE_PER_STAGE = 0.2F;
    /** Ticks after a paid heavy attack during which further heavy attacks are free. */
    private static final int HEAVY_PAY_WINDOW = 40;
    /** Per player: game time of the last paid heavy attack. */
    private static final Map<UUID, Long> HEAVY_PAID = new HashMap<>();

    private StaffCombat() {}

    /**
     * Whether the EpicFight attack is replaced by a cast: true when the
     * selected socket (3 with the modifier, else 1) holds a spell to cast.
     */
    public static boolean blocksEfAttack(PlayerPatch<?> playerpatch) {
        if (playerpatch == null || playerpatch.getOriginal() == null) return false;
        Player player = playerpatch.getOriginal();
        if (!CastingMode.enabled(player)) return false;
        // The modifier selects socket 3, otherwise socket 1.
        int ctrlSocket = SocketModifier.down(player) ? 3 : 1;
        if (!HandSockets.acceptsSocket(player.getMainHandItem(), ctrlSocket)) return false;
        ItemStack staff = StaffSockets.castingStack(player);
        if (!StaffSockets.hasSockets(staff)) {
            int socket = SocketModifier.down(player) ? 3 : 1;
            // The hand path checks the casting stack as well as the main hand above.
            if (!HandSockets.acceptsSocket(staff, socket)) return false;
            // Hand sockets: only non-melee spells replace the attack.
            Spell spell = HandSockets.spell(player, socket);
            return spell != null && spell.kind() != Spell.Kind.MELEE;
        }
        // With the modifier held, any spell in socket 3 replaces the attack, melee spells
        // included. Without it, only a non-melee spell in socket 1 does.
        if (SocketModifier.down(player)) {
            Spell decree = StaffSockets.spell(staff, 3);
            if (decree != null) return true;
        }
        Spell control = StaffSockets.spell(staff, 1);
        return control != null && control.kind() != Spell.Kind.MELEE;
    }

    /**
     * Pays mana for a form swing; returns false if the player can't pay.
     * A paid heavy attack makes the following heavy attacks free for a while.
     */
    public static boolean onAttack(ServerPlayer player, boolean heavy) {
        int form = StaffForms.formIndex(player.getMainHandItem());
        // Form 0 means no form, so the swing is free.
        if (form == 0) return true; // no form: nothing to pay
        Spell spell = StaffSockets.meleeSpell(player.getMainHandItem());
        // With no melee spell the cost falls back to 8. Heavy doubles it: a spell cost of 10
        // becomes 20, before the staff factor is applied.
        float cost = (spell != null ? spell.manaCost() : 8.0F) * (heavy ? HEAVY_MANA_MULT : 1.0F);
        long now = player.serverLevel().getGameTime();
        if (heavy) {
            Long paidAt = HEAVY_PAID.get(player.getUUID());
            // The window runs from the paid tick. Paid at 1000, heavy attacks are free through
            // 1039, and 1040 pays again.
            if (paidAt != null && now - paidAt < HEAVY_PAY_WINDOW) {
                // A free heavy attack still conjures the form.
                Conjure.swing(player, form);
                return true; // still covered by the last payment
            }
        }
        if (!SpellMana.tryConsume(player, SpellMana.staffFactor(player) * cost)) {
            player.displayClientMessage(Component.literal("Not enough mana."), true);
            return false;
        }
        // Only a paid heavy attack restarts the window, so free ones never extend it.
        if (heavy) HEAVY_PAID.put(player.getUUID(), now);
        Conjure.swing(player, form);
        return true;
    }

    /**
     * An EpicFight hit by a player swinging a melee spell deals the spell's
     * damage, scaled by heavy attacks, form stage and spell power.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        // Runs at LOWEST priority so the amount set here is applied after other listeners have
        // changed it.
        if (!(event.getSource() instanceof EpicFightDamageSource)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        ItemStack staff = player.getMainHandItem();
        // A spell being swung wins over what is in hand.
        Spell spell = ConjuredCombo.swingingSpell(player);
        // The form comes from the same source as the spell. Without an active swing, both come
        // from the main-hand staff.
        int form = spell != null ? ConjuredCombo.swingingForm(player)
                                 : StaffForms.formIndex(staff);
        if (form == 0) return;
        if (spell == null) spell = StaffSockets.meleeSpell(staff);
        if (spell == null) return;
        float amount = spell.damage();
        ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        // The heavy and stage scaling apply only with a patch and Armaments present. Spell power
        // applies in every case.
        if (patch != null && ArmamentsLink.present()) {
            if (StaffForms.heavyPlaying(patch)) amount *= HEAVY_DAMAGE_MULT;
            // For example, damage 10 on a heavy attack at stage 2 gives 10 × 1.5 × 1.4 = 21,
            // before spell power.
            amount *= 1.0F + GROWTH_DAMAGE_PER_STAGE * StaffForms.stage(patch);
        }
        amount *= SpellPower.factor(player);
        // This replaces the incoming amount outright rather than scaling it.
        event.setAmount(amount);
    }
}
