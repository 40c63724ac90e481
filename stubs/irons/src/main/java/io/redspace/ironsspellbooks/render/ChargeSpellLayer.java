// Stand-in for Iron's Spellbooks' ChargeSpellLayer (the add-on isn't available here): the layer Iron's client draws on a
// player charging a spell (handleRender, which the mod's mixin hooks); draws nothing, records each draw and skip.
package io.redspace.ironsspellbooks.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

public final class ChargeSpellLayer {
    private static final List<Draw> DRAWS = new ArrayList<>();
    private static boolean drew;

    private ChargeSpellLayer() {
    }

    /** One time the layer was due on a player: the spell charged, and whether it was drawn (false: skipped). */
    public record Draw(String spellId, boolean drawn) {
    }

    /** A player drawn while the client knows it casts: the layer is drawn for its spell (in the right hand). */
    public static void render(RenderPlayerEvent.Post event) {
        SyncedSpellData data = ClientMagicData.getSyncedSpellData(event.getEntity());
        if (!data.isCasting()) return;
        drew = false;
        handleRender(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getEntity(), data.getCastingSpellId(), false);
        synchronized (DRAWS) {
            DRAWS.add(new Draw(data.getCastingSpellId(), drew));
        }
    }

    public static void handleRender(PoseStack poseStack, MultiBufferSource buffers, int light, LivingEntity entity,
                                    String spellId, boolean leftHand) {
        drew = true;
    }

    /** Every draw and skip so far, oldest first. */
    public static List<Draw> draws() {
        synchronized (DRAWS) {
            return List.copyOf(DRAWS);
        }
    }
}
