/*
 * Runs a ground wave as a ticking effect. A cast captures the caster's aim and any forced origin,
 * then hands a Wave to EffectTicker, which calls its tick once per server tick. Each tick replays
 * the caster's cast context and drives three schedules off one age counter: the front passing
 * rows, shards rising spikeDelay ticks behind it, and trail puffs that linger smokeTicks after the
 * front ends. The wave owns its struck set, so one wave never damages the same target twice. It
 * reports done only once the front, every shard row and the smoke have all finished.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.VfxDensity;
import com.bk.spellcraft.vfx.entity.SpikeEntity;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.FlightSpells;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ground arts: an earth wave laid out row by row over several ticks, running from the cast point
 * along the caster's facing at the moment of the cast ({@link AimLock}).
 *
 * <p>Each row of a {@link WaveVariant} is a line across the path: {@code rankOffsets} place a pair
 * of shards at each rank (a fraction of the half width, one to each side), leaning outward by the
 * rank's lean, rising out of the ground block. As the front reaches a row it throws stone chips,
 * trail puffs and fireballs in the trail's theme and strikes whatever stands in the row, each
 * target once per wave; the shards follow {@code spikeDelay} ticks behind.
 */
public enum Art {
    /** Volcanic Path: the full-size fire volcanic wave, menu slot 11. */
    WAVE_OF_CINDERS(WaveVariant.of(11));

    private final WaveVariant wave;

    Art(WaveVariant wave) {
        this.wave = wave;
    }

    /**
     * Each constant runs its own fixed variant and passes damage through unchanged; zero or less
     * skips striking entirely.
     */
    public void cast(ServerLevel level, ServerPlayer caster, Vec3 at, float damage) {
        themedWave(level, caster, at, damage, wave);
    }

    /** Runs {@code wave} from {@code at}, or from the origin {@link ArtOrigin#castFrom} forces. */
    public static void themedWave(ServerLevel level, ServerPlayer caster, Vec3 at, float damage, WaveVariant wave) {
        // The aim is captured before yawOr reads it, so the wave runs along the facing held at
        // this call.
        AimLock.capture(caster);
        // A forced origin from ArtOrigin wins over at; null means none is set.
        Vec3 forced = ArtOrigin.current();
        EffectTicker.add(new Wave(level, caster, forced != null ? forced : at, AimLock.yawOr(caster), damage, wave));
    }

    /** One running wave. */
    private static final class Wave implements TickingEffect {
        private final ServerLevel level;
        private final ServerPlayer caster;
        private final WaveVariant wave;
        private final Vec3 origin;
        private final Vec3 forward;
        private final Vec3 side;
        private final float damage;
        /**
         * A float copy of rankOffsets, the form FlightPacket.chips takes for spreading chips
         * across a row.
         */
        private final float[] ranks;
        /** Colours the surges; the volcanic rows get their colour from these rather than skew. */
        private final FlightSpec surge;
        /**
         * Captured once at construction; every tick runs advance inside it.
         */
        private final DelayedCast context;
        /** Each target is struck once per wave, however many rows pass over it. */
        private final Set<LivingEntity> struck = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Ticks run so far; it is 0 on the first advance, which is when open fires.
         */
        private int age;
        /**
         * Count of rows already passed, which is also the index of the next row to pass.
         */
        private int front;
        /**
         * Count of rows whose shards have spawned; it trails front by spikeDelay ticks of travel.
         */
        private int spiked;
        /** Tick on which the front passed the last row, or -1 while it is still travelling. */
        private int frontDone = -1;

        Wave(ServerLevel level, ServerPlayer caster, Vec3 origin, float yaw, float damage, WaveVariant wave) {
            this.level = level;
            this.caster = caster;
            this.wave = wave;
            this.origin = origin;
            double rad = Math.toRadians(yaw);
            // Yaw 0 runs along +z and yaw 90 along -x; side is forward turned a quarter to the left.
            this.forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
            // For yaw 0, forward (0,0,1) gives side (-1,0,0).
            this.side = new Vec3(-forward.z, 0, forward.x);
            this.damage = damage;
            this.ranks = new float[wave.rankOffsets().length];
            for (int r = 0; r < ranks.length; r++) ranks[r] = (float) wave.rankOffsets()[r];
            this.surge = FlightSpells.STONE.withSchool(wave.trail().school);
            this.context = DelayedCast.capture(caster);
        }

