/*
 * Renders blade flights in two passes per call: an optional additive wake ribbon through the body
 * position and its history, then the blade itself as SEGMENTS quads in a solid glass layer.
 * frame() builds a basis from the travel direction and tilt, edge() places each rim and back point
 * in that basis on a 32px grid scaled by lw, and vertex() emits them. tipBack and wakeBack give,
 * on the same grid, the offset behind the body centre where the tips end and the wake begins.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws blade flights (the crescent, the arcs and the ring) and their wakes. The blade is a
 * strip of full-bright glass quads laid out on the same 32px rows as the blade trail in
 * {@link Flight}: the rim sits on row 29 - 20c + 20c·q across a half-width of 14px, and the body
 * runs (2 + 6q)·c px behind it.
 */
@OnlyIn(Dist.CLIENT)
public final class BladeDraw {

    private BladeDraw() {
    }

    /** Quads across the blade, or around the ring. */
    private static final int SEGMENTS = 16;

    /** The blade frame for a travel direction, rolled by {@code tilt} radians: {along, normal, across}. */
    public static Vec3[] frame(Vec3 dir, float tilt) {
        // A zero-length direction falls back to +x, so the basis stays defined for a blade that
        // has no motion.
        Vec3 along = dir.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dir.normalize();
        // The same reference as Flight.Frame: +z when the travel is nearly vertical.
        Vec3 ref = Math.abs(along.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        // Side and up are unit vectors perpendicular to along, so across stays unit length for any
        // tilt.
        Vec3 side = along.cross(ref).normalize();
        Vec3 up = side.cross(along);
        // Tilt 0 lays the blade flat; pi/2 stands it upright.
        Vec3 across = side.scale(Math.cos(tilt)).add(up.scale(Math.sin(tilt)));
        // The middle entry, across × along, is perpendicular to both; edge() reads only along and
        // across.
        return new Vec3[] {along, across.cross(along), across};
    }

    /** The figure's curve; 0 counts as 1, as in the trail. */
    private static float curve(FlightSpec.Figure fig) {
        return fig.curve <= 0f ? 1f : fig.curve;
    }

    /** How far behind the body centre the tips sit, in body lengths. */
    public static float tipBack(FlightSpec.Figure fig) {
        // The tips are the rim at q = 0, row 29 - 20c, which is (13 - 20c)/32 ahead of row 16.
        return (20f * curve(fig) - 13f) / 32f;
    }

    /** Where the wake starts behind the body centre, in body lengths: two rows behind the tips. */
    public static float wakeBack(FlightSpec.Figure fig) {
        // For curve 1 the tips sit 7/32 and the wake starts 9/32 body lengths behind the centre; a
        // curve below 0.65 makes tipBack negative, putting the tips ahead of it.
        return tipBack(fig) + 2f / 32f;
    }

    /** Draws one blade flight: its wake along the history, then the blade at the body. */
    public static void render(FlightSpec sp, Vec3 bodyPos, Vec3 axis, List<Vec3> hist, double speed, float lw,
            float frame, int f4, PoseStack pose, MultiBufferSource buffers, float life) {
        Vec3[] bf = frame(axis, sp.tilt());
        // bodyPos goes first so the ribbon joins the blade, and it is also passed as the camera,
        // so wake points come out relative to the body, the origin edge() uses. Speed 0.25 halves
        // the wake alpha; 0.5 or more gives full alpha.
        if (!hist.isEmpty() && sp.ribbon() > 0) {
            List<Vec3> pts = new ArrayList<>(hist.size() + 1);
            pts.add(bodyPos);
            pts.addAll(hist);
            // The wake fades in with speed, so a hovering blade leaves none.
            wake(pose, buffers, sp.school(), pts, bodyPos, bf[2], sp.rw(), f4,
                    life * (float) Math.min(1.0, speed * 2.0));
        }
        VertexConsumer buf = buffers.getBuffer(VfxRenderTypes.solidGlass());
        Matrix4f pm = pose.last().pose();
        // The rim pulses over 8 frames; the body behind it takes a darker stop.
        int rim = sp.school().stop(7.5f - 0.5f * (float) Math.cos(Math.PI * 2 * frame / 8f));
        // The rim stop swings between 7 at frame 0 and 8 at frame 4, always above the body's fixed
        // stop of 5.
        int body = sp.school().stop(5f);
        float c = curve(sp.figure());
        // Each quad runs rim a, rim b, back b, back a, so the rim colour lies along the leading
        // edge; every inner edge is computed twice, once for each neighbouring quad.
        for (int i = 0; i < SEGMENTS; i++) {
            Vec3[] a = edge(sp.isRing(), c, i, lw, bf), b = edge(sp.isRing(), c, i + 1, lw, bf);
            vertex(buf, pm, a[0], rim, life);
            vertex(buf, pm, b[0], rim, life);
            vertex(buf, pm, b[1], body, life);
            vertex(buf, pm, a[1], body, life);
        }
    }

    /** Rim and back point of edge i across the blade, or around the ring, relative to the body. */
    private static Vec3[] edge(boolean ring, float c, int i, float lw, Vec3[] bf) {
        double x0, y0, x1, y1;
        if (ring) {
            // A band 3px deep inside a 13px rim, as the ring trail's rim radius.
            double a = Math.PI * 2 * i / SEGMENTS;
            x0 = Math.cos(a) * 13 / 32;
            y0 = Math.sin(a) * 13 / 32;
            x1 = x0 * 10 / 13;
            y1 = y0 * 10 / 13;
        } else {
            // v runs from -1 to +1 across the blade and q = sqrt(1 - v²) is 1 at the middle and 0
            // at the tips; the max guards rounding at the ends. With c = 1, i = 8 gives v = 0 and
            // q = 1, a rim at 13/32 and a back at 5/32, while i = 0 gives a rim at -7/32 and a
            // back at -9/32, matching tipBack and wakeBack.
            double v = -1 + 2.0 * i / SEGMENTS, q = Math.sqrt(Math.max(0, 1 - v * v));
            x0 = (13 - 20 * c + 20 * c * q) / 32;
            x1 = x0 - (2 + 6 * q) * c / 32;
            y0 = y1 = v * 14 / 32;
        }
        // Both points are in the body's local frame, x along the travel and y across the blade,
        // scaled by lw.
        return new Vec3[] {bf[0].scale(x0 * lw).add(bf[2].scale(y0 * lw)),
                bf[0].scale(x1 * lw).add(bf[2].scale(y1 * lw))};
    }

    private static void vertex(VertexConsumer buf, Matrix4f pm, Vec3 p, int rgb, float alpha) {
        // Every blade vertex samples the same UV, 0.5, 0.5, so colour comes from the rgb stop.
        VfxDraw.vertex(buf, pm, (float) p.x, (float) p.y, (float) p.z, 0.5f, 0.5f, rgb, alpha);
    }

    /** A ribbon through {@code pts} held flat along {@code across}, fading toward its tail, drawn relative to {@code cam}. */
    public static void wake(PoseStack pose, MultiBufferSource buffers, School s, List<Vec3> pts, Vec3 cam,
            Vec3 across, float width, int f4, float alpha) {
        // Fewer than two points make no segment, and zero alpha draws nothing.
        if (pts.size() < 2 || alpha <= 0f) return;
        VertexConsumer buf = buffers.getBuffer(VfxRenderTypes.glow(ResourceLocation.fromNamespaceAndPath(
                "bks_spellcraft", "textures/vfx/flight/" + s.key() + "_ribbon.png")));
        Matrix4f pm = pose.last().pose();
        // Each point is widened by half the width on either side along the fixed across axis, not
        // toward the camera.
        Vec3 side = across.scale(width * 0.5);
        // The same column of the ribbon sheet as MarbleDraw's ribbons.
        float uL = f4 * 16 / 64f, uR = (f4 * 16 + 9) / 64f;
        // v runs from 0 at the first point to 1 at the last, and alpha falls linearly to zero
        // there; three points give v of 0, 0.5 and 1. For f4 = 2 the column spans u 32/64 to
        // 41/64.
        int n = pts.size() - 1;
        for (int i = 0; i < n; i++) {
            Vec3 a = pts.get(i).subtract(cam), b = pts.get(i + 1).subtract(cam);
            float va = (float) i / n, vb = (float) (i + 1) / n;
            Vec3 a0 = a.subtract(side), a1 = a.add(side), b0 = b.subtract(side), b1 = b.add(side);
            VfxDraw.vertex(buf, pm, (float) a0.x, (float) a0.y, (float) a0.z, uL, va, 0xFFFFFF, alpha * (1f - va));
            VfxDraw.vertex(buf, pm, (float) b0.x, (float) b0.y, (float) b0.z, uL, vb, 0xFFFFFF, alpha * (1f - vb));
            VfxDraw.vertex(buf, pm, (float) b1.x, (float) b1.y, (float) b1.z, uR, vb, 0xFFFFFF, alpha * (1f - vb));
            VfxDraw.vertex(buf, pm, (float) a1.x, (float) a1.y, (float) a1.z, uR, va, 0xFFFFFF, alpha * (1f - va));
        }
    }
}
