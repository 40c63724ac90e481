package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.SpikeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A taper of real blocks rising out of the ground as the spike emerges. Regular spikes stack
 * scaled block models; slender ones use more, thinner segments; needles are drawn as four
 * hand-built textured boxes, optionally crowned with a cap block. */
public class SpikeRenderer extends EntityRenderer<SpikeEntity> {
    // one block state per carried block id — render can run every frame per entity, so resolve the
    // registry lookup once per distinct id, not per render.
    private static final Map<String, BlockState> STATES = new HashMap<>();
    // regular spike: four tapering segments, each overlapping the one below
    private static final int SEGMENTS = 4;
    /**
     * Each segment starts at 80% of the previous one's width above it, so neighbours overlap by a
     * fifth.
     */
    private static final float STACK_OVERLAP = 0.8f;
    // slender spike: more, thinner segments with little stepping
    private static final int SLENDER_SEGMENTS = 7;
    private static final float SLENDER_WIDTH = 0.24f;
    private static final float SLENDER_OVERLAP = 0.92f;
    private static final float BURIED = 0.34f;
    private static final float FACING_OFFSET = 180f;

    private static BlockState blockFor(SpikeEntity e) {
        return stateOf(e.getBlockId());
    }

    private static BlockState capFor(SpikeEntity e) {
        String cap = e.getCapBlock();
        // A null or empty cap id means no cap.
        return cap == null || cap.isEmpty() ? null : stateOf(cap);
    }

