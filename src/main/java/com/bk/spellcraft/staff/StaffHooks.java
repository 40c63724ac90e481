/*
 * Registers the Carian hooks with ConjuredBlades: growth, reach, sneak attack, hit pricing and a
 * glintstone wake. Most of these hooks resolve the stack through CarianForm.of and return null or
 * false when the stack has no form, so non-Carian items get no Carian behaviour. registerClient
 * adds one more hook, which puts a display-only conjured blade in the offhand.
 */
package com.bk.spellcraft.staff;

import com.bk.spellcraft.client.ConjureClient;
import com.bk.spellcraft.registry.SpellItems;
import com.er.compat.ConjuredBlades;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;

/** Registers the Carian blade hooks with {@link ConjuredBlades}. */
public final class StaffHooks {
    private StaffHooks() {}

    public static void register() {
        // Growth depends only on the form's blade, while reach below is given the whole form.
        ConjuredBlades.registerGrowth(stack -> {
            CarianForm form = CarianForm.of(stack);
            return form == null ? null : CarianEr.growth(form.blade());
        });
        ConjuredBlades.registerReach(stack -> {
            CarianForm form = CarianForm.of(stack);
            return form == null ? null : CarianEr.reach(form);
        });
        ConjuredBlades.registerHost(new ConjuredBlades.Host() {
            @Override public boolean isHost(ItemStack main) { return CarianForm.of(main) != null; }
            // The sneak attack is the form's lunge animation, or null when the main hand has no
            // Carian form.
            @Override @Nullable public AnimationManager.AnimationAccessor<? extends AttackAnimation> sneakAttack(
                    Player player, ItemStack main) {
                CarianForm form = CarianForm.of(main);
                return form == null ? null : CarianEr.lunge(form);
            }
            @Override public boolean sneakSwaps() { return false; }
        });
        // This hook ignores any stack and checks only the player's main hand, so a Carian form
        // held in the offhand does not count.
        ConjuredBlades.registerHitPricer(player -> CarianForm.of(player.getMainHandItem()) != null);
        // Carian forms and a bare conjured blade leave a glintstone wake.
        ConjuredBlades.registerWake(stack -> {
            // The cast selects the is(Item) overload. A plain conjured blade with no form still
            // leaves a wake.
            if (CarianForm.of(stack) == null && !stack.is((Item) SpellItems.CONJURED_BLADE.get())) return null;
            return "glintstone";
        });
    }

    /** Shows the conjured blade in the offhand of players wielding the assassin form. */
    public static void registerClient() {
        // Every check must pass, so only a player whose client form index is the assassin's and
        // whose main hand really holds the assassin form gets the blade.
        ConjuredBlades.registerOffhand(patch -> {
            LivingEntity living = (LivingEntity) patch.getOriginal();
            if (!(living instanceof Player)) return ItemStack.EMPTY;
            if (ConjureClient.formOf(living) != CarianForm.ASSASSIN.modelIndex()) return ItemStack.EMPTY;
            // An offhand that already holds a real conjured blade gets nothing, so the blade is
            // not shown twice.
            if (living.getOffhandItem().is((Item) SpellItems.CONJURED_BLADE.get())) return ItemStack.EMPTY;
            if (CarianForm.of(living.getMainHandItem()) != CarianForm.ASSASSIN) return ItemStack.EMPTY;
            return ConjuredBladeStack.get();
        });
    }

    /**
     * Lazily creates one stack and returns that same instance on every later call, so callers must
     * not modify it.
     */
    static final class ConjuredBladeStack {
        private static ItemStack stack;
        static ItemStack get() {
            if (stack == null) stack = new ItemStack((ItemLike) SpellItems.CONJURED_BLADE.get());
            return stack;
        }
    }
}
