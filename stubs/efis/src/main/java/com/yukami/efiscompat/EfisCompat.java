// Stand-in for EFIS's mod entry (the add-on isn't available here): when an Iron's Spellbooks cast starts, it asks its
// provider for the caster's animation and plays it through Epic Fight; records each question with the answer.
package com.yukami.efiscompat;

import com.yukami.efiscompat.data.SpellAnimationProvider;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

@Mod(EfisCompat.MODID)
public final class EfisCompat {
    public static final String MODID = "efiscompat";
    private static final List<Asked> ASKED = new ArrayList<>();

    /** One question to the provider, and its answer. */
    public record Asked(String question, String answer) {
    }

    /** Mod bus: its animations. Game bus: casts that passed every pre-cast listener (so last, and not cancelled). */
    public EfisCompat(IEventBus modBus) {
        modBus.addListener(SpellAnimationProvider::registerAnimations);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EfisCompat::castStarted);
    }

    private static void castStarted(SpellPreCastEvent event) {
        Player player = event.getEntity();
        AnimationManager.AnimationAccessor<? extends StaticAnimation> animation =
                SpellAnimationProvider.getAnimation(event.getSpellId(), SpellAnimationProvider.AnimationType.CAST_START, player);
        PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
        if (animation != null && patch != null) patch.playAnimationSynchronized(animation, 0.0F);
        ask("cast start of " + event.getSpellId() + " by " + player.getScoreboardName(),
                animation == null ? "none" : animation.registryName().toString());
    }

    private static synchronized void ask(String question, String answer) {
        ASKED.add(new Asked(question, answer));
    }

    /** Every question so far, oldest first. */
    public static synchronized List<Asked> asked() {
        return List.copyOf(ASKED);
    }
}
