package com.bk.spellcraft.staff;

import com.bk.spellcraft.compat.ArmamentsLink;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.registry.entries.EpicFightSkillDataKeys;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Melee spells swung as EpicFight attacks in the Carian form's combo. Each
 * swing pays mana up front and is remembered briefly so the hit that follows
 * can be scored with the spell's damage.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class ConjuredCombo {

    /** How many ticks after a swing it still counts as going. */
    public static final int SWING_TICKS = 30;

    /** Who's swinging what, and when - damage reads this at hit time. */
    private record Swing(String spellId, int formIndex, long at) {}

    /**
     * One entry per player, replaced by each new swing. Old entries stay until logout and are
     * treated as absent once they are more than SWING_TICKS old.
     */
    private static final Map<UUID, Swing> SWINGS = new HashMap<>();

    private ConjuredCombo() {}

    /** Swings a melee spell; only when Armaments is present. */
    public static boolean swing(ServerPlayer player, Spell spell) {
        // Returns false before any mana is spent when Armaments is absent, the spell is null or
        // the spell is not melee.
        if (!ArmamentsLink.present() || spell == null || spell.kind() != Spell.Kind.MELEE) return false;
        return Swinger.swing(player, spell);
    }

    /** The melee spell a player is currently swinging, if any. */
    @Nullable
    public static Spell swingingSpell(ServerPlayer player) {
        Swing swing = SWINGS.get(player.getUUID());
        // The window is inclusive: a swing at tick 1000 still counts at 1030 but not at 1031.
        if (swing == null || player.serverLevel().getGameTime() - swing.at > SWING_TICKS) return null;
        return Spells.byId(swing.spellId);
    }

    /** The form of the swing that is going, or 0 if none. */
    public static int swingingForm(ServerPlayer player) {
        Swing swing = SWINGS.get(player.getUUID());
        // Uses the same age test as swingingSpell, so both report the same swing or neither does.
        return (swing == null || player.serverLevel().getGameTime() - swing.at > SWING_TICKS) ? 0 : swing.formIndex;
    }

    private static final class Swinger {
        static boolean swing(ServerPlayer player, Spell spell) {
            CarianForm form = CarianForm.bySpellId(spell.id());
            ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
            // Every refusal here happens before mana is taken, so a swing that cannot play costs
            // nothing.
            if (form == null || patch == null) return false;
            if (!patch.getEntityState().canBasicAttack()) return false;

            SkillContainer basic = patch.getSkill(SkillSlots.COMBO_ATTACKS);
            if (basic == null) return false;

            // Mana up front, scaled by the staff factor.
            if (!SpellMana.tryConsume(player, SpellMana.staffFactor(player) * form.manaPerSwing())) {
                player.displayClientMessage(Component.literal("Not enough mana."), true);
                return false;
            }

            // Layout: the chain steps, then the dash, then the air attack last. At least three
            // entries are needed, or size - 2 is zero in the modulo below.
            AnimationManager.AnimationAccessor<? extends AttackAnimation>[] combo = CarianEr.combo(form);
            int size = combo.length; // chain, then dash, then air attack last
            var key = EpicFightSkillDataKeys.COMBO_COUNTER;
            // A negative stored counter is treated as the first chain step.
            int counter = Math.max(0, basic.getDataManager().getDataValue(key));

            boolean dash = player.isSprinting();
            // Air is checked before dash, so a sprint-jump gives the air attack. Falling faster
            // than 0.05 per tick does not count as air.
            boolean air = !player.onGround() && !player.isInWater() && player.getDeltaMovement().y > -0.05;
            int next = -1; // if set: what to write into the combo counter
            AnimationManager.AnimationAccessor<? extends AttackAnimation> clip;
            if (air)        clip = combo[size - 1];
            else if (dash)  clip = combo[size - 2];
            else {
                // The counter wraps into the chain only. With 5 entries, a counter of 4 plays
                // combo[1] and stores 2. A counter of 2 plays combo[2] and stores 0.
                counter %= (size - 2);
                clip = combo[counter];
                next = (counter + 1) % (size - 2);
            }

            patch.resetActionTick();
            patch.playAnimationSynchronized(clip, 0f);
            // Dash and air attacks leave the counter alone, so the chain picks up where it
            // stopped.
            if (next >= 0) basic.getDataManager().setData(key, next);
            // The swing is recorded only after the animation starts. The hit damage code reads it
            // within SWING_TICKS.
            SWINGS.put(player.getUUID(), new Swing(spell.id(), form.modelIndex(), player.serverLevel().getGameTime()));
            Conjure.swing(player, form.modelIndex());
            return true;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the swing so a departed player leaves no entry behind.
        SWINGS.remove(event.getEntity().getUUID());
    }
}