        /** Rows the front has reached by tick {@code t}; the lead holds it back. */
        private int rowsBy(int t) {
            // Example: with soundLead 4 and 0.5 rows per tick, ticks 0 to 4 give 0 rows and tick 5
            // gives the first row, because travelled 1 gives floor((1+1)*0.5) = 1.
            int travelled = t - wave.soundLead();
            if (travelled < 0) return 0;
            // With 3 rows per tick, tick 0 reaches rows 0-2 and tick 20 the last of 63.
            return (int) Math.min(wave.length(), Math.floor((travelled + 1) * wave.rowsPerTick()));
        }

        /** Centre of row {@code i}, on the ground. */
        private Vec3 row(int i) {
            // Rows start standoff ahead of the origin and step rowStep apart along forward. The
            // height is sampled again for each row, so the wave follows the ground.
            Vec3 at = origin.add(forward.scale(wave.standoff() + i * wave.rowStep()));
            return new Vec3(at.x, Bursts.groundNear(level, at), at.z);
        }

        @Override
        public boolean tick() {
            // advance runs inside the captured cast context. age moves on only afterward, so
            // advance sees 0 on the first tick.
            context.run(caster, this::advance);
            age++;
            // Example: with frontDone 20 and smokeTicks 10, the last puffs fall at age 30. After
            // the increment age is 31, so the wave is removed on that tick, provided every row has
            // its shards.
            return spiked >= wave.length() && frontDone >= 0 && age > frontDone + wave.smokeTicks();
        }

        private void advance() {
            if (age == 0) open();
            int due = rowsBy(age);
            // moved records whether any row passed this tick; the travel cue and frontDone both
            // depend on it.
            boolean moved = front < due;
            while (front < due) pass(front++);
            // frontDone is set once, on the tick the last row is passed.
            if (moved && frontDone < 0 && front >= wave.length()) frontDone = age;
            // The travel cue and surge come every travelEvery ticks of a moving front.
            if (moved && (age - wave.soundLead()) % Math.max(1, wave.travelEvery()) == 0) travel(row(front - 1));
            // Shards follow the same row schedule shifted spikeDelay ticks later. With spikeDelay
            // 2, rows the front reached at tick 5 get their shards at tick 7.
            int rising = rowsBy(age - wave.spikeDelay());
            while (spiked < rising) shards(spiked++);
            // Puffs mark the newest row from the first pass until smokeTicks after the front
            // finishes.
            if (wave.puffsPerTick() > 0 && front > 0 && (frontDone < 0 || age <= frontDone + wave.smokeTicks())) {
                puffs(row(front - 1), wave.puffsPerTick(), wave.riseSpeed());
            }
        }

        /** The wind-up or slam at the cast point, with the opening puffs. */
        private void open() {
            // A positive soundLead opens with the wind-up, and zero opens with the slam; the sound
            // family follows the trail's school.
            Sfx.moment(level, origin, FlightCast.family(wave.trail().school),
                    wave.soundLead() > 0 ? Sfx.Moment.WIND : Sfx.Moment.SLAM, 1f);
            puffs(origin, wave.openingPuffs(), wave.riseSpeed());
        }

