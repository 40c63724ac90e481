/*
 * Builds the lingering after-image of slash attacks as alpha-weighted quads and particle spawns,
 * computed only from effect kind, age in ticks and scale. emit walks the kind's arcs and hands
 * each one to modelCut, which draws a glowing rim through maskedEdge and thin strands through
 * inwardFilament. Destined Death's later arcs go instead to orbitTrail, which builds its ribbons
 * with featheredTrail. All geometry passes through a per-arc Frame and the shared modelPoint and
 * quad helpers, which compute normals and clamp alphas before calling the sink. emitParticles
 * repeats the same rim and trail paths so sparks land on the drawn surfaces, so the two must
 * change together.
 */
package com.bk.spellcraft.vfx.effect;

import java.util.Objects;

/**
 * Camera-independent geometry and particles for the lingering aftermath of slash effects.
 */
public final class SlashAftermath {
    /**
     * Angles are kept in degrees and multiplied by this just before sin or cos.
     */
    private static final double RAD = Math.PI / 180.0;
    /**
     * Base rim radius; modelCut multiplies it by a factor that grows from 0.9 (1.2 for Destined
     * Death) to the kind's end factor.
     */
    private static final double MODEL_RADIUS = 1.30946;
    /**
     * Degrees of arc covered as u runs from 0 to 1, centred on u = 0.5, so a rim spans about 131
     * degrees either side of its middle before phase rotation.
     */
    private static final double MODEL_SWEEP = 262.53;
    /**
     * Quads along one rim band; each covers 1/36 of u.
     */
    private static final int ARC_SEGMENTS = 36;
    /**
     * Segments across an orbit trail's u range of 0 to 6, so each covers 0.0625.
     */
    private static final int TRAIL_SEGMENTS = 96;

    private SlashAftermath() {}

    /**
     * Selects arc count, lifetime, timing, colours and shape; only Destined Death adds orbit
     * trails.
     */
    public enum Kind {
        WATERFOWL,
        WATERFOWL_FINISHER,
        WATERFOWL_WISPS,
        DESTINED_DEATH
    }

    /**
     * Air kinds come from Waterfowl rims, Death kinds from Destined Death rims and orbit trails.
     */
    public enum ParticleKind {
        AIR_STREAK,
        AIR_WISP,
        AIR_MOTE,
        DEATH_EMBER,
        DEATH_WISP
    }

    /** Receives a quad with per-corner alpha and its unit normal. */
    @FunctionalInterface
    public interface QuadSink {
        void quad(
                int rgb,
                float a0, float a1, float a2, float a3,
                double nx, double ny, double nz,
                double ax, double ay, double az,
                double bx, double by, double bz,
                double cx, double cy, double cz,
                double dx, double dy, double dz);
    }

    /** Receives a particle with its id, position and velocity. */
    @FunctionalInterface
    public interface ParticleSink {
        void particle(ParticleKind kind, int id, double x, double y, double z,
                      double vx, double vy, double vz);
    }

    /**
     * Boundaries of six depth bands across a rim edge; maskedEdge turns depth z into v = 1 - z *
     * 15 * edgeWidth, so for Waterfowl the deepest boundary sits at v = 0.1.
     */
    private static final double[] EDGE_DEPTH = {0.0, 0.008, 0.016, 0.024, 0.032, 0.044, 0.060};
    /**
     * Fixed values within about -1 to 1, indexed by arc number modulo 12, giving each arc a
     * repeatable tilt, radius and wobble.
     */
    private static final double[] SAMPLE = {
        -0.72, 0.31, 0.88, -0.18, 0.53, -0.94, 0.07, 0.67, -0.43, 0.96, -0.59, 0.22
    };

    /**
     * emit splits Destined Death's 17 arcs into indexes 0 to 8 for model cuts and 9 to 16 for
     * orbit trails.
     */
    public static int arcCount(Kind kind) {
        return switch (Objects.requireNonNull(kind, "kind")) {
            case WATERFOWL -> 4;
            case WATERFOWL_FINISHER -> 8;
            case WATERFOWL_WISPS -> 12;
            case DESTINED_DEATH -> 17;
        };
    }

    /**
     * Ticks until the last arc has died out: for Waterfowl the last cut starts at 3 * 2/3 = 2
     * ticks and lives 16, giving 18; for Destined Death the last orbit trail starts at 14 and
     * lives 22, giving 36.
     */
    public static int lifetime(Kind kind) {
        return switch (Objects.requireNonNull(kind, "kind")) {
            case WATERFOWL, WATERFOWL_FINISHER -> 18;
            case WATERFOWL_WISPS -> 41;
            case DESTINED_DEATH -> 36;
        };
    }

    /** Conservative extent of the effect around its origin. */
    public static double boundsRadius(Kind kind) {
        return switch (Objects.requireNonNull(kind, "kind")) {
            case WATERFOWL, WATERFOWL_WISPS -> 3.2;
            case WATERFOWL_FINISHER -> 4.0;
            case DESTINED_DEATH -> 4.6;
        };
    }

    /**
     * Draws every arc by passing the full arc count as the budget.
     */
    public static void emit(Kind kind, double ageTicks, double scale, QuadSink sink) {
        emit(kind, ageTicks, scale, arcCount(kind), sink);
    }

