// Stand-in for Armaments' animation registration (the add-on isn't available here): builds the er_animations accessors.
package com.er.gameasset;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Armatures;

/** Builds the accessors the gameasset classes hold, and knows which of them are charge clips. */
public final class ErClips {
    private static final AnimationManager.AnimationBuilder BUILDER = new AnimationManager.AnimationBuilder("er_animations");
    private static final Set<ResourceLocation> CHARGES = ConcurrentHashMap.newKeySet();

    private ErClips() {
    }

    static AnimationManager.AnimationAccessor<AttackAnimation> attack(String path) {
        return BUILDER.nextAccessor("biped/" + path, accessor -> new AttackAnimation(0.1F, accessor, Armatures.BIPED));
    }

    static AnimationManager.AnimationAccessor<StaticAnimation> motion(String path, boolean repeat) {
        return BUILDER.nextAccessor("biped/" + path, accessor -> new StaticAnimation(0.15F, repeat, accessor, Armatures.BIPED));
    }

    /** A held wind-up before a heavy attack; it loops until released. */
    static AnimationManager.AnimationAccessor<StaticAnimation> charge(String path) {
        AnimationManager.AnimationAccessor<StaticAnimation> clip = motion(path, true);
        CHARGES.add(clip.registryName());
        return clip;
    }

    public static boolean isCharge(ResourceLocation id) {
        return CHARGES.contains(id);
    }
}
