/*
 * Hooks Iron's client cast helper for start and finish messages, each of which names a player by
 * UUID. On start, the player is looked up in the client level and passed to
 * IronProjectionOwnership.begin. The motion's action then runs only when the player is unknown or
 * spellcraft does not own that spell's EFIS motion. On finish, IronProjectionOwnership.finish runs
 * at the head, and the method's isPresent test is forced false for owned spells, which skips the
 * branch it guards.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.client.IronProjectionOwnership;
import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Iron's client start and finish animations are skipped for spells whose motion spellcraft owns. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.player.ClientSpellCastHelper", remap = false)
public abstract class IronClientCastMixin {
    /**
     * Returns null when no client level is loaded or no player with that UUID is in it.
     */
    private static Player bks_spellcraft$player(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.getPlayerByUUID(id);
    }

    @Redirect(method = "handleClientBoundOnCastStarted", at = @At(value = "INVOKE",
        target = "Ljava/util/Optional;ifPresent(Ljava/util/function/Consumer;)V"), require = 1, remap = false)
    private static void bks_spellcraft$singleStart(Optional<ResourceLocation> motion, Consumer<? super ResourceLocation> action,
            UUID id, String spell, int level) {
        Player player = bks_spellcraft$player(id);
        // begin runs before the ownership test, so it is called even for unowned spells and may
        // receive a null player.
        IronProjectionOwnership.begin(player, spell);
        if (player == null || !IronCastingAnimations.ownsEfisMotion(spell, player)) motion.ifPresent(action);
    }

    @Inject(method = "handleClientBoundOnCastFinished", at = @At("HEAD"), require = 1, remap = false)
    private static void bks_spellcraft$rememberRecovery(UUID id, String spell, boolean cancelled, CallbackInfo ci) {
        IronProjectionOwnership.finish(bks_spellcraft$player(id));
    }

    @Redirect(method = "handleClientBoundOnCastFinished", at = @At(value = "INVOKE",
        target = "Ljava/util/Optional;isPresent()Z"), require = 1, remap = false)
    private static boolean bks_spellcraft$singleFinish(Optional<?> motion, UUID id, String spell, boolean cancelled) {
        Player player = bks_spellcraft$player(id);
        // A null player keeps Iron's original result. A redirect without an ordinal replaces every
        // isPresent call in the method, and likewise every ifPresent call in the start handler.
        return (player == null || !IronCastingAnimations.ownsEfisMotion(spell, player)) && motion.isPresent();
    }
}
