/*
 * Renders the slash aftermath by choosing a kind with kind(), limiting how many arcs to draw,
 * rotating the pose by the entity's yaw and then its roll, and letting SlashAftermath.emit supply
 * the quads. Each quad arrives through a callback that writes its four corners to the solid-glass
 * buffer, with every corner alpha scaled by the clamped intensity. The pose is pushed and popped
 * around the work, so the caller's stack ends as it began.
 */
package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.effect.SlashAftermath;
import com.bk.spellcraft.vfx.entity.VfxEntity;
import com.bk.spellcraft.vfx.entity.VfxStyle;
import com.bk.spellcraft.vfx.flight.Flight;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the slash aftermath (see {@link SlashAftermath}) as full-bright glass quads. */
public final class SlashAftermathDraw {

    private SlashAftermathDraw() {
    }

    /** The style selects the destined-death aftermath; otherwise the frame count picks the waterfowl kind. */
    static SlashAftermath.Kind kind(VfxEntity e) {
        // The style test runs first, so a destined-death aftermath ignores the frame count.
        if (e.getStyle() == VfxStyle.DESTINED_DEATH_AFTERMATH) return SlashAftermath.Kind.DESTINED_DEATH;
        return switch (e.getFrames()) {
            case 2 -> SlashAftermath.Kind.WATERFOWL_FINISHER;
            case 3 -> SlashAftermath.Kind.WATERFOWL_WISPS;
            // Any other frame count, such as 0, 1 or 4, gives the plain waterfowl kind.
            default -> SlashAftermath.Kind.WATERFOWL;
        };
    }

    public static void render(VfxEntity e, PoseStack ps, MultiBufferSource buf, float pt) {
        SlashAftermath.Kind kind = kind(e);
        int arcs = SlashAftermath.arcCount(kind);
        // arc budget: the entity's extent, capped by the kind's arc count and halved when requested.
        int n = Math.max(1, Math.min(arcs, Math.round(e.getExtent())));
        // Halving rounds up and keeps at least one arc; for example, extent 4.6 with 6 arcs rounds
        // to 5, and halving gives (5 + 1) / 2 = 3, while 1 stays 1.
        if (Flight.halved.getAsBoolean()) n = Math.max(1, (n + 1) / 2);
        ps.pushPose();
        // Yaw is applied before roll, so the roll turns about the already yawed Z axis.
        ps.mulPose(Axis.YP.rotationDegrees(e.getYaw()));
        ps.mulPose(Axis.ZP.rotationDegrees(e.getRoll()));
        // Both matrices are read after the rotations so the callback's vertices and normals
        // include them.
        Matrix4f m = ps.last().pose();
        Matrix3f nrm = ps.last().normal();
        VertexConsumer c = buf.getBuffer(VfxRenderTypes.solidGlass());
        // An intensity of 1.4 becomes 1 and a negative one becomes 0, which makes every quad fully
        // transparent.
        float intensity = Math.max(0f, Math.min(1f, e.getIntensity()));

        // The age includes the partial tick, so the animation moves smoothly between ticks.
        SlashAftermath.emit(kind, e.getAge(pt), e.getFrom(), n,
                (rgb, a0, a1, a2, a3, nx, ny, nz, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3) -> {
                    vertex(c, m, nrm, x0, y0, z0, nx, ny, nz, rgb, a0 * intensity);
                    vertex(c, m, nrm, x1, y1, z1, nx, ny, nz, rgb, a1 * intensity);
                    vertex(c, m, nrm, x2, y2, z2, nx, ny, nz, rgb, a2 * intensity);
                    vertex(c, m, nrm, x3, y3, z3, nx, ny, nz, rgb, a3 * intensity);
                });
        ps.popPose();
    }

    // Full-bright glass vertex; the face normal is transformed by the pose's normal matrix.
    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n,
                               double x, double y, double z, double nx, double ny, double nz,
                               int rgb, float a) {
        c.addVertex(m, (float) x, (float) y, (float) z)
                .setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(
                        n.m00() * (float) nx + n.m10() * (float) ny + n.m20() * (float) nz,
                        n.m01() * (float) nx + n.m11() * (float) ny + n.m21() * (float) nz,
                        n.m02() * (float) nx + n.m12() * (float) ny + n.m22() * (float) nz);
    }
}
