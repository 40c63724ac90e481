package com.bk.spellcraft.item;

import com.bk.spellcraft.spell.PhantomGrip;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The spirit hand's hold on something.
 *
 * <p>The grip only exists while it is sanctioned: it must sit in a server player's off-hand while
 * {@link PhantomGrip} is active for that player. Any grip that fails this check is deleted on the
 * same inventory tick, so it can never be kept or carried around outside the spell.</p>
 */
public final class PhantomGripItem extends Item {
    public PhantomGripItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server deletes the grip; the client returns before any check.
        if (level.isClientSide)
            return;
        // The off-hand must hold this exact stack, so the check fails for a grip in any other
        // slot, on a non-player, or once the spell ends.
        boolean sanctioned = entity instanceof ServerPlayer player
                && player.getOffhandItem() == stack
                && PhantomGrip.active(player);
        if (!sanctioned)
            stack.setCount(0);
    }
}
