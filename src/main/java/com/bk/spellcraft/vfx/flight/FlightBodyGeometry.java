package com.bk.spellcraft.vfx.flight;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Body figures (boxes in 16-unit model space) and the world-space swept intersection test
 *  against them. No Minecraft client dependency. */
public final class FlightBodyGeometry {
    private FlightBodyGeometry() {}

    /**
     * Boxes are {min, max} corners in 0..16 model space centred on 8. X runs along the heading.
     */
    private static final float[][][] CUBE = {{{5, 5, 5}, {11, 11, 11}}};

    private static final float[][][] ORB = {
            {{13, 7, 7}, {14.5f, 9, 9}},
            {{11, 6, 6}, {13, 10, 10}},
            {{5, 5, 5}, {11, 11, 11}},
            {{3, 6, 6}, {5, 10, 10}},
            {{1.5f, 7, 7}, {3, 9, 9}}};

    private static final float[][][] SPINDLE = {
            {{1.5f, 7, 7}, {3, 9, 9}},
            {{3, 6, 6}, {10, 10, 10}},
            {{10, 7, 7}, {13, 9, 9}},
            {{13, 7.5f, 7.5f}, {15, 8.5f, 8.5f}}};

    private static final float[][][] GEM = {
            {{13, 7.5f, 7.5f}, {15, 8.5f, 8.5f}},
            {{11, 6.5f, 6.5f}, {13, 9.5f, 9.5f}},
            {{5, 5.5f, 5.5f}, {11, 10.5f, 10.5f}},
            {{3, 6.5f, 6.5f}, {5, 9.5f, 9.5f}},
            {{1, 7.5f, 7.5f}, {3, 8.5f, 8.5f}}};

