/*
 * Gives each SpriteContents whose namespace and path SpellUploadGate.targets accepts its own
 * SpellUploadGate, created when its ticker is built and only while usage tracking is on. The
 * ticker from createTicker is replaced by the one SpellSpriteUploads.wrap builds around that gate.
 * upload is cancelled whenever suppressUpload says so for the gate, and bks$markSpellSpriteVisible
 * reports visibility to the same gate. A sprite with no gate keeps its original ticker and
 * uploads.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.client.SpellSpriteUploadAccess;
import com.bk.spellcraft.client.SpellSpriteUploads;
import com.bk.spellcraft.client.SpellUploadGate;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpriteContents.class)
public abstract class SpellSpriteUploadMixin implements SpellSpriteUploadAccess {
    @Unique private SpellUploadGate bks$spellUploadGate;

    @Shadow public abstract ResourceLocation name();

    @Inject(method = "createTicker()Lnet/minecraft/client/renderer/texture/SpriteTicker;",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void bks$trackSpellTicker(CallbackInfoReturnable<SpriteTicker> callback) {
        SpriteTicker original = callback.getReturnValue();
        // Returns early, leaving the gate null, when tracking is off, when there is no ticker, or
        // when the name is not targeted.
        if (!SpellSpriteUploads.TRACK_USAGE || original == null || !SpellUploadGate.targets(
                name().getNamespace(),
                name().getPath())) return;

        // Each createTicker call replaces any earlier gate. The gate takes the ENABLED value read
        // at that moment.
        bks$spellUploadGate = new SpellUploadGate(SpellSpriteUploads.ENABLED);
        callback.setReturnValue(SpellSpriteUploads.wrap(bks$spellUploadGate, original));
    }

    @Inject(method = "upload(IIII[Lcom/mojang/blaze3d/platform/NativeImage;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void bks$skipUnusedSpellUpload(int x, int y, int frameX, int frameY, NativeImage[] images,
            CallbackInfo callback) {
        if (bks$spellUploadGate != null && SpellSpriteUploads.suppressUpload(bks$spellUploadGate))
            callback.cancel();
    }

    @Override public void bks$markSpellSpriteVisible() {
        if (bks$spellUploadGate != null) SpellSpriteUploads.markVisible(bks$spellUploadGate);
    }
}
