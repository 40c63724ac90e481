/*
 * Plays a static animation whose clip loading depends on the runtime side. Outside a dedicated
 * server it uses the inherited loading path. On a dedicated server it loads the clip with every
 * joint and bakes its keyframes.
 */
package com.bk.spellcraft.gameasset;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.JsonAssetLoader;
import yesman.epicfight.api.model.Armature;

/** Static animation that, on a dedicated server, loads and bakes every joint
 * of its clip instead of using the client loading path. */
class NativeCastAnimation extends StaticAnimation {
    NativeCastAnimation(float transition, boolean repeat,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transition, repeat, accessor, armature);
    }

    @Override
    public void loadAnimation() {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) {
            super.loadAnimation();
            return;
        }
        // The all-joints loader can return null, so baking runs only when a clip was produced.
        animationClip = AnimationManager.getInstance().loadAnimationClip(this,
                JsonAssetLoader::loadAllJointsClipForAnimation);
        if (animationClip != null) animationClip.bakeKeyframes();
    }
}