    /** World unit axes X, Y, Z. */
    private static final Vec3[] WORLD = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};

    private static final float[][][] CRYSTAL_SHARD = {
            {{1, 7, 7}, {4, 9, 9}},
            {{4, 6, 6}, {10, 10, 10}},
            {{10, 7, 7}, {15, 9, 9}}};

    private static final float[][][] CRYSTAL_CLUSTER = {
            {{1, 6, 6}, {12, 10, 10}},
            {{12, 7, 7}, {16, 9, 9}},
            {{1, 3, 6}, {8, 6, 10}},
            {{8, 4, 7}, {11, 6, 9}},
            {{1, 10, 6}, {6, 13, 10}},
            {{6, 10, 7}, {9, 12, 9}},
            {{1, 6, 3}, {7, 10, 6}},
            {{7, 7, 4}, {10, 9, 6}},
            {{1, 6, 10}, {5, 10, 13}},
            {{5, 7, 10}, {8, 9, 12}}};

    /** The figure's boxes as {min, max} corner pairs; unknown figures fall back to the cube. */
    public static float[][][] boxes(FlightSpec.Figure figure) {
        return switch (figure) {
            case ORB -> ORB;
            case SPINDLE -> SPINDLE;
            case GEM -> GEM;
            case CRYSTAL_SHARD -> CRYSTAL_SHARD;
            case CRYSTAL_CLUSTER -> CRYSTAL_CLUSTER;
            default -> CUBE;
        };
    }

    /** The body's heading: crystal clusters always point up; everything else follows the motion
     *  (world X while standing still). */
    public static Vec3 direction(FlightSpec.Figure figure, Vec3 dir) {
        if (figure == FlightSpec.Figure.CRYSTAL_CLUSTER) return WORLD[1];
        // A squared length under 1e-10 (length under 1e-5) counts as standing still.
        return dir.lengthSqr() < 1e-10 ? WORLD[0] : dir.normalize();
    }

    /** Furthest box corner from the body's origin, in world units — holds for any heading and roll. */
    public static double bound(FlightSpec spec) {
        double max = 0;
        for (float[][] b : boxes(spec.figure())) {
            // Only X is stretched by sx, matching contact(). A corner at 16 gives (16 − 8) × sx.
            double wx = Math.max(Math.abs(b[0][0] - 8), Math.abs(b[1][0] - 8)) * spec.sx();
            double wy = Math.max(Math.abs(b[0][1] - 8), Math.abs(b[1][1] - 8));
            double wz = Math.max(Math.abs(b[0][2] - 8), Math.abs(b[1][2] - 8));
            // Model units become world units through bodyL / 16. For example, the cube's corner
            // offset (3,3,3) gives about 5.196, which is about 0.325 with bodyL 1 and sx 1.
            max = Math.max(max, Math.sqrt(wx * wx + wy * wy + wz * wz) * spec.bodyL() / 16.0);
        }
        return max;
    }

    /** Earliest swept-OBB contact fraction in [0,1] between the spec's boxes moving from
     *  {@code from} to {@code to} and an entity AABB (15 SAT axes — three world and three body
     *  face normals plus nine cross-product edge axes), or NaN when nothing touches. */
    public static double contact(FlightSpec spec, Vec3 from, Vec3 to, Vec3 dir, double roll, AABB target) {
        Vec3 ex = direction(spec.figure(), dir);
        //near-vertical headings take world Z as the reference instead of world Y
        Vec3 up = Math.abs(ex.y) > 0.95 ? WORLD[2] : WORLD[1];
        // The axes ex, ey0 and ez0 are unit length and mutually perpendicular, because ex and ez0
        // are both unit and orthogonal.
        Vec3 ez0 = ex.cross(up).normalize(), ey0 = ez0.cross(ex);
        //roll the two side axes about the heading
        Vec3 ey = ey0.scale(Math.cos(roll)).add(ez0.scale(Math.sin(roll)));
        Vec3 ez = ez0.scale(Math.cos(roll)).subtract(ey0.scale(Math.sin(roll)));
        Vec3[] axes = {ex, ey, ez};
        Vec3 motion = to.subtract(from), center = target.getCenter();
        double[] halfTarget = {target.getXsize() / 2, target.getYsize() / 2, target.getZsize() / 2};
        // NaN stays until some box hits. Otherwise this keeps the smallest entry fraction.
        double first = Double.NaN;
        double u = spec.bodyL() / 16.0;
        for (float[][] box : boxes(spec.figure())) {
            double[] bodyCenter = new double[3], bodyHalf = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                double size = u * (axis == 0 ? spec.sx() : 1.0);
                // Offsets are measured from model centre 8, and only axis 0 carries sx, the same
                // as in bound().
                bodyCenter[axis] = ((box[0][axis] + box[1][axis]) / 2 - 8) * size;
                bodyHalf[axis] = ((box[1][axis] - box[0][axis]) / 2) * size;
            }
            // The result is the box centre at fraction 0, taken relative to the target centre.
            Vec3 delta = from.add(ex.scale(bodyCenter[0])).add(ey.scale(bodyCenter[1]))
                    .add(ez.scale(bodyCenter[2])).subtract(center);
            // The interval resets for each box but narrows across all 15 of that box's axes.
            double[] interval = {0, 1};
            boolean hit = true;
            for (Vec3 axis : WORLD) if (!overlap(axis, axes, bodyHalf, halfTarget, delta, motion, interval)) { hit = false; break; }
            if (hit) for (Vec3 axis : axes) if (!overlap(axis, axes, bodyHalf, halfTarget, delta, motion, interval)) { hit = false; break; }
            if (hit) {
                edge:
                for (Vec3 a : axes) for (Vec3 b : WORLD) if (!overlap(a.cross(b), axes, bodyHalf, halfTarget, delta, motion, interval)) { hit = false; break edge; }
            }
            // interval[0] never drops below 0, so a box already touching at the start reports 0.
            if (hit && (Double.isNaN(first) || interval[0] < first)) first = interval[0];
        }
        return first;
    }

    /** Narrows {@code interval} to the fractions where the projections on {@code axis} overlap;
     *  false once it is empty. Degenerate axes are skipped. */
    private static boolean overlap(Vec3 axis, Vec3[] bodyAxes, double[] bodyHalf,
            double[] targetHalf, Vec3 delta, Vec3 motion, double[] interval) {
        if (axis.lengthSqr() < 1e-12) return true;
        // The axis is not normalised. Extent, start and velocity all scale by its length, so the
        // entry and leave fractions are unchanged.
        double extent = Math.abs(axis.x) * targetHalf[0] + Math.abs(axis.y) * targetHalf[1]
                + Math.abs(axis.z) * targetHalf[2];
        for (int i = 0; i < 3; i++) extent += Math.abs(axis.dot(bodyAxes[i])) * bodyHalf[i];
        double start = delta.dot(axis), velocity = motion.dot(axis);
        // With no motion along this axis, the separation is fixed for the whole sweep.
        if (Math.abs(velocity) < 1e-12) return Math.abs(start) <= extent + 1e-8;
        // These are the fractions where start + velocity × t equals −extent and +extent.
        double enter = (-extent - start) / velocity, leave = (extent - start) / velocity;
        if (enter > leave) { double swap = enter; enter = leave; leave = swap; }
        interval[0] = Math.max(interval[0], enter);
        interval[1] = Math.min(interval[1], leave);
        // The 1e-8 slack lets exactly touching projections count as overlap.
        return interval[0] <= interval[1] + 1e-8;
    }
}