    private static BlockState stateOf(String id) {
        return STATES.computeIfAbsent(id, key -> {
            Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(key));
            // Unknown ids resolve to air and are drawn as deepslate.
            return b == Blocks.AIR ? Blocks.DEEPSLATE.defaultBlockState() : b.defaultBlockState();
        });
    }

    private static float taper(int i, boolean slender) {
        // Regular widths are 1, 0.78, 0.56, 0.34; slender widths fall to 0.31 at i = 6. Widths
        // stay positive only up to i = 4 regular and i = 8 slender.
        return slender ? (1f - i * 0.115f) : (1f - i * 0.22f);
    }

    // --- needles ---
    // width of each part (0 base .. 3 tip) as a fraction of the base width
    private static final float[] SHARP_TAPER = {1.0f, 0.78f, 0.56f, 0.34f};
    // height of each part as a multiple of its own width
    private static final float[] SHARP_HEIGHT = {0.7f, 1.2f, 1.4f, 1.6f};

    public SpikeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(SpikeEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        float life = e.getEmergence(pt);
        // Not yet emerged, so nothing is drawn.
        if (life <= 0f) return;
        BlockState state = blockFor(e);
        boolean slender = e.isSlender();
        boolean sharp = e.isNeedle();
        int segs = slender ? SLENDER_SEGMENTS : SEGMENTS;
        float stack = slender ? SLENDER_OVERLAP : STACK_OVERLAP;
        // Base width is 0.55 of the size for regular spikes and 0.24 for slender ones.
        float base = e.getSize() * (slender ? SLENDER_WIDTH : 0.55f);
        // total stacked height at full emergence
        float total = 0f;
        float[] sharpH = null;
        // how far the whole spike is sunk below its anchor
        float dip;
        if (sharp) {
            sharpH = new float[4];
            for (int i = 0; i < 4; i++) {
                // part height, less the pixel trim at each end, floored at one sixteenth of the base
                sharpH[i] = Math.max(base / 16f, base * SHARP_TAPER[i] * SHARP_HEIGHT[i] - base / 8f);
                total += sharpH[i];
            }
            // buried is counted in parts from the base; a fraction buries part of the next one
            float cavity = 0f, remaining = e.getBuried();
            // buried 1.5 sinks all of part 0 and half of part 1; 4 or more sinks the whole needle.
            for (int i = 0; i < 4 && remaining > 0f; i++) {
                float part = Math.min(1f, remaining);
                cavity += sharpH[i] * part;
                remaining -= part;
            }
            // the buried length runs along the tilted axis; project it onto the vertical
            float rest = cavity * Mth.cos(e.getLean() * Mth.DEG_TO_RAD) * Mth.cos(e.getSkew() * Mth.DEG_TO_RAD);
            // At life 0 the whole needle is below the anchor; at life 1 only the projected buried
            // length is. Linear in between.
            dip = total - life * (total - rest);
        } else {
            for (int i = 0; i < segs; i++) {
                total += base * taper(i, slender) * stack;
            }
            // emerge up to the buried fraction, plus the lift a tilted base corner needs to stay underground
            dip = total * (1f - life * (1f - e.getBuried())) + base * 0.5f
                    * (Math.abs(Mth.sin(e.getLean() * Mth.DEG_TO_RAD))
                        + Math.abs(Mth.sin(e.getSkew() * Mth.DEG_TO_RAD)));
        }

        ps.pushPose();
        // Sunk before any rotation, so the dip runs along world vertical, not the tilted axis.
        ps.translate(0.0, -dip, 0.0);
        // Adds up to 360 - facing, the same turn as -facing.
        ps.mulPose(Axis.YP.rotationDegrees(FACING_OFFSET - e.getFacing() + FACING_OFFSET));
        // tilt: roll (Z) then pitch (X) in the yawed frame
        ps.mulPose(Axis.ZP.rotationDegrees(e.getLean()));
        ps.mulPose(Axis.XP.rotationDegrees(e.getSkew()));
        ps.mulPose(Axis.YP.rotationDegrees(e.getTilt())); // spin of the whole taper about its own axis
        if (sharp) {
            renderSharp(state, capFor(e), base, ps, buf, packedLight);
            ps.popPose();
            super.render(e, yaw, pt, ps, buf, packedLight);
            return;
        }

        float y = 0f;
        for (int i = 0; i < segs; i++) {
            float w = base * taper(i, slender);
            ps.pushPose();
            ps.translate(0.0, y, 0.0);
            ps.scale(w, w, w);
            // Half a block in X and Z, in scaled units, centres each block on the axis; Y stays 0
            // so it rests on the running height.
            ps.translate(-0.5, 0.0, -0.5);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    state, ps, buf, packedLight, OverlayTexture.NO_OVERLAY);
            ps.popPose();
            // The next segment starts at stack × this width, not the full width, which makes the
            // overlap.
            y += w * stack;
        }
        ps.popPose();
        super.render(e, yaw, pt, ps, buf, packedLight);
    }

    /**
     * Needles: four stacked boxes narrowing toward the tip, textured with a pixel-sized window of the
     * block's particle sprite so the texel size matches the spike's width. The cap block, if any,
     * textures the tip's sides and every top face; the bottoms always use the body block.
     */
    private static void renderSharp(BlockState state, BlockState cap, float base, PoseStack ps,
                                    MultiBufferSource buf, int packedLight) {
        TextureAtlasSprite stone = Minecraft.getInstance().getBlockRenderer().getBlockModel(state).getParticleIcon();
        TextureAtlasSprite cracked = cap == null ? null
                : Minecraft.getInstance().getBlockRenderer().getBlockModel(cap).getParticleIcon();
        VertexConsumer vc = buf.getBuffer(RenderType.solid());
        Matrix4f m = ps.last().pose();
        Matrix3f n = ps.last().normal();

        // One sprite pixel spans a sixteenth of the base width, so texel size follows the spike's
        // size.
        float texel = base / 16f;
        float geo = base / 16f;
        float y = 0f;
        for (int i = 0; i < 4; i++) {
            float w = base * SHARP_TAPER[i];
            float h = Math.max(geo, w * SHARP_HEIGHT[i] - 2f * geo);
            // texture window in sprite pixels, shifted per part so the parts don't repeat the same patch
            int tw = Math.max(1, Math.round(w / texel));
            int th = Math.max(1, Math.round(h / texel));
            // The window start is kept so u0 + tw fits within 16; part 2 with tw = 9 gives min(7,
            // 10) = 7. For v0, th = 4 and i = 1 give 41 % 16 = 9.
            int u0 = Math.min(16 - Math.min(16, tw), i * 5 % 16);
            int v0 = Math.min(16 - Math.min(16, th), (16 - th - i * 3 + 32) % 16);
            float hw = w * 0.5f;
            float y1 = y + h;
            // Cap sprite on the tip's sides and on every top; bottoms always use the body sprite.
            TextureAtlasSprite faces = i == 3 && cracked != null ? cracked : stone;
            TextureAtlasSprite top = cracked != null ? cracked : stone;
            // Fixed shade per face: 1 top, 0.8 for ±Z, 0.6 for ±X, 0.5 bottom.
            side(vc, m, n, faces, u0, v0, tw, th, packedLight, 0.8f,
                    -hw, y, -hw, hw, y, -hw, hw, y1, -hw, -hw, y1, -hw, 0f, 0f, -1f);
            side(vc, m, n, faces, u0, v0, tw, th, packedLight, 0.8f,
                    hw, y, hw, -hw, y, hw, -hw, y1, hw, hw, y1, hw, 0f, 0f, 1f);
            side(vc, m, n, faces, u0, v0, tw, th, packedLight, 0.6f,
                    -hw, y, hw, -hw, y, -hw, -hw, y1, -hw, -hw, y1, hw, -1f, 0f, 0f);
            side(vc, m, n, faces, u0, v0, tw, th, packedLight, 0.6f,
                    hw, y, -hw, hw, y, hw, hw, y1, hw, hw, y1, -hw, 1f, 0f, 0f);
            // Tops and bottoms are w by w, so they use a square tw × tw window.
            side(vc, m, n, top, u0, v0, tw, tw, packedLight, 1f,
                    -hw, y1, hw, hw, y1, hw, hw, y1, -hw, -hw, y1, -hw, 0f, 1f, 0f);
            side(vc, m, n, stone, u0, v0, tw, tw, packedLight, 0.5f,
                    -hw, y, -hw, hw, y, -hw, hw, y, hw, -hw, y, hw, 0f, -1f, 0f);
            // Parts sit end to end with no overlap, unlike stacked segments.
            y = y1;
        }
    }

    private static void side(VertexConsumer vc, Matrix4f m, Matrix3f n, TextureAtlasSprite stone, int u0, int v0,
                             int tw, int th, int light, float b,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz) {
        // UV window (u0, v0, tw, th) in sixteenths of the sprite.
        float uA = stone.getU(Math.min(16, u0) / 16f), uB = stone.getU(Math.min(16, u0 + tw) / 16f);
        float vA = stone.getV(Math.min(16, v0) / 16f), vB = stone.getV(Math.min(16, v0 + th) / 16f);
        // Corners 0 and 1 are the lower edge and V grows downward, so they take vB.
        vc.addVertex(m, x0, y0, z0).setColor(b, b, b, 1f).setUv(uA, vB).setLight(light)
                .setNormal(n.m00() * nx + n.m10() * ny + n.m20() * nz,
                        n.m01() * nx + n.m11() * ny + n.m21() * nz,
                        n.m02() * nx + n.m12() * ny + n.m22() * nz);
        vc.addVertex(m, x1, y1, z1).setColor(b, b, b, 1f).setUv(uB, vB).setLight(light)
                .setNormal(n.m00() * nx + n.m10() * ny + n.m20() * nz,
                        n.m01() * nx + n.m11() * ny + n.m21() * nz,
                        n.m02() * nx + n.m12() * ny + n.m22() * nz);
        vc.addVertex(m, x2, y2, z2).setColor(b, b, b, 1f).setUv(uB, vA).setLight(light)
                .setNormal(n.m00() * nx + n.m10() * ny + n.m20() * nz,
                        n.m01() * nx + n.m11() * ny + n.m21() * nz,
                        n.m02() * nx + n.m12() * ny + n.m22() * nz);
        vc.addVertex(m, x3, y3, z3).setColor(b, b, b, 1f).setUv(uA, vA).setLight(light)
                .setNormal(n.m00() * nx + n.m10() * ny + n.m20() * nz,
                        n.m01() * nx + n.m11() * ny + n.m21() * nz,
                        n.m02() * nx + n.m12() * ny + n.m22() * nz);
    }

    @Override
    public ResourceLocation getTextureLocation(SpikeEntity e) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/deepslate.png");
    }
}