        /** The front reaches row {@code i}. */
        private void pass(int i) {
            Vec3 at = row(i);
            // Chips spread across half the width at the rank offsets; a zero chip count skips the
            // packet.
            if (wave.stoneChips() > 0) {
                FlightPacket.chips(level, at, forward, (float) (wave.width() * 0.5), ranks, wave.stoneChips());
            }
            puffs(at, wave.trailPuffs(), wave.trailRise());
            for (int n = 0; n < wave.fireballs(); n++) {
                // Fireballs sit on the centre line, fireballSpacing apart, and climb at riseSpeed.
                Vec3 p = at.add(forward.scale(n * wave.fireballSpacing())).add(0, wave.spawnHeight(), 0);
                VfxDensity.send(level, wave.trail().particle, p.x, p.y, p.z, 0, 0, wave.riseSpeed(), 0, 1.0);
            }
            if (damage > 0) {
                // Targets are searched 0.6 above the row centre, within half the width. The
                // identity set's add returns false for an entity already struck, so a target
                // crossed by several rows takes damage once.
                for (LivingEntity target : Bursts.targets(level, caster, at.add(0, 0.6, 0), wave.width() * 0.5)) {
                    if (struck.add(target)) Bursts.hurtOne(caster, target, damage);
                }
            }
        }

        /** {@code n} trail particles scattered across the row, rising at {@code rise}. */
        private void puffs(Vec3 at, int n, double rise) {
            for (int k = 0; k < n; k++) {
                Vec3 p = at.add(side.scale((level.random.nextDouble() - 0.5) * wave.width()))
                        .add(0, 0.1 + level.random.nextDouble() * 0.3, 0);
                VfxDensity.send(level, wave.trail().particle, p.x, p.y, p.z, 0, 0, rise, 0, 1.0);
            }
        }

        /**
         * The front's travel cue. Every wave a spell casts is voiced in style 3 ("as picked"), the
         * one the volcanic family uses; the other styles only exist in the test menu.
         */
        private void travel(Vec3 at) {
            // Pitch rises with progress: 0.6 at the start, 0.8 halfway, 1.0 at the last row.
            // max(1, ...) guards a zero length.
            float progress = (float) front / Math.max(1, wave.length());
            Sfx.play(level, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS,
                    1.0f, 0.6f + 0.4f * progress);
            // The surge uses the spec coloured by the trail's school and runs only when the
            // variant turns surges on.
            if (wave.surges()) FlightPacket.surge(level, surge, at, 2, 5, 4, wave.surgeScale());
        }

        /** The shard pairs of row {@code i}. */
        private void shards(int i) {
            Vec3 centre = row(i);
            int n = wave.rankOffsets().length;
            for (int r = 0; r < n; r++) {
                // The inner rank rises in nearRise ticks, the outer in farRise.
                int rise = wave.nearRise() + Math.round((wave.farRise() - wave.nearRise()) * (n > 1 ? r / (float) (n - 1) : 0f));
                // edge -1 and +1 place one shard of each pair on each side of the centre line.
                for (int edge = -1; edge <= 1; edge += 2) {
                    Vec3 out = side.scale(edge);
                    // rankOffsets are fractions of the half width, so an offset of 1 puts the
                    // shard on the wave's edge.
                    Vec3 spot = centre.add(out.scale(wave.rankOffsets()[r] * wave.width() * 0.5));
                    double y = Bursts.groundNear(level, spot);
                    // Leans away from the centre line: the facing is the outward direction as a
                    // game yaw.
                    float facing = (float) Math.toDegrees(Math.atan2(-out.x, out.z));
                    float size = wave.sizeBase() + level.random.nextFloat() * wave.sizeSpread();
                    // Skew is drawn evenly from -skewRange up to skewRange.
                    float skew = (level.random.nextFloat() * 2f - 1f) * wave.skewRange();
                    // The spin is a random 0 to 360 degrees. rankLeans is read with the same index
                    // as rankOffsets, so it needs at least as many entries.
                    SpikeEntity shard = new SpikeEntity(level, spot.x, y, spot.z, size,
                            level.random.nextFloat() * 360f, facing, wave.rankLeans()[r], skew,
                            rise, wave.spikeHold(), wave.spikeSink());
                    // Each shard takes the look of the block beneath its own spot.
                    shard.setBlockId(groundBlock(spot.x, y, spot.z));
                    level.addFreshEntity(shard);
                }
            }
        }

        /** The block the shard breaks out of; deepslate over a gap. */
        private String groundBlock(double x, double y, double z) {
            // Reads half a block below the sampled ground height, so it gets the block under the
            // surface rather than the air above it.
            BlockState state = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
            return state.isAir() ? "minecraft:deepslate" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        }
    }
}
