package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.BeamEntity;
import com.bk.spellcraft.vfx.entity.BeamStyle;
import com.bk.spellcraft.vfx.entity.SurgePalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a beam as two crossed ribbons along the beam axis; the main ribbon is turned toward the camera
 * so it reads as wide from any angle. Brightness carries a travelling shimmer, a soft muzzle swell and
 * a fade over the last fifth of the beam. Rendered with {@link VfxRenderTypes#flat()}.
 */
public class BeamRenderer extends EntityRenderer<BeamEntity> {

    public BeamRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(BeamEntity e) {
        return ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "textures/particle/bead_moon_pixel.png");
    }

    // cross-section: edge -> core -> edge, as offsets (in widths) and alpha per ring.
    private static final float[] OFFS = {-2.4f, -1.25f, -0.6f, 0f, 0.6f, 1.25f, 2.4f};
    private static final float[] ALPHA = {0f, 0.32f, 0.82f, 1f, 0.82f, 0.32f, 0f};

    @Override
    public void render(BeamEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        // Nothing to draw while the beam isn't firing.
        if (!e.isFiring()) return;
        Vec3 muzzle = e.muzzle();
        Vec3 axis = e.direction();
        double len = e.length();
        // A near-zero length or direction gives no axis to build the beam along, so nothing is
        // drawn.
        if (len < 0.05 || axis.lengthSqr() < 1.0e-8) return;
        axis = axis.normalize();
        float p = e.fireProgress();
        // Width grows from 45% to full over the first seventh of fire progress; at p = 0.07 the
        // factor is 0.45 + 0.55 * 0.49 ≈ 0.72.
        float width = e.getWidth() * (0.45f + 0.55f * Math.min(1f, p * 7f));
        boolean torrent = e.getStyle() == BeamStyle.TORRENT;
        SurgePalette pal = e.palette();
        int core = pal.core();
        int haze = pal.haze();
        // One colour per ring of OFFS: white at the centre, core on the inner rings, haze outside;
        // it must stay the same length as OFFS and ALPHA.
        int[] rgb = {haze, haze, core, 0xFFFFFF, core, haze, haze};
        // Partial tick included so the shimmer moves smoothly between ticks.
        float age = e.tickCount + pt;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        Vec3 mid = muzzle.add(axis.scale(len * 0.5));
        // Perpendicular to both the axis and the view line to the beam's middle, so the main
        // ribbon faces the camera. If the camera sits on the axis line, world up is used instead,
        // and X if the axis is vertical.
        Vec3 perp = axis.cross(cam.subtract(mid));
        if (perp.lengthSqr() < 1.0e-6) {
            perp = axis.cross(new Vec3(0, 1, 0));
            if (perp.lengthSqr() < 1.0e-6) perp = new Vec3(1, 0, 0);
        }
        perp = perp.normalize();
        // Axis and perp are unit and at right angles, so this is already unit length and the
        // second ribbon crosses the first squarely.
        Vec3 perp2 = axis.cross(perp).normalize();

        // Interpolated entity position; the pose is already centred on the entity, so world points
        // are made relative to it.
        Vec3 camOff = new Vec3(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()), Mth.lerp(pt, e.zo, e.getZ()));
        Matrix4f m = ps.last().pose();
        VertexConsumer c = buf.getBuffer(VfxRenderTypes.flat());

        // About 1.5 segments per block, clamped to 8..60: 10 blocks give 15, 2 blocks give 8, 50
        // blocks give 60.
        int segs = Math.max(8, Math.min(60, (int) Math.ceil(len * 1.5)));
        for (int s = 0; s < segs; s++) {
            double d0 = len * s / segs;
            double d1 = len * (s + 1) / segs;

            // Brightness envelope: a travelling shimmer, a soft muzzle swell and the tip fade.
            float shim0 = 0.86f + 0.14f * (float) Math.sin(d0 * 0.9 - age * 0.55);
            float shim1 = 0.86f + 0.14f * (float) Math.sin(d1 * 0.9 - age * 0.55);
            // Swell is 1.15 at the muzzle and about 1.055 at 1.5 blocks out.
            float muzzle0 = (float) (1.0 + 0.15 * Math.exp(-d0 / 1.5));
            float muzzle1 = (float) (1.0 + 0.15 * Math.exp(-d1 / 1.5));
            float taper0 = dissolve((float) (d0 / len));
            float taper1 = dissolve((float) (d1 / len));
            // Brightness can reach 1.15; vertex() clamps the alpha.
            float b0 = shim0 * muzzle0 * taper0;
            float b1 = shim1 * muzzle1 * taper1;

            Vec3 p0 = muzzle.add(axis.scale(d0)).subtract(camOff);
            Vec3 p1 = muzzle.add(axis.scale(d1)).subtract(camOff);
            ribbon(c, m, p0, p1, perp, width, b0, b1, rgb, 1f);
            // a second ribbon crossing the first; torrent beams get a wider, stronger one.
            ribbon(c, m, p0, p1, perp2, width * (torrent ? 0.7f : 0.55f), b0, b1, rgb, torrent ? 0.7f : 0.55f);
        }
    }

    /**
     * Tip fade: full brightness over the first 80% of the beam, then a linear drop to 0.45 at the tip.
     */
    private static float dissolve(float frac) {
        if (frac <= 0.8f) return 1f;
        float t = (frac - 0.8f) / 0.2f; // 0..1 toward the tip
        return 1f - 0.55f * t;
    }

    private static void ribbon(VertexConsumer c, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 perp, float width,
                               float b0, float b1, int[] rgb, float crossMul) {
        // Each adjacent pair of rings makes one quad, so seven offsets give six quads per ribbon.
        for (int k = 0; k + 1 < OFFS.length; k++) {
            Vec3 a0 = perp.scale(OFFS[k] * width);
            Vec3 a1 = perp.scale(OFFS[k + 1] * width);
            float al0 = ALPHA[k] * crossMul;
            float al1 = ALPHA[k + 1] * crossMul;
            vertex(c, m, p0.add(a0), rgb[k], al0 * b0);
            vertex(c, m, p1.add(a0), rgb[k], al0 * b1);
            vertex(c, m, p1.add(a1), rgb[k + 1], al1 * b1);
            vertex(c, m, p0.add(a1), rgb[k + 1], al1 * b0);
        }
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 pos, int rgb, float alpha) {
        // Clamped because the brightness product can exceed 1.
        float a = Math.max(0f, Math.min(1f, alpha));
        c.addVertex(m, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a);
    }
}
