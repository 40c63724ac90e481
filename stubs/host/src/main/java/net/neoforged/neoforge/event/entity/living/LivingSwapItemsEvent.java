// Stand-in for NeoForge's LivingSwapItemsEvent (the game isn't available here): Hands carries the stacks about to swap.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingSwapItemsEvent extends LivingEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) { super(entity); }

    /**
     * There is no setter for the off-hand stack, unlike NeoForge, which also has
     * setItemSwappedToOffHand.
     */
    public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
        private ItemStack toMainHand, toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            toMainHand = entity.getOffhandItem();
            toOffHand = entity.getMainHandItem();
        }

        public ItemStack getItemSwappedToMainHand() { return toMainHand; }

        public ItemStack getItemSwappedToOffHand() { return toOffHand; }

        public void setItemSwappedToMainHand(ItemStack stack) { toMainHand = stack; }
    }
}
