/*
 * Computes a per-frame opacity multiplier for particles that lie between the third-person camera
 * and the local player's body, so they fade when they crowd the sight lines toward the body. The
 * public factor reuses one static View and re-prepares it only when the eye object, partial tick,
 * player id, tick count or pose differs from the cached values, so every particle drawn in one
 * frame shares the same precomputed rays. View.prepare must run before View.factor. It stores the
 * camera-to-body vector and three rays toward heights at 20%, 55% and 90% of the body height.
 * View.factor then fades a particle by its distance to the nearest of those rays.
 */
package com.bk.spellcraft.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/** Fades near observer particles beside—not merely in front of—the local third-person body. */
public final class LocalParticleVisibility {
    /**
     * Shared by every call of the public factor and valid only for the inputs recorded in the
     * cached fields below.
     */
    private static final View FRAME = new View();
    private static Vec3 cachedEye;
    private static net.minecraft.world.entity.Pose cachedPose;
    private static int cachedPlayerId;
    private static int cachedTick;
    private static float cachedPartialTick;

    /** Returns one-frame opacity in [0.25,1] for a particle of the given half size centred at the given point. */
    public static float factor(Camera camera, float partialTick,
            double centerX, double centerY, double centerZ, float halfSize) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Only the local player's own third-person view is adjusted.
        if (player == null || camera.getEntity() != player
                || minecraft.options.getCameraType().isFirstPerson()) return 1.0F;
        Vec3 eye = camera.getPosition();
        net.minecraft.world.entity.Pose pose = player.getPose();
        // The eye is compared by identity, so a new position object forces a rebuild even with
        // equal coordinates; the tick, partial tick and pose checks catch body movement and a
        // changed bounding box.
        if (eye != cachedEye || partialTick != cachedPartialTick || player.getId() != cachedPlayerId
                || player.tickCount != cachedTick || pose != cachedPose) {
            Vec3 body = player.getPosition(partialTick);
            FRAME.prepare(eye.x, eye.y, eye.z, body.x, body.y, body.z,
                    player.getBbWidth(), player.getBbHeight());
            cachedEye = eye;
            cachedPartialTick = partialTick;
            cachedPlayerId = player.getId();
            cachedTick = player.tickCount;
            cachedPose = pose;
        }
        return FRAME.factor(centerX, centerY, centerZ, halfSize);
    }

    /** Variant taking explicit camera and body values, using the same precomputed view. */
    static float factor(double camX, double camY, double camZ, double bodyX, double bodyY, double bodyZ,
            double bodyWidth, double bodyHeight,
            double centerX, double centerY, double centerZ, double halfSize) {
        // Builds a fresh View on each call, so the shared cache is never touched.
        View frame = new View();
        frame.prepare(camX, camY, camZ, bodyX, bodyY, bodyZ, bodyWidth, bodyHeight);
        return frame.factor(centerX, centerY, centerZ, halfSize);
    }

    /** Constant over a frame; all ray directions are precomputed before particles are evaluated. */
    static final class View {
        private double cx, cy, cz, ax, ay, az, bodyDistance, bodyRadius;
        private final double[] rayY = new double[3];
        private final double[] rayLength = new double[3];

        void prepare(double camX, double camY, double camZ, double bodyX, double bodyY, double bodyZ,
                double bodyWidth, double bodyHeight) {
            cx = camX;
            cy = camY;
            cz = camZ;
            ax = bodyX - camX;
            // The main axis aims at 55% of the body height, roughly the torso.
            ay = bodyY + bodyHeight * 0.55 - camY;
            az = bodyZ - camZ;
            bodyDistance = Math.sqrt(ax * ax + ay * ay + az * az);
            // The radius has a floor of 0.15; a width of 0.6 gives 0.33.
            bodyRadius = Math.max(0.15, bodyWidth * 0.55);

            for (int i = 0; i < rayY.length; i++) {
                double y = bodyY + bodyHeight * (0.2 + i * 0.35);
                double dy = y - camY;
                rayY[i] = dy;
                rayLength[i] = Math.sqrt(ax * ax + dy * dy + az * az);
            }
        }

        float factor(double px, double py, double pz, double halfSize) {
            // Camera too close to the body; do not divide by its distance.
            if (bodyDistance < 0.5) return 1.0F;
            double qx = px - cx;
            double qy = py - cy;
            double qz = pz - cz;
            // Depth is the particle offset projected onto the camera-to-body direction; at or
            // below 0 the particle is behind the camera, and at or beyond bodyDistance it is past
            // the body.
            double depth = (qx * ax + qy * ay + qz * az) / bodyDistance;
            if (depth <= 0.0 || depth >= bodyDistance) return 1.0F;

            // Fade in after the camera and fade out just before the body.
            double spanEntry = smooth(depth / 0.15);
            double spanExit = smooth((bodyDistance - depth) / 0.25);
            double verticalSpan = spanEntry * spanExit;
            // Half size is clamped to [0, 0.75] so huge particles cannot widen the clearance
            // without limit.
            halfSize = Math.min(0.75, Math.max(0.0, halfSize));
            double lateralClearance = 1.0;

            for (int i = 0; i < rayLength.length; i++) {
                double length = rayLength[i];
                double dy = rayY[i];
                // Skip rays too short to project onto.
                if (length < 0.5) continue;
                // The particle is projected onto each ray, and alpha is its fraction of the way
                // from camera to body; r is the offset from the closest point on the ray.
                double projected = (qx * ax + qy * dy + qz * az) / length;
                if (projected <= 0.0 || projected >= length) continue;

                double alpha = projected / length;
                double rx = qx - ax * alpha;
                double ry = qy - dy * alpha;
                double rz = qz - az * alpha;
                double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
                // Clearance widens linearly along the ray, from halfSize at the camera to
                // bodyRadius plus halfSize at the body, like a cone.
                double clearance = bodyRadius * alpha + halfSize;
                // Pressure is 1 inside the clearance and falls to 0 over 0.25 blocks beyond it.
                // Example: radius 0.33, alpha 0.5 and halfSize 0.1 give a clearance of 0.265; a
                // distance of 0.39 gives smooth(0.5) = 0.5 pressure, so with full span the factor
                // is 1 - 0.375 = 0.625.
                double pressure = 1.0 - smooth((distance - clearance) / 0.25);
                // The closest ray wins; the factor bottoms out at 0.25 when pressure and span are
                // both 1.
                lateralClearance = Math.min(lateralClearance, 1.0 - 0.75 * pressure * verticalSpan);
            }
            return (float) lateralClearance;
        }
    }

    private static double smooth(double value) {
        double x = value < 0.0 ? 0.0 : value > 1.0 ? 1.0 : value;
        // Smoothstep on the clamped input: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope
        // at both ends.
        return x * x * (3.0 - 2.0 * x);
    }

    private LocalParticleVisibility() {}
}
