// Stand-in for Armaments' ConjuredBlades (the add-on isn't available here): keeps the conjured-blade hooks other mods register.
package com.er.compat;

import com.er.weapon.ColossalGreatsword;
import com.er.weapon.ColossusStage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Answers from the registered hooks: the first one with an answer wins. */
public final class ConjuredBlades {
    private static final List<Function<ItemStack, ColossusStage.Growth>> GROWTH = new CopyOnWriteArrayList<>();
    private static final List<Function<ItemStack, ColossalGreatsword.Reach>> REACH = new CopyOnWriteArrayList<>();
    private static final List<Host> HOSTS = new CopyOnWriteArrayList<>();
    private static final List<Predicate<Player>> HIT_PRICERS = new CopyOnWriteArrayList<>();
    @SuppressWarnings("rawtypes")
    private static final List<Function<LivingEntityPatch, ItemStack>> OFFHAND = new CopyOnWriteArrayList<>();
    private static final List<Function<ItemStack, String>> WAKE = new CopyOnWriteArrayList<>();

    private ConjuredBlades() {
    }

    /** An item that hosts a conjured blade. */
    public interface Host {
        boolean isHost(ItemStack main);

        AnimationManager.AnimationAccessor<? extends AttackAnimation> sneakAttack(Player player, ItemStack main);

        boolean sneakSwaps();
    }

    public static void registerGrowth(Function<ItemStack, ColossusStage.Growth> growth) {
        GROWTH.add(growth);
    }

    public static void registerReach(Function<ItemStack, ColossalGreatsword.Reach> reach) {
        REACH.add(reach);
    }

    public static void registerHost(Host host) {
        HOSTS.add(host);
    }

    /** A predicate naming players whose conjured-blade hits are priced (paid for) by the registering mod. */
    public static void registerHitPricer(Predicate<Player> pricer) {
        HIT_PRICERS.add(pricer);
    }

    @SuppressWarnings("rawtypes")
    public static void registerOffhand(Function<LivingEntityPatch, ItemStack> offhand) {
        OFFHAND.add(offhand);
    }

    /** The wake (trail family name) a blade leaves. */
    public static void registerWake(Function<ItemStack, String> wake) {
        WAKE.add(wake);
    }

    public static ColossusStage.Growth growth(ItemStack stack) {
        return first(GROWTH, stack);
    }

    public static ColossalGreatsword.Reach reach(ItemStack stack) {
        return first(REACH, stack);
    }

    /** The host for the main-hand stack, or null. */
    public static Host host(ItemStack main) {
        for (Host host : HOSTS) if (host.isHost(main)) return host;
        return null;
    }

    public static boolean pricedHit(Player player) {
        for (Predicate<Player> pricer : HIT_PRICERS) if (pricer.test(player)) return true;
        return false;
    }

    /** The stack to show in the patch's off hand, or empty. */
    @SuppressWarnings("rawtypes")
    public static ItemStack offhand(LivingEntityPatch patch) {
        for (Function<LivingEntityPatch, ItemStack> offhand : OFFHAND) {
            ItemStack stack = offhand.apply(patch);
            if (stack != null && !stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    public static String wake(ItemStack stack) {
        return first(WAKE, stack);
    }

    private static <T> T first(List<Function<ItemStack, T>> hooks, ItemStack stack) {
        for (Function<ItemStack, T> hook : hooks) {
            T answer = hook.apply(stack);
            if (answer != null) return answer;
        }
        return null;
    }
}
