/*
 * Keeps a short run of consecutive per-tick positions and turns it into a polyline for drawing a
 * ribbon. A caller starts it with a world, owner and attachment identity, feeds one sample per
 * tick, and reads points with a partial tick each frame. stop drops both the samples and the
 * identity. A non-finite point, a skipped tick or a jump longer than MAX_STEP throws away the run
 * and begins a fresh one.
 */
package com.bk.spellcraft.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Bounded recorder of recent per-tick positions for the cast trail. */
public final class CastingTrailPath {
    public static final int HISTORY_TICKS = 5;
    public static final int MAX_POINTS = 6;
    public static final double MAX_STEP = 2.0;
    public static final float ALPHA = 0.65F;

    private record Sample(long tick, Vec3 position) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>(MAX_POINTS);
    private Object world;
    private Object owner;
    private Object attachment;
    private boolean active;

    public void start(Object world, Object owner, Object attachment) {
        // The old samples survive only when the trail was already active for the same three
        // identities, compared by reference; any change clears them so an old path is never joined
        // to a new one.
        if (!active || this.world != world || this.owner != owner || this.attachment != attachment) {
            clear();
        }
        this.world = world;
        this.owner = owner;
        this.attachment = attachment;
        this.active = true;
    }

    public void clear() { samples.clear(); }

    public void stop() {
        clear();
        this.active = false;
        this.world = null;
        this.owner = null;
        this.attachment = null;
    }

    public boolean active() { return active; }
    public int size() { return samples.size(); }

    public void sample(Vec3 point, long tick) {
        if (!active) return;
        if (point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y)
                || !Double.isFinite(point.z)) {
            clear();
            return;
        }
        Sample last = samples.peekLast();
        // A skipped tick or a jump longer than MAX_STEP (squared distance over 4.0) starts a fresh
        // run rather than drawing a streak across the gap.
        if (last != null && (tick != last.tick + 1L
                || point.distanceToSqr(last.position) > MAX_STEP * MAX_STEP)) {
            clear();
        }
        samples.addLast(new Sample(tick, point));
        // Trims to at most MAX_POINTS and to samples at most HISTORY_TICKS older than the newest;
        // e.g. at tick 20 a sample from tick 14 goes and one from tick 15 stays. The just-added
        // sample always passes both checks, so the deque never empties here.
        while (samples.size() > MAX_POINTS || tick - samples.peekFirst().tick > HISTORY_TICKS) {
            samples.removeFirst();
        }
    }

    /**
     * Newest first: the head is interpolated between the two newest samples by {@code partialTick},
     * followed by the older samples. Empty when too short or not moving.
     */
    public List<Vec3> points(float partialTick) {
        if (!active || samples.size() < 2) return List.of();
        Iterator<Sample> it = samples.descendingIterator();
        Vec3 current = it.next().position;
        Vec3 previous = it.next().position;
        // A non-finite partial tick counts as 1, then the value is clamped to 0..1, so the head
        // always lies between the previous and the current sample.
        double partial = Math.max(0F, Math.min(1F, Float.isFinite(partialTick) ? partialTick : 1F));
        List<Vec3> result = new ArrayList<>(samples.size());
        result.add(previous.lerp(current, partial));
        result.add(previous);
        while (it.hasNext()) result.add(it.next().position);
        boolean moving = false;
        // If every consecutive pair is within 1e-4 blocks (squared 1e-8), the path counts as still
        // and an empty list is returned.
        for (int i = 1; i < result.size(); i++) moving |= result.get(i).distanceToSqr(result.get(i - 1)) > 1.0e-8;
        return moving ? result : List.of();
    }

    /** Ribbon width: wider for a staff, +10% per heat stage above 1 (heat clamped to 1..3). */
    public static float width(boolean staff, int heat) {
        // E.g. a staff at heat 3 gives 0.10 × 1.2 = 0.12, and a hand at heat 1 gives 0.08.
        return (staff ? 0.10F : 0.08F) * (1.0F + 0.10F * (Math.max(1, Math.min(3, heat)) - 1));
    }
}
