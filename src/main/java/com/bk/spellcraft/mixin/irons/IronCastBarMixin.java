/*
 * Cancels the head of Iron's CastBarOverlay render when two things hold: the local player's
 * casting spell, read reflectively from Iron's client data, is non-empty, and
 * IronCastingAnimations.ownsEfisMotion accepts it. The reflective method is resolved lazily on the
 * first render and reused on later frames.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import java.lang.reflect.Method;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Iron's cast bar is hidden while the local player's cast motion is spellcraft's: its clip is the timer. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.gui.overlays.CastBarOverlay", remap = false)
public abstract class IronCastBarMixin {
    /**
     * Looked up once. Left null when the lookup fails, and then the bar is always drawn.
     */
    @Unique private static Method bks_spellcraft$castingSpell;
    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    @Unique private static boolean bks_spellcraft$probed;

    /**
     * require = 1 makes mixin application fail when Iron's render method isn't found, rather than
     * skipping the hook silently.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V",
        at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void bks_spellcraft$hideHeldBar(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        Player player = Minecraft.getInstance().player;
        String spell = bks_spellcraft$castingSpell();
        // The same ownership test that skips Iron's start and finish animations (IronClientCastMixin).
        if (player != null && spell != null && !spell.isEmpty()
                && IronCastingAnimations.ownsEfisMotion(spell, player)) ci.cancel();
    }

    /** The local player's casting spell id from Iron's client data, or null. */
    @Unique
    private static String bks_spellcraft$castingSpell() {
        if (!bks_spellcraft$probed) {
            bks_spellcraft$probed = true;
            // Class.forName with false loads the class without running its static initialiser;
            // getMethod finds only public methods.
            try {
                // The mixin class itself can't be named at run time, so another class's loader is used.
                bks_spellcraft$castingSpell = Class.forName("io.redspace.ironsspellbooks.player.ClientMagicData",
                    false, IronCastingAnimations.class.getClassLoader()).getMethod("getCastingSpellId");
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                // Only the first failed lookup returns here; later calls find the method null and
                // return null below.
                return null;
            }
        }
        try {
            // Called as a static method with no receiver; a result that isn't a String throws
            // ClassCastException, which is caught below as a RuntimeException.
            return bks_spellcraft$castingSpell == null ? null : (String) bks_spellcraft$castingSpell.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return null;
        }
    }
}
