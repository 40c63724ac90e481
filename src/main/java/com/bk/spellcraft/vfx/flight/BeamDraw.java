/*
 * Renders one Flight.Beam per frame: it skips a fully faded beam, stretches the far end by the
 * grow fraction, and hands the two-point line to MarbleDraw.ribbon.
 */
package com.bk.spellcraft.vfx.flight;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Draws a flight beam as a camera-facing ribbon in its school's ribbon sheet. */
@OnlyIn(Dist.CLIENT)
public final class BeamDraw {

    private BeamDraw() {
    }

    public static void render(Flight.Beam b, float pt, PoseStack pose, MultiBufferSource.BufferSource buffers,
            Vec3 cam, long gameTime) {
        float alpha = b.alpha(pt);
        if (alpha <= 0f) return;
        // The far end grows out from the source over the first ticks, like the beam's rings.
        Vec3 end = b.from.add(b.to.subtract(b.from).scale(b.grow(pt)));
        // The sheet column advances every two game ticks and cycles through four; for example
        // gameTime 9 gives 4 % 4 = 0.
        MarbleDraw.ribbon(pose, buffers, b.sp.school(), List.of(b.from, end), cam, b.width,
                (int) (gameTime / 2) % 4, alpha);
    }
}
