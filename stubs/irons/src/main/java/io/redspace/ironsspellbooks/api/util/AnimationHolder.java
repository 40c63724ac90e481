// Stand-in for Iron's Spellbooks' AnimationHolder (the add-on isn't available here): a spell's start or finish player animation.
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class AnimationHolder {
    private static final AnimationHolder NONE = new AnimationHolder(null);

    private final ResourceLocation player;

    private AnimationHolder(ResourceLocation player) {
        this.player = player;
    }

    public static AnimationHolder of(String path) {
        return new AnimationHolder(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path));
    }

    public static AnimationHolder none() {
        return NONE;
    }

    public Optional<ResourceLocation> getForPlayer() {
        return Optional.ofNullable(player);
    }
}