    public static void emit(Kind kind, double ageTicks, double scale, int arcBudget, QuadSink sink) {
        // Runs before the sink check, so a null kind fails here with the "kind" message.
        final int total = arcCount(kind);
        Objects.requireNonNull(sink, "sink");
        // Non-finite or out-of-range input, or a budget of zero or less, draws nothing instead of
        // throwing.
        if (!Double.isFinite(ageTicks) || !Double.isFinite(scale)
                || scale <= 0.0 || ageTicks < 0.0 || ageTicks >= lifetime(kind)
                || arcBudget <= 0) {
            return;
        }
        // Caps the effect at twice its base size however large the requested scale.
        scale = Math.min(scale, 2.0);

        // Spread the budget evenly across all arc indexes.
        final int count = Math.min(total, arcBudget);
        // For example, Waterfowl Wisps with a budget of 4 picks indexes round(s * 11 / 3), namely
        // 0, 4, 7 and 11, keeping the first and last arcs.
        for (int selected = 0; selected < count; selected++) {
            // A single selected arc takes index 0, which also avoids dividing by count - 1 = 0.
            final int index = count == 1
                    ? 0
                    : (int) Math.round(selected * (total - 1.0) / (count - 1));
            // Cut i starts 4 + i / 0.75 ticks in, so cut 8 starts at about 14.67; trail j starts
            // 2j ticks in.
            if (kind == Kind.DESTINED_DEATH) {
                if (index < 9) {
                    modelCut(kind, index, ageTicks - 4.0 - index * (1.0 / 0.75),
                            scale, sink);
                } else {
                    orbitTrail(index - 9, ageTicks - (index - 9) * 2.0, scale, sink);
                }
                continue;
            }

            // Each step is 2/3 of a tick: Waterfowl staggers every arc, the finisher starts arcs
            // in pairs through integer division, and Wisps starts them in groups of six.
            final double interval = switch (kind) {
                case WATERFOWL -> index * (0.5 * 4.0 / 3.0);
                case WATERFOWL_FINISHER -> (index / 2) * (0.5 * 4.0 / 3.0);
                case WATERFOWL_WISPS -> (index / 6) * (0.5 * 4.0 / 3.0);
                // Destined Death already continued above; the case only keeps the switch
                // exhaustive.
                case DESTINED_DEATH -> throw new AssertionError(kind);
            };
            modelCut(kind, index, ageTicks - interval, scale, sink);
        }
    }

    /**
     * Sparks along the lingering rims and, for Destined Death, along the orbit trails.
     * Deterministic from kind, ageTicks and scale.
     */
    public static void emitParticles(Kind kind, int ageTicks, double scale, ParticleSink sink) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(sink, "sink");
        // ageTicks is an int here so the modulo checks below can pick whole ticks.
        if (ageTicks < 0 || ageTicks >= lifetime(kind)
                || !Double.isFinite(scale) || scale <= 0.0) {
            return;
        }
        scale = Math.min(scale, 2.0);
        final boolean death = kind == Kind.DESTINED_DEATH;
        final boolean wisps = kind == Kind.WATERFOWL_WISPS;
        // Only Destined Death's nine model-cut rims get rim sparks in this loop; its orbit trails
        // are handled after it.
        final int rims = death ? 9 : arcCount(kind);

        for (int index = 0; index < rims; index++) {
            // These start delays must match emit's, or sparks would drift off the drawn rims.
            final double interval = death ? 4.0 + index * (1.0 / 0.75) : switch (kind) {
                case WATERFOWL -> index * (0.5 * 4.0 / 3.0);
                case WATERFOWL_FINISHER -> (index / 2) * (0.5 * 4.0 / 3.0);
                case WATERFOWL_WISPS -> (index / 6) * (0.5 * 4.0 / 3.0);
                case DESTINED_DEATH -> throw new AssertionError(kind);
            };
            final double age = ageTicks - interval;
            // A rim sparks only when ageTicks + index is a multiple of 2 (6 for Wisps), so
            // neighbouring rims alternate ticks; at tick 5 only odd-indexed Waterfowl rims emit.
            // Rim age must also lie between 0.5 and 7.5 (20 for Wisps).
            if (age < 0.5 || age > (wisps ? 20.0 : 7.5) || (ageTicks + index) % (wisps ? 6 : 2) != 0) {
                continue;
            }

            // Reproduce the exact rim path emitted by modelCut().
            final double endScale = death ? 3.2 : kind == Kind.WATERFOWL_FINISHER ? 3.0 : 2.4;
            final double radius = MODEL_RADIUS * mix(death ? 1.2 : 0.9, endScale,
                    strongEase(age / 12.0));
            final double tiltMagnitude = death ? 67.5 : 33.75;
            final Frame frame = new Frame(
                    SAMPLE[index % SAMPLE.length] * tiltMagnitude,
                    index * 137.507764,
                    SAMPLE[(index + 4) % SAMPLE.length] * tiltMagnitude,
                    scale);
            final double localPhase = 4.5 * Math.min(age, wisps ? 20.0 : 16.0);
            // Same leading-edge position as angularMask with no head shift, so sparks track the
            // visible tip.
            final double head = 0.12 + age * (wisps ? 0.028 : 0.13);
            // Ids are index * 1024 + ageTicks * 8 + variant; ageTicks stays below 41 and variant
            // below 3, so the low part never reaches 1024 and ids stay distinct per rim, tick and
            // variant.
            final int seed = index * 1024 + ageTicks * 8;

            // Particles ride just behind the rim's leading edge.
            final int variants = death ? 2 : (wisps ? 1 : 3);
            for (int variant = 0; variant < variants; variant++) {
                // The third Waterfowl variant only appears between ages 2 and 4.
                if (!death && !wisps && variant == 2 && (age <= 2.0 || age > 4.0)) {
                    continue;
                }
                // Each further variant sits another 0.018 of u behind; positions too near either
                // end of the sweep are skipped.
                final double u = head - 0.025 - variant * 0.018;
                if (u <= 0.02 || u >= 0.99) {
                    continue;
                }
                final double angle = ((u - 0.5) * MODEL_SWEEP + localPhase) * RAD;
                // Later variants sit slightly inside the rim, 0.8% per step.
                final double slashRadius = radius * (1.0 - variant * 0.008);
                final ParticleKind particleKind = death
                        ? (variant == 0 ? ParticleKind.DEATH_EMBER : ParticleKind.DEATH_WISP)
                        : wisps ? ParticleKind.AIR_WISP
                        : variant == 0 ? ParticleKind.AIR_STREAK
                        : variant == 1 ? ParticleKind.AIR_WISP : ParticleKind.AIR_MOTE;
                // Velocity is built in the rim plane as a small outward radial part plus a part
                // along increasing angle, then rotated and scaled by the same frame as the
                // position.
                final double tangent = wisps ? 0.018 : (variant == 0 ? 0.060 : 0.025);
                final double outward = wisps ? 0.002 : 0.006;
                particle(particleKind, seed + variant,
                        frame.point(slashRadius * Math.cos(angle), 0.0, slashRadius * Math.sin(angle)),
                        frame.point(outward * Math.cos(angle) - tangent * Math.sin(angle),
                                0.0, outward * Math.sin(angle) + tangent * Math.cos(angle)),
                        sink);
            }
        }
        if (!death) {
            return;
        }

