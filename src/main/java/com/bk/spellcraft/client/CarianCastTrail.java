/*
 * Each client tick, captures up to five blade edges for every nearby player in phase 0 of a Carian
 * cast, queues them per entity id, and each frame renders the queue as a glowing ribbon whose
 * opacity fades with edge age. An edge is the blade's nearest and farthest points mapped through
 * the casting hand's frame. tick builds and prunes the shared static WAKES map and emits a wake
 * effect between the newest and previous edges. render reads the same map, appends a live edge at
 * the current partial tick, and draws one quad per pair of consecutive edges. Both handlers call
 * world() first, so wakes never outlive a client level change.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.CarianCastTimings;
import com.bk.spellcraft.spell.CarianBladeGeometry;
import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.bk.spellcraft.vfx.flight.Flight;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Carian cast sweep trail: blade edges captured several times per client tick, then rendered
 *  as a fading ribbon between consecutive edges. Client-only. */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class CarianCastTrail {
    private static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("epicfight", "textures/particle/swing_trail.png");
    /**
     * render skips edges older than this and uses age / LIFE as both texture v and fade factor;
     * tick keeps edges up to 4 ticks, so edges aged between 3 and 4 ticks are stored but not
     * drawn.
     */
    private static final double LIFE = 3.0;     // visible edge age, ticks

    /**
     * tick is fractional game time (tickCount - 1 + partial), near and far are world positions,
     * and strength scales the quad alpha.
     */
    private record Edge(double tick, Vec3 near, Vec3 far, float strength) {}

    /**
     * Per-entity trail state; owner, stage, lastTick and position are compared every tick to
     * decide whether the edge queue continues or restarts.
     */
    private static final class Wake {
        LivingEntity owner; Object stage; int lastTick;
        Vec3 position;      // for the teleport check — a >4-block jump is not a swing to connect
        final ArrayDeque<Edge> edges = new ArrayDeque<>();
    }

    /**
     * Keyed by entity id; an entry is removed once its owner is gone, is in another level, or has
     * no edges left.
     */
    private static final Map<Integer, Wake> WAKES = new HashMap<>();
    private static ClientLevel world;

    private CarianCastTrail() {}

    /**
     * Clears every wake when the level instance changes, including to or from null, so edges from
     * an old level are not rendered in the new one.
     */
    private static void world(ClientLevel level) {
        if (world != level) { WAKES.clear(); world = level; }
    }

    /**
     * Returns null when the hand frame is unavailable. Near and far are chosen by squared length
     * of the blade points in blade-local space before being mapped to world space.
     */
    private static Edge edge(LivingEntity actor, CarianCastVisual.Blade visual, float partial,
                             double tick) {
        boolean great = visual.model().equals("greatsword_64");
        CarianBladeGeometry.Blade blade = CarianBladeGeometry.blade(great, visual.hand());
        Optional<CarianBladeGeometry.Frame> frame =
                CarianBladeGeometry.frame(actor, visual.hand(), partial);
        if (frame.isEmpty()) return null;
        // Near = the blade point closest to the frame origin, far = the farthest one.
        Vec3 near = blade.points().stream().min(Comparator.comparingDouble(Vec3::lengthSqr))
                .orElseThrow();
        Vec3 far  = blade.points().stream().max(Comparator.comparingDouble(Vec3::lengthSqr))
                .orElseThrow();
        // Edge opacity ramps from half to full up to shortly before contact starts.
        CarianCastTimings.Spec timing = CarianCastTimings.of(visual.stage());
        float strength = 0.5F;
        if (timing.contact() != null) {
            // Example: contact starting at 0.6 gives full = 0.5, so time 0.25 yields 0.5 + 0.5 ×
            // 0.25 / 0.5 = 0.75, and any time from 0.5 on is capped at 1; a contact start at or
            // before 0.1 gives full strength at once.
            float full = Math.max(0F, timing.contact().start() - 0.1F);
            strength = full <= 0F ? 1F
                    : Math.min(1F, 0.5F + 0.5F * visual.time() / full);
        }
        return new Edge(tick, frame.get().point(near), frame.get().point(far), strength);
    }

    /**
     * Skips dead or invisible players and those more than 64 blocks from the local player; only
     * phase 0 samples extend a wake.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        world(mc.level);
        if (world == null || mc.isPaused()) return;
        for (AbstractClientPlayer actor : world.players()) {
            if (!actor.isAlive() || actor.isInvisible()) continue;
            if (mc.player == null || actor.distanceToSqr(mc.player) > 64 * 64) continue;
            CarianCastVisual.Blade visual = CarianCastVisual.sample(actor, 1F);
            if (visual == null || visual.phase() != 0) continue;
            Wake wake = WAKES.computeIfAbsent(actor.getId(), id -> new Wake());
            // A different owner or stage, a skipped tick or a teleport starts a fresh wake.
            if (wake.owner != actor || wake.stage != visual.stage()
                    || wake.lastTick + 1 != actor.tickCount
                    || wake.position == null || wake.position.distanceToSqr(actor.position()) > 16)
                wake.edges.clear();
            // Updated after the reset check so the next tick compares against this tick's owner,
            // stage and position.
            wake.owner = actor; wake.stage = visual.stage();
            wake.lastTick = actor.tickCount; wake.position = actor.position();
            // Read before new captures are added, so the wake effect spans from the previous
            // tick's last edge to this tick's newest.
            Edge previous = wake.edges.peekLast();
            // Several captures per game tick across the last tick interval, kept strictly increasing in time.
            for (int step = 0; step <= 4; step++) {
                // Partials 0, 0.25, 0.5, 0.75 and 1 give times tickCount - 1 through tickCount.
                // The step-0 time equals the previous tick's step-4 time, so the
                // strictly-increasing check drops that duplicate.
                float partial = step / 4F;
                CarianCastVisual.Blade at = CarianCastVisual.sample(actor, partial);
                if (at == null || at.phase() != 0 || at.stage() != visual.stage()) continue;
                Edge point = edge(actor, at, partial, actor.tickCount - 1 + partial);
                if (point != null && (wake.edges.isEmpty()
                        || point.tick() > wake.edges.peekLast().tick()))
                    wake.edges.addLast(point);
            }
            Edge now = wake.edges.peekLast();
            // With no earlier edge, both edge pairs are the newest edge. The model picks the count
            // argument: 6 for the greatsword, 4 otherwise.
            if (now != null) Flight.bladeWake(now.near(), now.far(),
                    previous == null ? now.near() : previous.near(),
                    previous == null ? now.far() : previous.far(),
                    visual.model().equals("greatsword_64") ? 6 : 4, now.strength());
        }
        // Example: with owner tickCount 20, an edge at 15.5 (age 4.5) is removed and one at 16.25
        // (age 3.75) is kept.
        WAKES.values().removeIf(wake -> {
            if (wake.owner == null || wake.owner.isRemoved() || wake.owner.level() != world)
                return true;
            // Edges are dropped once older than 4 ticks.
            while (!wake.edges.isEmpty()
                    && wake.owner.tickCount - wake.edges.peekFirst().tick() > 4.0)
                wake.edges.removeFirst();
            return wake.edges.isEmpty();
        });
    }

    /**
     * Draws only at the AFTER_PARTICLES stage and ends the glow batch only when at least one quad
     * was added.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        world(mc.level);
        if (world == null) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = VfxRenderTypes.glow(SHEET);
        Matrix4f pose = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean drawn = false;
        for (Wake wake : WAKES.values()) {
            if (!wake.owner.isAlive() || wake.owner.isInvisible()) continue;
            if (wake.owner.distanceToSqr(camera) > 64 * 64) continue;
            // Stored edges within the visible age window, plus a live edge at the current partial tick.
            double now = wake.owner.tickCount - 1 + partial;
            List<Edge> edges = new ArrayList<>();
            for (Edge edge : wake.edges)
                if (edge.tick() <= now && now - edge.tick() <= LIFE) edges.add(edge);
            CarianCastVisual.Blade visual = CarianCastVisual.sample(wake.owner, partial);
            // A live edge is added only while the owner is still in phase 0 of the wake's stage,
            // so the ribbon reaches the blade's current position.
            if (visual != null && visual.phase() == 0 && visual.stage() == wake.stage) {
                Edge live = edge(wake.owner, visual, partial, now);
                if (live != null) edges.add(live);
            }
            // Edges are in capture order, so each adjacent pair forms one quad of the ribbon.
            for (int i = 1; i < edges.size(); i++) {
                Edge a = edges.get(i - 1), b = edges.get(i);
                if (a.far().distanceToSqr(b.far()) < 1.0e-7
                        && a.near().distanceToSqr(b.near()) < 1.0e-7) continue; // collapsed entry
                // Age fraction: an edge 1.5 ticks old gives 0.5, which is used as its v coordinate
                // and halves its alpha.
                float va = (float) ((now - a.tick()) / LIFE);
                float vb = (float) ((now - b.tick()) / LIFE);
                // Alpha fades with edge age.
                float aa = 0.55F * a.strength() * (1F - va);
                float ab = 0.55F * b.strength() * (1F - vb);
                VertexConsumer consumer = buffers.getBuffer(type);
                // Corners go near a, near b, far b, far a, all made camera-relative to match the
                // pose matrix.
                Vec3[] p = new Vec3[] {a.near().subtract(camera), b.near().subtract(camera),
                                       b.far().subtract(camera),  a.far().subtract(camera)};
                float[] u = new float[] {0, 0, 1, 1};   // sheet UV basis: horizontal = ribbon width
                float[] v = new float[] {va, vb, vb, va};
                float[] alpha = new float[] {aa, ab, ab, aa};
                for (int j = 0; j < 4; j++)
                    VfxDraw.vertex(consumer, pose, (float) p[j].x, (float) p[j].y, (float) p[j].z,
                            u[j], v[j], 0x78E6E8, alpha[j]);
                drawn = true;
            }
        }
        if (drawn) buffers.endBatch(type);
    }
}
