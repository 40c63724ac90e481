// Stand-in for Iron's Spellbooks' ClientSpellCastHelper (the add-on isn't available here): client side of a cast starting and finishing.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Records the player animations it would play. */
public final class ClientSpellCastHelper {
    private static final List<PlayedAnimation> PLAYED = new ArrayList<>();

    private ClientSpellCastHelper() {
    }

    public record PlayedAnimation(UUID entity, String spellId, ResourceLocation animation) {
    }

    public static void handleClientBoundOnCastStarted(UUID castingEntityId, String spellId, int spellLevel) {
        ClientMagicData.synced(castingEntityId).setCasting(spellId);
        Optional<ResourceLocation> animation = SpellRegistry.getSpell(spellId).getCastStartAnimation().getForPlayer();
        animation.ifPresent(played -> play(castingEntityId, spellId, played));
    }

    public static void handleClientBoundOnCastFinished(UUID castingEntityId, String spellId, boolean cancelled) {
        ClientMagicData.synced(castingEntityId).setCasting(null);
        Optional<ResourceLocation> animation = SpellRegistry.getSpell(spellId).getCastFinishAnimation().getForPlayer();
        if (!cancelled && animation.isPresent()) play(castingEntityId, spellId, animation.get());
    }

    private static synchronized void play(UUID entity, String spellId, ResourceLocation animation) {
        PLAYED.add(new PlayedAnimation(entity, spellId, animation));
    }

    /** Every animation played so far, oldest first. */
    public static synchronized List<PlayedAnimation> played() {
        return List.copyOf(PLAYED);
    }
}
