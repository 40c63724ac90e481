/*
 * Schedules server-side steps against a tick counter. A Builder collects one-shot and repeated
 * cues together with the captured cast context, and play sorts them and hands one Spectacle to
 * EffectTicker. Each tick then fires every cue whose tick has been reached. All steps share one
 * Ctx, and the timeline is removed on the tick its last cue fires.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.power.DelayedCast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A server timeline: steps that fire at tick offsets once it is played, driven by
 * {@link EffectTicker}.
 *
 * <p>Tick 0 is the ticker pass of the tick it was played on, so {@code on(1, ...)} fires one tick
 * later. Every step runs inside the caster's cast context captured by {@link #at} (impact, stage
 * and aim frame, as {@link DelayedCast} replays it), and the timeline runs to its end even if the
 * caster dies: steps that need a live caster check for themselves.
 */
public final class Spectacle implements TickingEffect {
    /** What every step is handed: the values the timeline was set up with. */
    public record Ctx(ServerLevel level, LivingEntity caster, Vec3 at, float damage) {}

    /** A repeated step, told which repetition it is (0-based). */
    @FunctionalInterface
    public interface Step {
        void run(Ctx c, int index);
    }

    private record Cue(int tick, Consumer<Ctx> action) {}

    private final Ctx ctx;
    private final DelayedCast context;
    /** Sorted by tick; cues of the same tick keep the order they were added in. */
    private final List<Cue> cues;
    /**
     * Index of the first cue not yet fired; every cue before it has run.
     */
    private int next;
    /**
     * Ticks passed since play, and it is 0 on the first pass.
     */
    private int age;

    private Spectacle(Ctx ctx, DelayedCast context, List<Cue> cues) {
        this.ctx = ctx;
        this.context = context;
        this.cues = cues;
    }

    /** Starts a timeline; the caster's cast context is captured now, at set-up. */
    public static Builder at(ServerLevel level, LivingEntity caster, Vec3 at, float damage) {
        return new Builder(new Ctx(level, caster, at, damage), DelayedCast.capture(caster));
    }

    public static final class Builder {
        private final Ctx ctx;
        private final DelayedCast context;
        /**
         * Kept in insertion order until play sorts a copy.
         */
        private final List<Cue> cues = new ArrayList<>();

        private Builder(Ctx ctx, DelayedCast context) {
            this.ctx = ctx;
            this.context = context;
        }

        /** Fires once, {@code tick} ticks in. */
        public Builder on(int tick, Consumer<Ctx> action) {
            cues.add(new Cue(tick, action));
            return this;
        }

        /** Fires {@code count} times, at start, start + every, start + 2·every and so on. */
        public Builder repeat(int start, int count, int every, Step step) {
            for (int i = 0; i < count; i++) {
                final int index = i;
                // Each cue captures its own index. repeat(2, 3, 5, s) adds cues at ticks 2, 7 and
                // 12 with indices 0, 1 and 2. A count of 0 adds none, and an every of 0 stacks
                // them all on one tick in index order.
                cues.add(new Cue(start + i * every, c -> step.run(c, index)));
            }
            return this;
        }

        /** Hands the timeline to the ticker; a timeline with no steps does nothing. */
        public void play() {
            if (cues.isEmpty()) return;
            // Copying means later on or repeat calls on this builder do not change a timeline
            // already played. A second play starts another timeline that shares the same Ctx and
            // captured context.
            List<Cue> sorted = new ArrayList<>(cues);
            // List.sort is stable, so same-tick cues stay in the order they were added.
            sorted.sort(Comparator.comparingInt(Cue::tick));
            EffectTicker.add(new Spectacle(ctx, context, sorted));
        }
    }

    @Override
    public boolean tick() {
        // Cues at tick 0 or below all fire on the first pass, and several cues on one tick fire
        // within the same call in list order.
        while (next < cues.size() && cues.get(next).tick() <= age) {
            // next moves on before the action runs, so a step that throws is not retried.
            Cue cue = cues.get(next++);
            try {
                context.run(ctx.caster(), () -> cue.action().accept(ctx));
            } catch (RuntimeException failure) {
                // One failing step must not stop the rest of the timeline or the other effects.
                SpellCraftMod.LOGGER.error("spectacle step failed", failure);
            }
        }
        age++;
        // Ticks between cues only advance age; the timeline is done on the tick its last cue
        // fires.
        return next >= cues.size();
    }
}