        // Sparks along the Destined Death orbit trails.
        for (int index = 0; index < 8; index++) {
            // Trail j starts 2j ticks in, as in emit; sparks appear only at trail ages 1 to 6 and
            // on even ticks.
            final double age = ageTicks - index * 2;
            if (age < 1.0 || age > 6.0 || ageTicks % 2 != 0) {
                continue;
            }
            // Radius and frame copy orbitTrail so sparks sit on its ribbons.
            final double arcRadius = 3.8125 + 0.3125 * SAMPLE[index];
            final Frame frame = new Frame(0.0, index * 45,
                    180.0 + 180.0 * SAMPLE[(index + 3) % SAMPLE.length], scale);
            for (int variant = 0; variant < 2; variant++) {
                // Trail points lie at angle -90 - 72u with the head at u = age, so this puts
                // sparks at the head, the second variant 0.1 behind; the negative tangent follows
                // the falling angle.
                final double angle = (-90.0 - 72.0 * (age - variant * 0.1)) * RAD;
                final double tangent = variant == 0 ? -0.060 : -0.025;
                final double outward = 0.006;
                // Ids continue the rim scheme from index 9 upward, so they stay apart from the
                // nine rims' ids.
                particle(variant == 0 ? ParticleKind.DEATH_EMBER : ParticleKind.DEATH_WISP,
                        (index + 9) * 1024 + ageTicks * 8 + variant,
                        frame.point(arcRadius * Math.cos(angle), 0.0, arcRadius * Math.sin(angle)),
                        frame.point(outward * Math.cos(angle) - tangent * Math.sin(angle),
                                0.0, outward * Math.sin(angle) + tangent * Math.cos(angle)),
                        sink);
            }
        }
    }

    /**
     * Unpacks the position and velocity arrays produced by Frame.point for the sink.
     */
    private static void particle(ParticleKind kind, int id, double[] p, double[] v,
                                 ParticleSink sink) {
        sink.particle(kind, id, p[0], p[1], p[2], v[0], v[1], v[2]);
    }

    /**
     * Draws one cut at the given arc age: a bright masked rim edge and, while still young enough,
     * a set of inward strands.
     */
    private static void modelCut(Kind kind, int index, double age, double scale, QuadSink sink) {
        final boolean death = kind == Kind.DESTINED_DEATH;
        final boolean wisps = kind == Kind.WATERFOWL_WISPS;
        final boolean finish = kind == Kind.WATERFOWL_FINISHER;
        final double rimLife = wisps ? 40.0 : 16.0;
        // Negative age means the arc has not started yet; Wisps rims last 40 ticks, others 16.
        if (age < 0.0 || age >= rimLife) {
            return;
        }

        final double startRadius = death ? 1.2 : 0.9;
        final double endRadius = death ? 3.2 : (finish ? 3.0 : 2.4);
        // The radius eases out over the first 12 ticks and then holds, because strongEase clamps
        // its input; Destined Death grows from 1.2 to 3.2 times MODEL_RADIUS.
        final double radius = MODEL_RADIUS * mix(startRadius, endRadius, strongEase(age / 12.0));
        final double tiltMagnitude = death ? 67.5 : 33.75;
        // Successive arcs' yaws differ by about 137.5 degrees, spreading their orientations around
        // the circle without lining up.
        final double yaw = index * 137.507764;
        // Tilts reach about ±32 degrees for Waterfowl and ±65 for Destined Death, since SAMPLE
        // stays within ±0.96.
        final double pitch = SAMPLE[index % SAMPLE.length] * tiltMagnitude;
        final double roll = SAMPLE[(index + 4) % SAMPLE.length] * tiltMagnitude;
        // The phase stops advancing after a fixed age.
        final double localPhase = 4.5 * Math.min(age, wisps ? 20.0 : 16.0);
        final Frame frame = new Frame(pitch, yaw, roll, scale);

        // Full brightness for two ticks, then a linear fade to zero at the end of the rim's life.
        final double rimBrightness = afterHold(age, rimLife);
        // Thickness ramps from 0.9 to 1.8 over two ticks, then eases to zero by the end of life;
        // times 0.07 it becomes the wedge's half height.
        final double halfHeight = 0.07 * modelThickness(age, rimLife,
                death ? 1.2 : 0.9, death ? 2.4 : 1.8, 0.0);
        final int coreColor = death ? 0xFF3038 : 0xFFFFFF;
        // Values above 1 are allowed because maskedEdge halves them and quad clamps each alpha to
        // 1.
        final double coreRgb = death ? 2.0 : wisps ? 0.9 : finish ? 2.2 : 1.9;
        maskedEdge(kind, age, radius, halfHeight, localPhase, frame, coreColor,
                coreRgb * rimBrightness, sink);

        // Strands last 12 ticks, except on Wisps, where they share the rim's 40.
        final double filamentLife = wisps ? 40.0 : 12.0;
        if (age < filamentLife) {
            final double filamentHeight = modelThickness(age, filamentLife,
                    death ? 2.4 : 1.8, death ? 7.2 : 5.4, 0.0);
            final double filamentRgb = (death ? 0.92 : wisps ? 0.60 : finish ? 0.86 : 0.80)
                    * afterHold(age, filamentLife);
            final int strands = death ? 6 : 5;
            for (int filament = 0; filament < strands; filament++) {
                // For Destined Death strands 1 and 4 are red and the rest near-black; Waterfowl
                // alternates two pale tints.
                final int filamentColor = death
                        ? (filament % 3 == 1 ? 0xE92B37 : 0x090309)
                        : (filament % 2 == 0 ? 0xF0F7FF : 0xB3C8DA);
                inwardFilament(kind, age, index, filament, radius,
                        filamentHeight * 0.025, localPhase, frame, filamentColor, filamentRgb, sink);
            }
        }
    }

    /**
     * Draws the rim edge as six depth bands per segment, bright at the outer edge and fading
     * inward.
     */
    private static void maskedEdge(
            Kind kind, double age, double radius, double halfHeight, double localPhase,
            Frame frame, int rgb, double peakRgb, QuadSink sink) {
        // Skips all work once the rim has faded out.
        if (peakRgb < 0.0001) {
            return;
        }
        // Destined Death's edge reaches 2.2 times further inward.
        final double edgeWidth = kind == Kind.DESTINED_DEATH ? 2.2 : 1.0;

        // Gaussian falloff across the edge depth bands, drawn on both faces.
        for (int segment = 0; segment < ARC_SEGMENTS; segment++) {
            final double u0 = segment / (double) ARC_SEGMENTS;
            final double u1 = (segment + 1.0) / (double) ARC_SEGMENTS;
            // Brightness along the rim combines the travelling head mask with a fade near both
            // ends of the sweep.
            final double m0 = angularMask(kind, age, u0, 0.0, 1.0) * endFeather(u0);
            final double m1 = angularMask(kind, age, u1, 0.0, 1.0) * endFeather(u1);
            if (Math.max(m0, m1) * peakRgb < 0.0001) {
                continue;
            }
            for (int band = 0; band < EDGE_DEPTH.length - 1; band++) {
                final double z0 = EDGE_DEPTH[band];
                final double z1 = EDGE_DEPTH[band + 1];
                // Full brightness for depth up to 0.008, then a Gaussian fall of width 0.016: at
                // depth 0.024 it is exp(-1), about 0.37.
                final double r0 = Math.exp(-Math.pow(Math.max(0.0, z0 - 0.008) / 0.016, 2.0));
                // The deepest boundary is forced to zero so the last band fades out completely.
                final double r1 = band == EDGE_DEPTH.length - 2
                        ? 0.0
                        : Math.exp(-Math.pow(Math.max(0.0, z1 - 0.008) / 0.016, 2.0));
                for (int face : new int[] {-1, 1}) {
                    // With inner ratio 0.9333, v = 1 is the outer radius and v = 0 is 93.3% of it;
                    // v0 and v1 sit on the deeper boundary and v2, v3 on the shallower one,
                    // matching the alpha order r1, r1, r0, r0 given to quad.
                    final double[] v0 = modelPoint(radius, 0.9333333333333333,
                            halfHeight, localPhase, frame, u0, 1.0 - z1 * 15.0 * edgeWidth, face);
                    final double[] v1 = modelPoint(radius, 0.9333333333333333,
                            halfHeight, localPhase, frame, u1, 1.0 - z1 * 15.0 * edgeWidth, face);
                    final double[] v2 = modelPoint(radius, 0.9333333333333333,
                            halfHeight, localPhase, frame, u1, 1.0 - z0 * 15.0 * edgeWidth, face);
                    final double[] v3 = modelPoint(radius, 0.9333333333333333,
                            halfHeight, localPhase, frame, u0, 1.0 - z0 * 15.0 * edgeWidth, face);
                    quad(rgb, peakRgb * m0 * r1 * 0.5, peakRgb * m1 * r1 * 0.5,
                            peakRgb * m1 * r0 * 0.5, peakRgb * m0 * r0 * 0.5,
                            v0, v1, v2, v3, sink);
                }
            }
        }
    }

    /**
     * Draws one strand reaching inward from just behind the rim's travelling head, as feathered
     * ribbons on both faces.
     */
    private static void inwardFilament(
            Kind kind, double age, int index, int filament, double radius, double halfHeight,
            double localPhase, Frame frame, int rgb, double peakRgb, QuadSink sink) {
        final boolean death = kind == Kind.DESTINED_DEATH;
        final boolean wisps = kind == Kind.WATERFOWL_WISPS;
        // Same head position as angularMask, so the strand follows the rim's leading edge.
        final double present = 0.12 + age * (wisps ? 0.028 : 0.13);
        final double length = (wisps ? 0.24 : death ? 0.26 : 0.31)
                * (1.02 + filament * 0.025);
        // Each later strand reaches deeper; Waterfowl strand 4 targets depth 0.125.
        final double depth = (death ? 0.031 : 0.025) * (filament + 1);
        // Width cycles over three strands from 0.0075 to 0.0105 and is 25% wider for Destined
        // Death.
        final double halfWidth = (0.0075 + (filament % 3) * 0.0015) * (death ? 1.25 : 1.0);
        final int steps = 72;
        for (int step = 0; step < steps; step++) {
            final double u0 = step / (double) steps;
            final double u1 = (step + 1.0) / (double) steps;
            // Progress is 0 at the head and 1 one strand length behind it; outside that range the
            // mask and taper are zero.
            final double progress0 = (present - u0) / length;
            final double progress1 = (present - u1) / length;
            final double mask0 = peakRgb * strandMask(progress0, u0, index, filament) * endFeather(u0);
            final double mask1 = peakRgb * strandMask(progress1, u1, index, filament) * endFeather(u1);
            if (Math.max(mask0, mask1) < 0.0001) {
                continue;
            }

            final double z0 = strandDepth(depth, progress0, u0, index, filament);
            final double z1 = strandDepth(depth, progress1, u1, index, filament);
            final double w0 = halfWidth * strandTaper(progress0);
            final double w1 = halfWidth * strandTaper(progress1);
            for (int face : new int[] {-1, 1}) {
                for (int side : new int[] {-1, 1}) {
                    // The inner ratio of 1/3 lets v run from the rim down to a third of the
                    // radius. For each side, v0 and v1 sit half a width off the centre line with
                    // alpha 0 while v2 and v3 sit on it with the mask, giving a soft-edged ribbon;
                    // the max with 0 keeps the shallow side from crossing the outer rim.
                    final double[] v0 = modelPoint(radius, 1.0 / 3.0,
                            halfHeight, localPhase, frame, u0,
                            1.0 - Math.max(0.0, z0 + side * w0) * 1.5, face);
                    final double[] v1 = modelPoint(radius, 1.0 / 3.0,
                            halfHeight, localPhase, frame, u1,
                            1.0 - Math.max(0.0, z1 + side * w1) * 1.5, face);
                    final double[] v2 = modelPoint(radius, 1.0 / 3.0,
                            halfHeight, localPhase, frame, u1, 1.0 - z1 * 1.5, face);
                    final double[] v3 = modelPoint(radius, 1.0 / 3.0,
                            halfHeight, localPhase, frame, u0, 1.0 - z0 * 1.5, face);
                    quad(rgb, 0.0, 0.0, mask1 * 0.5, mask0 * 0.5, v0, v1, v2, v3, sink);
                }
            }
        }
    }

    /**
     * Depth grows toward the target as progress^0.82, plus a wobble that vanishes at both strand
     * ends through sin(pi p); the result is never negative.
     */
    private static double strandDepth(
            double target, double progress, double u, int index, int filament) {
        final double p = clamp(progress);
        final double nearStroke = Math.pow(p, 0.82);
        final double midMeander = (0.0035 + filament * 0.0007)
                * Math.sin(Math.PI * p)
                * (Math.sin(u * 28.0 + index * 0.8 + filament * 1.9)
                        + 0.30 * Math.sin(u * 67.0 + filament * 2.3));
        return Math.max(0.0, target * nearStroke + midMeander);
    }

    /**
     * Zero at both strand ends and 1 in the middle; progress 0.25 gives sin(pi/4)^0.65, about
     * 0.80.
     */
    private static double strandTaper(double progress) {
        if (progress <= 0.0 || progress >= 1.0) {
            return 0.0;
        }
        return Math.pow(Math.sin(Math.PI * progress), 0.65);
    }

    /**
     * Fades in over the first 0.075 of progress, then falls as (1 - p)^0.48; the grain term scales
     * it between 0.56 and 1 along u.
     */
    private static double strandMask(double progress, double u, int index, int filament) {
        if (progress <= 0.0 || progress >= 1.0) {
            return 0.0;
        }
        final double head = smooth(clamp(progress / 0.075)) * Math.pow(1.0 - progress, 0.48);
        final double grain = 0.56 + 0.44 * smooth(clamp(0.5 + 0.5 * Math.sin(
                u * 51.0 + index * 1.3 + filament * 2.1)));
        return head * grain;
    }

    /**
     * Lights rim points that trail the moving head by less than the strand length. For Waterfowl
     * at age 2 the head is at 0.12 + 0.26 = 0.38 with length 0.31, so only u between 0.07 and 0.38
     * is lit; from about age 9.2 the whole window has passed u = 1 and nothing is lit.
     */
    private static double angularMask(
            Kind kind, double age, double u, double headShift, double lengthScale) {
        final boolean wisps = kind == Kind.WATERFOWL_WISPS;
        final double head = 0.12 + age * (wisps ? 0.028 : 0.13) + headShift;
        final double normalLength = wisps ? 0.24 : kind == Kind.DESTINED_DEATH ? 0.26 : 0.31;
        final double length = normalLength * lengthScale;
        final double trailing = head - u;
        if (trailing <= 0.0 || trailing >= length) {
            return 0.0;
        }
        // Softens the tip by fading in over the 0.025 of u nearest the head.
        final double head01 = smooth(clamp(trailing / 0.025));
        final double trail01 = Math.pow(1.0 - trailing / length, 0.85);
        return head01 * trail01;
    }

    /**
     * u picks the angle across MODEL_SWEEP plus phase, v mixes the radius from innerRatio (v = 0)
     * to full (v = 1), and face offsets y so the surface is thin at the outer edge and thicker
     * inward.
     */
    private static double[] modelPoint(
            double radius, double innerRatio, double halfHeight, double localPhase,
            Frame frame, double u, double v, int face) {
        final double angle = ((u - 0.5) * MODEL_SWEEP + localPhase) * RAD;
        final double x = radius * mix(innerRatio, 1.0, v) * Math.cos(angle);
        final double y = face * halfHeight * (1.0 - v);
        final double z = radius * mix(innerRatio, 1.0, v) * Math.sin(angle);
        return frame.point(x, y, z);
    }

    /**
     * Draws one Destined Death orbit trail that lengthens by one u unit per tick up to 6, which
     * spans 432 degrees of arc.
     */
    private static void orbitTrail(int index, double age, double scale, QuadSink sink) {
        if (age <= 0.0 || age >= 22.0) {
            return;
        }
        // For the SAMPLE entries used by the eight trails, the radius lies between about 3.52 and
        // 4.09.
        final double radius = 3.8125 + 0.3125 * SAMPLE[index];
        // The eight trails sit 45 degrees apart in yaw, each with its own roll.
        final Frame frame = new Frame(0.0, index * 45,
                180.0 + 180.0 * SAMPLE[(index + 3) % SAMPLE.length], scale);

        for (int segment = 0; segment < TRAIL_SEGMENTS; segment++) {
            final double u0 = segment * 6.0 / TRAIL_SEGMENTS;
            // The segment end is clipped to age, so drawing stops at the head; at age 1.5 the loop
            // ends after u = 1.5.
            final double u1 = Math.min(age, (segment + 1) * 6.0 / TRAIL_SEGMENTS);
            if (u1 <= u0) {
                break;
            }
            final double center = (u0 + u1) * 0.5;
            // How long ago the segment's midpoint was laid down; it shifts the red tint over 12
            // ticks.
            final double segmentAge = age - center;
            final double[] w0 = trailWidths(u0, index);
            final double[] w1 = trailWidths(u1, index);

            // Red glow ribbon, then a hot core ribbon.
            final double red0 = 1.6 * Math.exp(-Math.pow((age - u0) / 1.65, 2.0))
                    * tailFade(age - u0, 12.0);
            final double red1 = 1.6 * Math.exp(-Math.pow((age - u1) / 1.65, 2.0))
                    * tailFade(age - u1, 12.0);
            featheredTrail(frame, radius, u0, u1, 0, 0, w0[1] * 1.8, w1[1] * 1.8,
                    blend(0xFF4040, 0xFF2020, clamp(segmentAge / 12.0)), red0, red1, sink);
            final double hot0 = 1.4 * Math.exp(-Math.pow((age - u0) / 0.60, 2.0))
                    * tailFade(age - u0, 2.0);
            final double hot1 = 1.4 * Math.exp(-Math.pow((age - u1) / 0.60, 2.0))
                    * tailFade(age - u1, 2.0);
            featheredTrail(frame, radius, u0, u1, 0.05, 0.05, w0[2] * 1.1, w1[2] * 1.1,
                    0xFFE6A3, hot0, hot1, sink);

            // Four dark strands, the second one red, drift inward from the centre as they emerge
            // and show only while age - u lies between 0 and 5.
            for (int filament = 0; filament < 4; filament++) {
                final double age0 = age - u0;
                final double age1 = age - u1;
                final double center0 = orbitStrandCenter(w0[0], u0, age0, index, filament);
                final double center1 = orbitStrandCenter(w1[0], u1, age1, index, filament);
                final double strandWidth0 = w0[0] * (0.13 + 0.02 * filament)
                        * strandTaper(age0 / 5.0);
                final double strandWidth1 = w1[0] * (0.13 + 0.02 * filament)
                        * strandTaper(age1 / 5.0);
                final double alpha0 = blackMask(u0, age0, index, filament);
                final double alpha1 = blackMask(u1, age1, index, filament);
                featheredTrail(frame, radius, u0, u1, center0, center1, strandWidth0, strandWidth1,
                        filament == 1 ? 0xD72436 : 0x080208, alpha0, alpha1, sink);
            }
        }
    }

    /**
     * Returns half widths in the order black, red, hot at trail position u; each peaks at u = 1.34
     * and shrinks toward u = 6.
     */
    private static double[] trailWidths(double u, int index) {
        final double redDisplay = u <= 1.34
                ? mix(0.06875, 0.1875, cubicEase(u / 1.34, 0.71, 0.0, 0.985, 0.37))
                : mix(0.1875, 0.046875, strongEase((u - 1.34) / 4.66));
        final double black = three(u, 1.34, 6.0, 0.1875, 0.75, 0.1875) * 0.5
                * (1.0 + 0.10 * Math.sin(u * 17.0 + index * 2.1));
        final double red = 0.5 * redDisplay;
        final double hot = 0.5 * (u <= 1.34
                ? mix(0.0, 0.08, u / 1.34)
                : mix(0.08, 0.0, moderateEase((u - 1.34) / 4.66)));
        return new double[] {black, red, hot};
    }

    /**
     * Combines a broken pattern along u between 0.24 and 1, a fade-in over 0.18 ticks, an
     * exponential decay with time constant 1.65, and a cut to zero at age 5.
     */
    private static double blackMask(double u, double age, int index, int filament) {
        final double brokenBase = 0.24 + 0.76 * smooth(clamp(0.5 + 0.5 * Math.sin(
                u * 13.1 + index * 2.1 + filament * 1.7)));
        final double density = filament == 1 ? 0.82 : 1.1;
        return density * brokenBase * smooth(clamp(age / 0.18))
                * Math.exp(-age / 1.65) * tailFade(age, 5.0);
    }

    /**
     * For positive width the offset always points to smaller radius, growing in over 1.8 ticks;
     * higher strand numbers sit further in.
     */
    private static double orbitStrandCenter(
            double width, double u, double age, int index, int filament) {
        final double emergence = smooth(clamp(age / 1.8));
        final double stroke = 0.07 * Math.sin(u * 17.0 + index + filament * 1.8)
                + 0.025 * Math.sin(u * 39.0 + filament * 2.1);
        return -width * emergence * (0.20 + 0.32 * filament + stroke);
    }

    /**
     * Draws the ribbon between u0 and u1 as two halves, each from the centre line at peak alpha
     * out to one edge at alpha 0; angles use -90 - 72u degrees, matching the particle placement.
     */
    private static void featheredTrail(
            Frame frame, double radius, double u0, double u1,
            double center0, double center1, double width0, double width1,
            int rgb, double peak0, double peak1, QuadSink sink) {
        if (Math.max(width0, width1) < 1.0e-7 || Math.max(peak0, peak1) < 0.0001) {
            return;
        }
        final double angle0 = (-90.0 - 72.0 * u0) * RAD;
        final double angle1 = (-90.0 - 72.0 * u1) * RAD;
        for (int side : new int[] {-1, 1}) {
            final double r0 = radius + center0 + side * width0;
            final double r1 = radius + center1 + side * width1;
            final double[] outerA = frame.point(r0 * Math.cos(angle0), 0.0, r0 * Math.sin(angle0));
            final double[] outerB = frame.point(r1 * Math.cos(angle1), 0.0, r1 * Math.sin(angle1));
            final double[] centerB = frame.point(
                    (radius + center1) * Math.cos(angle1), 0.0, (radius + center1) * Math.sin(angle1));
            final double[] centerA = frame.point(
                    (radius + center0) * Math.cos(angle0), 0.0, (radius + center0) * Math.sin(angle0));
            quad(rgb, 0.0, 0.0, peak1, peak0, outerA, outerB, centerB, centerA, sink);
        }
    }

    /**
     * Emits a quad with the same alpha at all four corners.
     */
    private static void quad(
            int rgb, double intensity, double[] a, double[] b, double[] c, double[] d,
            QuadSink sink) {
        quad(rgb, intensity, intensity, intensity, intensity, a, b, c, d, sink);
    }

    /**
     * The normal is (b - a) x (d - a); if that is degenerate, as when a and d coincide, (b - a) x
     * (c - a) is tried, and a quad with no usable normal is dropped. Reversing the corner order
     * reverses the normal, and each alpha is clamped to [0, 1].
     */
    private static void quad(
            int rgb, double i0, double i1, double i2, double i3,
            double[] a, double[] b, double[] c, double[] d, QuadSink sink) {
        final double ux = b[0] - a[0];
        final double uy = b[1] - a[1];
        final double uz = b[2] - a[2];
        final double vx = d[0] - a[0];
        final double vy = d[1] - a[1];
        final double vz = d[2] - a[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0e-12) {
            final double wx = c[0] - a[0];
            final double wy = c[1] - a[1];
            final double wz = c[2] - a[2];
            nx = uy * wz - uz * wy;
            ny = uz * wx - ux * wz;
            nz = ux * wy - uy * wx;
            length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length < 1.0e-12) {
                return;
            }
        }
        sink.quad(rgb, (float) clamp(i0), (float) clamp(i1), (float) clamp(i2), (float) clamp(i3),
                nx / length, ny / length, nz / length,
                a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2]);
    }

    /** Rotates about X (pitch), then Z (roll), then Y (yaw), then scales uniformly. */
    private static final class Frame {
        /**
         * Sine and cosine of pitch (about x), yaw (about y) and roll (about z), computed once per
         * frame.
         */
        private final double sx;
        private final double cx;
        private final double sy;
        private final double cy;
        private final double sz;
        private final double cz;
        private final double scale;

        Frame(double pitchDegrees, double yawDegrees, double rollDegrees, double scale) {
            this.sx = Math.sin(pitchDegrees * RAD);
            this.cx = Math.cos(pitchDegrees * RAD);
            this.sy = Math.sin(yawDegrees * RAD);
            this.cy = Math.cos(yawDegrees * RAD);
            this.sz = Math.sin(rollDegrees * RAD);
            this.cz = Math.cos(rollDegrees * RAD);
            this.scale = scale;
        }

        double[] point(double x, double y, double z) {
            // Rotation about X by pitch.
            final double y1 = y * cx - z * sx;
            final double z1 = y * sx + z * cx;
            // Then about Z by roll.
            final double x2 = x * cz - y1 * sz;
            final double y2 = x * sz + y1 * cz;
            // Then about Y by yaw and the uniform scale; velocities passed through here are scaled
            // too.
            return new double[] {
                (x2 * cy + z1 * sy) * scale,
                y2 * scale,
                (-x2 * sy + z1 * cy) * scale
            };
        }
    }

    /**
     * With life 16, age 9 gives 1 - 7/14 = 0.5.
     */
    private static double afterHold(double age, double life) {
        return 1.0 - clamp((age - 2.0) / (life - 2.0));
    }

    /**
     * Rises from 0 at each end of u to 1 at 1/12 in; u = 0.04 gives 0.48.
     */
    private static double endFeather(double x) {
        return Math.min(1.0, Math.min(x, 1.0 - x) * 12.0);
    }

    /**
     * Holds 1, then falls linearly over the last min(6, life) ticks to 0 at life: life 12 starts
     * falling at 6, while life 2 falls from age 0.
     */
    private static double tailFade(double age, double life) {
        return clamp((life - age) / Math.min(6.0, life));
    }

    /**
     * Piecewise linear: a to b over 0..p1, then b to c over p1..p2, clamped at both ends.
     */
    private static double three(double x, double p1, double p2, double a, double b, double c) {
        return x <= p1
                ? mix(a, b, clamp(x / p1))
                : mix(b, c, clamp((x - p1) / (p2 - p1)));
    }

    /**
     * Moves from t0 to t1 linearly over the first two ticks, then toward t2 along a fixed blend of
     * the two easing curves; every caller passes a life above 2.
     */
    private static double modelThickness(
            double age, double life, double t0, double t1, double t2) {
        if (age <= 2.0) {
            return mix(t0, t1, clamp(age / 2.0));
        }
        final double t = clamp((age - 2.0) / (life - 2.0));
        final double weight = 0.5640474465529248;
        return mix(t1, t2, mix(moderateEase(t), strongEase(t), weight));
    }

    private static double strongEase(double x) {
        // Cubic Bezier easing that rises steeply early.
        return cubicEase(x, 0.015, 0.675, 0.33, 1.0);
    }

    private static double moderateEase(double x) {
        // Gentler cubic Bezier easing than strongEase.
        return cubicEase(x, 0.135, 0.135, 0.525, 1.0);
    }

    /**
     * Bisection finds the t where the Bezier's x through (0,0), (x1,y1), (x2,y2), (1,1) equals the
     * input, then returns y at that t. Twenty-four halvings fix t to about 1e-7, which relies on x
     * rising with t; that holds for control x values in [0, 1] as used here.
     */
    private static double cubicEase(double x, double x1, double y1, double x2, double y2) {
        x = clamp(x);
        if (x == 0.0 || x == 1.0) {
            return x;
        }
        double low = 0.0;
        double high = 1.0;
        for (int i = 0; i < 24; i++) {
            double t = (low + high) * 0.5;
            double omt = 1.0 - t;
            double value = 3.0 * omt * omt * t * x1 + 3.0 * omt * t * t * x2 + t * t * t;
            if (value < x) {
                low = t;
            } else {
                high = t;
            }
        }
        double t = (low + high) * 0.5;
        double omt = 1.0 - t;
        return 3.0 * omt * omt * t * y1 + 3.0 * omt * t * t * y2 + t * t * t;
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Smoothstep on input its callers already clamp to [0, 1]; 0.25 becomes 0.15625.
     */
    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Interpolates each 8-bit channel of two 0xRRGGBB colours and rounds; halfway from 0xFF4040 to
     * 0xFF2020 gives 0xFF3030.
     */
    private static int blend(int from, int to, double t) {
        int red = (int) Math.round(mix((from >> 16) & 0xFF, (to >> 16) & 0xFF, t));
        int green = (int) Math.round(mix((from >> 8) & 0xFF, (to >> 8) & 0xFF, t));
        int blue = (int) Math.round(mix(from & 0xFF, to & 0xFF, t));
        return (red << 16) | (green << 8) | blue;
    }
}
