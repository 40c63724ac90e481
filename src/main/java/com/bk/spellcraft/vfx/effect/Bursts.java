/*
 * Static helpers that build spell effects on the server side, in three groups: particle patterns,
 * spawned spike, lump and lightning entities, and styled VfxEntity, SurgeEntity and BeamEntity
 * visuals. Most ground-level effects first pass their points through groundNear, so shapes follow
 * the terrain instead of floating at the caster's height. Combat helpers choose victims through
 * targets, which applies a box query, an ally filter, a hitbox-distance check and a line-of-sight
 * check. They then apply damage scaled by SpellPower.factor, or add velocity and set hurtMarked.
 * blast and snap chain several visual helpers with an optional hit. The only state the methods
 * share is the level's random source, used for all jitter.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.vfx.VfxDensity;
import com.bk.spellcraft.vfx.entity.BeamEntity;
import com.bk.spellcraft.vfx.entity.BeamStyle;
import com.bk.spellcraft.vfx.entity.HeaveEntity;
import com.bk.spellcraft.vfx.entity.SpikeEntity;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.entity.SurgePalette;
import com.bk.spellcraft.vfx.entity.SurgeShape;
import com.bk.spellcraft.vfx.entity.VfxEntity;
import com.bk.spellcraft.vfx.entity.VfxStyle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Bursts {

    /**
     * Frame count handed to frames() for every visual that slash builds.
     */
    public static final int SLASH_FRAMES = 12;

    /**
     * Frame count handed to frames() for every visual that flash builds; flashPlain does not set
     * it.
     */
    public static final int FLASH_FRAMES = 8;

    /**
     * Emits particles at evenly spaced points on a horizontal circle, each dropped to the ground
     * under it and moving outward by kick and upward by lift.
     */
    public static void ring(ServerLevel level, Vec3 centre, double radius, ParticleOptions particle,
            double density, double kick, double lift) {
        // The point count grows with circumference times density, with a floor of 8. Radius 3 at
        // density 2 gives 2π·3·2 ≈ 37.7, truncated to 37 points. Radius 0 still yields 8 points,
        // all stacked on the centre.
        int points = Math.max(8, (int) (Math.PI * 2 * radius * density));
        for (int i = 0; i < points; i++) {
            // Fraction i/points of a full turn, so the points close the circle without duplicating
            // the start point.
            double angle = (i / (double) points) * Math.PI * 2;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            Vec3 at = new Vec3(centre.x + dx * radius, centre.y, centre.z + dz * radius);
            double y = groundNear(level, at);
            // The arguments follow the order of ServerLevel.sendParticles, where a count of 0
            // makes the three offsets a motion vector scaled by the final speed of 1.0.
            VfxDensity.send(level, particle, at.x, y + 0.1, at.z, 0,
                    dx * kick, lift, dz * kick, 1.0);
        }
    }

    /**
     * Scatters count particles across a filled disc at ground height, each rising at lift.
     */
    public static void disc(ServerLevel level, Vec3 centre, double radius, ParticleOptions particle, int count,
            double lift) {
        for (int i = 0; i < count; i++) {
            // Taking the square root of a uniform sample spreads points evenly by area. Without it
            // they would bunch at the centre. Half the points land within about 0.707 of the
            // radius, not within half of it.
            double r = Math.sqrt(level.random.nextDouble()) * radius;
            double angle = level.random.nextDouble() * Math.PI * 2;
            Vec3 at = new Vec3(centre.x + Math.cos(angle) * r, centre.y,
                    centre.z + Math.sin(angle) * r);
            double y = groundNear(level, at);
            VfxDensity.send(level, particle, at.x, y + 0.15, at.z, 0, 0, lift, 0, 1.0);
        }
    }

    /**
     * Places particles on the surface of a sphere and gives each a velocity of outward along its
     * own direction, so the cloud expands. There is no ground snapping.
     */
    public static void sphere(ServerLevel level, Vec3 centre, double radius, ParticleOptions particle, int count,
            double outward) {
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection(level);
            Vec3 at = centre.add(dir.scale(radius));
            Vec3 vel = dir.scale(outward);
            VfxDensity.send(level, particle, at.x, at.y, at.z, 0, vel.x, vel.y, vel.z, 1.0);
        }
    }

    /**
     * Produces a uniformly distributed unit vector. A uniform height y in [-1, 1] combined with a
     * circle of radius sqrt(1 − y²) covers equal areas with equal odds; for example, y = 0.6 gives
     * a ring of 0.8. The result always has length 1.
     */
    public static Vec3 randomDirection(ServerLevel level) {
        double theta = level.random.nextDouble() * Math.PI * 2;
        double y = level.random.nextDouble() * 2 - 1;
        double ring = Math.sqrt(1 - y * y);
        return new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring);
    }

    /**
     * Throws chips textured like the ground from clump points on an annulus, sending each chip
     * outward and upward.
     */
    public static void shatter(ServerLevel level, Vec3 centre, double radius, int clumps, double force) {
        for (int i = 0; i < clumps; i++) {
            // Distance lies between 0.6 and 1.0 of the radius, which keeps debris toward the rim.
            double r = radius * (0.6 + level.random.nextDouble() * 0.4);
            double angle = level.random.nextDouble() * Math.PI * 2;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            Vec3 at = new Vec3(centre.x + dx * r, centre.y, centre.z + dz * r);
            double y = groundNear(level, at);
            // Sampling half a block under the ground height reads the block whose top groundNear
            // found.
            BlockState under = level.getBlockState(
                    BlockPos.containing(at.x, y - 0.5, at.z));
            // Air has no texture to show. This also skips points where groundNear fell back to the
            // raw height above open space.
            if (under.isAir()) continue;
            var debris = new BlockParticleOption(ParticleTypes.BLOCK, under);
            // Each clump gets three chips, and each velocity component is scaled by its own random
            // factor so the chips diverge.
            for (int chip = 0; chip < 3; chip++) {
                VfxDensity.send(level, debris, at.x, y + 0.2, at.z, 0,
                        dx * force * (0.5 + level.random.nextDouble()),
                        force * (0.8 + level.random.nextDouble()),
                        dz * force * (0.5 + level.random.nextDouble()),
                        1.0);
            }
        }
    }

    /**
     * For random points on an annulus, turns each solid block in a column of up to depth blocks
     * under the surface into a flying HeaveEntity lump.
     */
    public static void heave(ServerLevel level, Vec3 centre, double rMin, double rMax,
            int count, int depth, double power, double spread) {
        for (int i = 0; i < count; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // The square root biases samples toward rMax. When rMin is 0, the points are uniform
            // over the disc's area.
            double t = Math.sqrt(level.random.nextDouble());
            double r = rMin + (rMax - rMin) * t;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            double x = centre.x + dx * r;
            double z = centre.z + dz * r;
            double surface = groundNear(level, new Vec3(x, centre.y, z));
            for (int d = 0; d < depth; d++) {
                // Row d below the surface; d = 0 is the block whose top groundNear returned.
                BlockPos at = BlockPos.containing(x, surface - 0.5 - d, z);
                BlockState state = level.getBlockState(at);
                // Air and blocks with an empty collision shape are skipped, but the loop keeps
                // scanning deeper rows in the same column.
                if (state.isAir() || state.getCollisionShape(level, at).isEmpty()) continue;
                // Deeper blocks are thrown harder.
                double depthBoost = 1.0 + d * 0.22;
                // Upward speed is power × (1 + 0.22·d) × a factor in [0.75, 1.25]. With power 0.5
                // at d = 2, the boost is 1.44 and the range is about 0.54 to 0.90.
                double up = power * depthBoost * (0.75 + level.random.nextDouble() * 0.5);
                double out = spread * (0.6 + level.random.nextDouble() * 0.8);
                Vec3 velocity = new Vec3(dx * out, up, dz * out);
                // The visual size runs from 0.34 to 0.84. The fuse runs from 40 to 69, because
                // nextInt(30) returns 0 to 29.
                float size = (float) (0.34 + level.random.nextDouble() * 0.5);
                int fuse = 40 + level.random.nextInt(30);
                // The lump starts at the height of the block it copies and carries that block's
                // registry id.
                HeaveEntity lump = new HeaveEntity(level, x, surface - d, z,
                        velocity, blockIdOf(state), size, fuse);
                level.addFreshEntity(lump);
            }
        }
    }

    /**
     * Converts a block state to its registry key text in namespace:path form, which the entity
     * constructors take as a plain string.
     */
    private static String blockIdOf(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Emits one block-textured dust puff per sampled point, using the same annulus sampling as
     * heave. The motion is mainly horizontal, since upward speed is only 0.35·force·(0.4 to 1.4).
     */
    public static void heaveDust(ServerLevel level, Vec3 centre, double rMin, double rMax,
            int puffs, double force) {
        for (int i = 0; i < puffs; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double t = Math.sqrt(level.random.nextDouble());
            double r = rMin + (rMax - rMin) * t;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            Vec3 at = new Vec3(centre.x + dx * r, centre.y, centre.z + dz * r);
            double y = groundNear(level, at);
            BlockPos under = BlockPos.containing(at.x, y - 0.5, at.z);
            BlockState state = level.getBlockState(under);
            // Points with no block under them produce no puff, so the number of visible puffs can
            // fall below the requested count.
            if (state.isAir()) continue;
            var debris = new BlockParticleOption(ParticleTypes.BLOCK, state);
            VfxDensity.send(level, debris, at.x, y + 0.25, at.z, 0,
                    dx * force * (0.7 + level.random.nextDouble()),
                    force * 0.35 * (0.4 + level.random.nextDouble()),
                    dz * force * (0.7 + level.random.nextDouble()), 1.0);
        }
    }

    /**
     * Places count spikes evenly around a ring. The angle wobbles by ±0.125 rad and the radius by
     * ±jitter, and each spike faces outward from the centre.
     */
    public static void eruptRing(ServerLevel level, Vec3 centre, double radius, int count,
            String blockId, float size, float lean, int rise, int hold, double jitter) {
        for (int i = 0; i < count; i++) {
            // With count 0 the loop does not run, so the division by count is never reached.
            double angle = (i / (double) count) * Math.PI * 2 + (level.random.nextDouble() - 0.5) * 0.25;
            double r = radius + (level.random.nextDouble() - 0.5) * 2 * jitter;
            double x = centre.x + Math.cos(angle) * r;
            double z = centre.z + Math.sin(angle) * r;
            double y = groundNear(level, new Vec3(x, centre.y, z));
            // Turns the outward direction (cos a, sin a) into a yaw whose heading (−sin yaw, cos
            // yaw) equals it. At a = 0 (+x) this gives −90°, and at a = 90° (+z) it gives 0°.
            float facing = (float) Math.toDegrees(Math.atan2(-Math.cos(angle), Math.sin(angle)));
            // Scale ranges from 0.7 to 1.3 times size. Tilt is a random full turn, and skew falls
            // between −12° and +12°.
            float scale = size * (0.7f + level.random.nextFloat() * 0.6f);
            float tilt = level.random.nextFloat() * 360f;
            float skew = (level.random.nextFloat() - 0.5f) * 24f;
            SpikeEntity shard = new SpikeEntity(level, x, y, z, scale, tilt, facing, lean, skew,
                    rise, hold, 6);
            shard.setBlockId(blockId);
            level.addFreshEntity(shard);
        }
    }

    /**
     * Scatters spikes at random angles and distances with random facings. Distance is uniform in
     * [rMin, rMax], not weighted by area, so the inner edge ends up more crowded.
     */
    public static void spikeField(ServerLevel level, Vec3 centre, double rMin, double rMax, int count,
            String blockId, float sizeMin, float sizeMax, int rise, int hold, int sink) {
        for (int i = 0; i < count; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double r = rMin + level.random.nextDouble() * (rMax - rMin);
            double x = centre.x + Math.cos(angle) * r;
            double z = centre.z + Math.sin(angle) * r;
            double y = groundNear(level, new Vec3(x, centre.y, z));
            float size = sizeMin + level.random.nextFloat() * (sizeMax - sizeMin);
            float facing = level.random.nextFloat() * 360f;
            // Lean falls between 8° and 38°, and skew between −15° and +15°.
            float lean = 8f + level.random.nextFloat() * 30f;
            float tilt = level.random.nextFloat() * 360f;
            float skew = (level.random.nextFloat() - 0.5f) * 30f;
            SpikeEntity shard = new SpikeEntity(level, x, y, z, size, tilt, facing, lean, skew,
                    rise, hold, sink);
            shard.setBlockId(blockId);
            level.addFreshEntity(shard);
        }
    }

    /**
     * Spawns one step of an expanding spiral, with one spike per arm. A caller is expected to
     * invoke it for step 0 up to totalSteps − 1, so radius, size, angle and lean advance along the
     * spiral.
     */
    public static void spikeSpiral(ServerLevel level, Vec3 centre, int arms, int step, int totalSteps,
            double rStart, double rEnd, double turns, String blockId,
            float sizeStart, float sizeEnd, int hold) {
        // f is the progress from 0 to 1. The Math.max guard stops a division by zero when
        // totalSteps is 1 or less; in that case f equals step. With totalSteps 5 and step 2, f =
        // 0.5, placing the spike halfway between rStart and rEnd.
        double f = (double) step / Math.max(1, totalSteps - 1);
        double radius = rStart + (rEnd - rStart) * f;
        float size = (float) (sizeStart + (sizeEnd - sizeStart) * f);
        for (int arm = 0; arm < arms; arm++) {
            // The spiral turns by f·turns full circles, the arms are spaced evenly, and a jitter
            // of ±0.075 rad stops the arms from looking rigid.
            double angle = f * turns * Math.PI * 2
                    + arm * (Math.PI * 2 / arms)
                    + (level.random.nextDouble() - 0.5) * 0.15;
            double x = centre.x + Math.cos(angle) * radius;
            double z = centre.z + Math.sin(angle) * radius;
            double y = groundNear(level, new Vec3(x, centre.y, z));
            float facing = (float) Math.toDegrees(Math.atan2(-Math.cos(angle), Math.sin(angle)));
            // Lean grows from 20° at the first step to 42° at the last.
            float lean = 20f + (float) f * 22f;
            float tilt = level.random.nextFloat() * 360f;
            float skew = (level.random.nextFloat() - 0.5f) * 20f;
            SpikeEntity shard = new SpikeEntity(level, x, y, z, size, tilt, facing, lean, skew,
                    2, hold, 6);
            shard.setBlockId(blockId);
            level.addFreshEntity(shard);
        }
    }

    /**
     * Lines spikes along a straight row through centre, running along (cos yaw, sin yaw). Every
     * spike faces yawDegrees.
     */
    public static void spikeRow(ServerLevel level, Vec3 centre, float yawDegrees,
            double halfWidth, int count, String blockId, float sizeMin, float sizeMax,
            int rise, int hold, int sink) {
        double yaw = Math.toRadians(yawDegrees);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        for (int i = 0; i < count; i++) {
            // Position along the row from -1 to 1; spikes are tallest in the middle.
            double f = count == 1 ? 0 : (i / (double) (count - 1)) * 2 - 1;
            double x = centre.x + rx * f * halfWidth;
            double z = centre.z + rz * f * halfWidth;
            double y = groundNear(level, new Vec3(x, centre.y, z));
            // The ends get exactly sizeMin. The middle gets sizeMin plus the full range, and only
            // that range is jittered by 0.8 to 1.2.
            float size = sizeMin + (sizeMax - sizeMin) * (float) (1 - Math.abs(f))
                    * (0.8f + level.random.nextFloat() * 0.4f);
            // Lean is signed by which side of centre the spike is on: −26° at one end and +26° at
            // the other.
            float lean = (float) f * 26f;
            float tilt = level.random.nextFloat() * 360f;
            float skew = (level.random.nextFloat() - 0.5f) * 16f;
            SpikeEntity shard = new SpikeEntity(level, x, y, z, size, tilt, yawDegrees, lean,
                    skew, rise, hold, sink);
            shard.setBlockId(blockId);
            level.addFreshEntity(shard);
        }
    }

    /**
     * Lays out spokes spaced evenly from a random starting angle, with perSpoke spikes on each
     * spoke from rNear out to rFar. Size, lean and rise all grow toward the far end.
     */
    public static void spikeFan(ServerLevel level, Vec3 centre, int spokes, int perSpoke,
            double rNear, double rFar, String blockId, float sizeNear, float sizeFar,
            boolean slender, int rise, int hold, int sink) {
        double spin = level.random.nextDouble() * Math.PI * 2;
        for (int spoke = 0; spoke < spokes; spoke++) {
            double angle = spin + (spoke / (double) spokes) * Math.PI * 2;
            for (int i = 0; i < perSpoke; i++) {
                // f runs from 0 at the nearest spike to 1 at the farthest. A single spike per
                // spoke uses f = 0 to avoid dividing by zero.
                double f = perSpoke == 1 ? 0 : i / (double) (perSpoke - 1);
                double r = rNear + (rFar - rNear) * f;
                double a = angle + (level.random.nextDouble() - 0.5) * 0.12;
                double x = centre.x + Math.cos(a) * r;
                double z = centre.z + Math.sin(a) * r;
                double y = groundNear(level, new Vec3(x, centre.y, z));
                // Size is interpolated from sizeNear to sizeFar and then jittered by 0.88 to 1.12.
                float size = (float) (sizeNear + (sizeFar - sizeNear) * f)
                        * (0.88f + level.random.nextFloat() * 0.24f);
                float facing = (float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a)));
                float lean = 16f + (float) f * 30f;
                float tilt = level.random.nextFloat() * 360f;
                float skew = (level.random.nextFloat() - 0.5f) * 10f;
                // Far spikes rise later: (int)(f·3) adds 0 at the near end, 1 at f = 0.5 and 3 at
                // f = 1.
                SpikeEntity shard = new SpikeEntity(level, x, y, z, size, tilt, facing, lean,
                        skew, rise + (int) (f * 3), hold, sink);
                shard.setBlockId(blockId);
                shard.setSlender(slender);
                level.addFreshEntity(shard);
            }
        }
    }

    /**
     * Spawns one spike exactly at the given point with no ground snapping. spinDegrees goes into
     * the tilt slot that other helpers fill randomly, and facing, lean and skew are fixed.
     */
    public static void floatingShard(ServerLevel level, Vec3 at, String blockId, float size,
            float spinDegrees, int rise, int hold, int sink) {
        SpikeEntity shard = new SpikeEntity(level, at.x, at.y, at.z, size, spinDegrees, 0f,
                24f, 20f, rise, hold, sink);
        shard.setBlockId(blockId);
        level.addFreshEntity(shard);
    }

    /**
     * Emits one sonic-boom particle per point on a ground-following circle, 1.1 blocks above the
     * surface. A count of 1 with zero offsets places each particle on its spot.
     */
    public static void sonicRing(ServerLevel level, Vec3 centre, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = (i / (double) count) * Math.PI * 2;
            double x = centre.x + Math.cos(angle) * radius;
            double z = centre.z + Math.sin(angle) * radius;
            double y = groundNear(level, new Vec3(x, centre.y, z));
            VfxDensity.send(level, ParticleTypes.SONIC_BOOM, x, y + 1.1, z, 1, 0, 0, 0, 0.0);
        }
    }

    /**
     * Shoots lines of sonic-boom particles outward from a random starting angle, spacing them
     * every 2 blocks from from up to and including to. For example, from 2 to 9 gives distances 2,
     * 4, 6 and 8. If from exceeds to, nothing appears.
     */
    public static void sonicJets(ServerLevel level, Vec3 centre, int jets, double from, double to) {
        double offset = level.random.nextDouble() * Math.PI * 2;
        for (int jet = 0; jet < jets; jet++) {
            double angle = offset + (jet / (double) jets) * Math.PI * 2;
            for (double d = from; d <= to; d += 2.0) {
                double x = centre.x + Math.cos(angle) * d;
                double z = centre.z + Math.sin(angle) * d;
                double y = groundNear(level, new Vec3(x, centre.y, z));
                VfxDensity.send(level, ParticleTypes.SONIC_BOOM, x, y + 1.1, z, 1, 0, 0, 0, 0.0);
            }
        }
    }

    /**
     * Adds an upward impulse to each entity chosen by targets. The impulse is full at the centre
     * and half at the edge.
     */
    public static void launch(ServerLevel level, LivingEntity caster, Vec3 centre, double radius,
            double strength) {
        for (LivingEntity target : targets(level, caster, centre, radius)) {
            // The distance is measured from the entity's position, but targets selects by hitbox,
            // so the ratio can exceed 1. The min clamps it, so the falloff never drops below 0.5.
            double falloff = 1.0 - Math.min(1.0, target.position().distanceTo(centre) / radius) * 0.5;
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, strength * falloff, 0.0));
            // Setting hurtMarked makes the server send the changed motion to clients.
            target.hurtMarked = true;
        }
    }

    /**
     * Spawns a visual-only lightning bolt on the ground beneath the point. EntityType.create can
     * return null, in which case the method does nothing.
     */
    public static void bolt(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(at.x, groundNear(level, at), at.z);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /** Searches up to eight blocks down from two above the point for a solid top; otherwise keeps the point's height. */
    public static double groundNear(ServerLevel level, Vec3 at) {
        // Starting two blocks above the point lets a point that sits slightly inside a block still
        // find that block's top. For example, at y 64.3 over a solid block at y 63, the probe
        // checks 65, then 64, then 63, and returns 64.0.
        BlockPos probe = BlockPos.containing(at.x, at.y + 2, at.z);
        for (int i = 0; i < 8; i++) {
            BlockPos below = probe.below();
            // Blocks with an empty collision shape are passed through as if they were air.
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                // Every colliding block counts as a full block, and its top is taken as its y plus
                // 1.
                return below.getY() + 1.0;
            }
            probe = below;
        }
        // If no solid block turns up within eight blocks, the original height is kept, which can
        // leave the effect in mid-air.
        return at.y;
    }

    /**
     * Starts a VfxEntity builder at the ground beneath centre, keeping centre's x and z.
     */
    private static VfxEntity onGround(ServerLevel level, Vec3 centre, VfxStyle style) {
        return VfxEntity.of(level, new Vec3(centre.x, groundNear(level, centre), centre.z), style);
    }

    /**
     * The ground-hugging ring visuals pass from and to as a radius pair and the band width through
     * extent. lifetime and spawn are the final builder calls.
     */
    public static VfxEntity shockRing(ServerLevel level, Vec3 centre, double from, double to,
            int color, float band, int lifetime) {
        return onGround(level, centre, VfxStyle.SHOCKWAVE).color(color)
                .radius((float) from, (float) to).extent(band).lifetime(lifetime).spawn();
    }

    public static VfxEntity roughRing(ServerLevel level, Vec3 centre, double from, double to,
            int color, float band, int lifetime) {
        return onGround(level, centre, VfxStyle.SHOCKWAVE_ROUGH).color(color)
                .radius((float) from, (float) to).extent(band).lifetime(lifetime).spawn();
    }

    /**
     * The sphere is centred on the given point with no ground snapping, and squash goes to extent.
     */
    public static VfxEntity shell(ServerLevel level, Vec3 centre, double from, double to,
            int color, float squash, int lifetime) {
        return VfxEntity.of(level, centre, VfxStyle.SPHERE).color(color)
                .radius((float) from, (float) to).extent(squash).lifetime(lifetime).spawn();
    }

    public static VfxEntity dome(ServerLevel level, Vec3 centre, double from, double to,
            int color, float squash, int lifetime) {
        return onGround(level, centre, VfxStyle.DOME).color(color)
                .radius((float) from, (float) to).extent(squash).lifetime(lifetime).spawn();
    }

    /**
     * The inner radius is fixed at 35% of the outer radius. heavy selects the alternate rune
     * style.
     */
    public static VfxEntity runes(ServerLevel level, Vec3 centre, double radius, int color, float spin,
            int lifetime, boolean heavy) {
        return onGround(level, centre, heavy ? VfxStyle.RUNE_CIRCLE_ALT : VfxStyle.RUNE_CIRCLE).color(color)
                .radius((float) radius * 0.35f, (float) radius).spin(spin).lifetime(lifetime).spawn();
    }

    public static VfxEntity orderSigil(ServerLevel level, Vec3 centre, double radius, int color, float spin,
            int lifetime) {
        return onGround(level, centre, VfxStyle.SIGIL_ORDER).color(color)
                .radius((float) radius * 0.35f, (float) radius).spin(spin).lifetime(lifetime).spawn();
    }

    /**
     * The dark core uses a fixed extent of 0 and a spin of 0.05, and is not snapped to the ground.
     */
    public static VfxEntity darkCore(ServerLevel level, Vec3 at, double from, double to, int color, int lifetime) {
        return VfxEntity.of(level, at, VfxStyle.CORE_DARK).color(color)
                .radius((float) from, (float) to).extent(0f).spin(0.05f).lifetime(lifetime).spawn();
    }

    public static VfxEntity cracks(ServerLevel level, Vec3 centre, double radius, int color, int lifetime, boolean dense) {
        return null;
    }

    /**
     * The vortex gets a single radius value instead of a from/to pair.
     */
    public static VfxEntity vortex(ServerLevel level, Vec3 centre, double radius, int color, float spin,
            int lifetime) {
        return onGround(level, centre, VfxStyle.VORTEX).color(color)
                .radius((float) radius).spin(spin).lifetime(lifetime).spawn();
    }

    /**
     * The radius sets the column's width and height goes to extent, with the column standing on
     * the ground under centre.
     */
    public static VfxEntity pillar(ServerLevel level, Vec3 centre, double radius, double height,
            int color, int lifetime) {
        return onGround(level, centre, VfxStyle.PILLAR).color(color)
                .radius((float) radius).extent((float) height).lifetime(lifetime).spawn();
    }

    public static VfxEntity rays(ServerLevel level, Vec3 centre, double radius, double height,
            int color, float spin, int lifetime) {
        return onGround(level, centre, VfxStyle.RAYS).color(color)
                .radius((float) radius).extent((float) height).spin(spin).lifetime(lifetime).spawn();
    }

    /**
     * Uses an inner radius of 40% of size, a fixed spin of 0.04, and FLASH_FRAMES frames.
     */
    public static VfxEntity flash(ServerLevel level, Vec3 at, double size, double height,
            int color, int lifetime) {
        return VfxEntity.of(level, at, VfxStyle.FLASH).color(color)
                .radius((float) size * 0.4f, (float) size).extent(0f)
                .spin(0.04f).frames(FLASH_FRAMES).lifetime(lifetime).spawn();
    }

    /**
     * Matches flash's radius pair but sets no spin or frame count.
     */
    public static VfxEntity flashPlain(ServerLevel level, Vec3 at, double size, int color, int lifetime) {
        return VfxEntity.of(level, at, VfxStyle.FLASH_PLAIN).color(color)
                .radius((float) size * 0.4f, (float) size).extent(0f)
                .lifetime(lifetime).spawn();
    }

    public static VfxEntity core(ServerLevel level, Vec3 at, double from, double to, int color, int lifetime) {
        return VfxEntity.of(level, at, VfxStyle.CORE).color(color)
                .radius((float) from, (float) to).extent(0f).lifetime(lifetime).spawn();
    }

    /**
     * The inner radius is 30% of the outer, with a slow fixed spin of 0.004.
     */
    public static VfxEntity frost(ServerLevel level, Vec3 centre, double radius, int color, int lifetime) {
        return onGround(level, centre, VfxStyle.FROST).color(color)
                .radius((float) radius * 0.3f, (float) radius).spin(0.004f).lifetime(lifetime).spawn();
    }

    /**
     * Starts at from without snapping. height goes to radius, length to extent, and yaw sets the
     * direction.
     */
    public static VfxEntity arc(ServerLevel level, Vec3 from, double length, double height,
            float yawDegrees, int color, int lifetime) {
        return VfxEntity.of(level, from, VfxStyle.ARC).color(color)
                .radius((float) height).extent((float) length).yaw(yawDegrees).lifetime(lifetime).spawn();
    }

    public static VfxEntity shaft(ServerLevel level, Vec3 centre, double radius, double height,
            int color, int lifetime) {
        return onGround(level, centre, VfxStyle.SHAFT).color(color)
                .radius((float) radius).extent((float) height).lifetime(lifetime).spawn();
    }

    /**
     * Uses an inner radius of 75% of the outer, sets yaw and roll for orientation, and uses
     * SLASH_FRAMES frames.
     */
    public static VfxEntity slash(ServerLevel level, Vec3 at, double radius, float band,
            float yawDegrees, float rollDegrees, int color, int lifetime) {
        return VfxEntity.of(level, at, VfxStyle.SLASH).color(color)
                .radius((float) radius * 0.75f, (float) radius).extent(band)
                .yaw(yawDegrees).roll(rollDegrees).frames(SLASH_FRAMES).lifetime(lifetime).spawn();
    }

    /**
     * Emits particles on a shell between 0.7 and 1.0 of the radius around centre, each moving
     * inward toward it.
     */
    public static void consume(ServerLevel level, Vec3 centre, double radius,
            ParticleOptions particle, int count, int travelTicks) {
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection(level);
            Vec3 at = centre.add(dir.scale(radius * (0.7 + level.random.nextDouble() * 0.3)));
            // Velocity that reaches the centre in about travelTicks ticks.
            Vec3 inward = centre.subtract(at).scale(1.0 / Math.max(1, travelTicks));
            // For example, a particle 3 blocks out with travelTicks 10 moves 0.3 per tick. The
            // Math.max guard treats 0 or negative ticks as 1.
            VfxDensity.send(level, particle, at.x, at.y, at.z, 0,
                    inward.x, inward.y, inward.z, 1.0);
        }
    }

    /**
     * A ring centred on the point with no ground snapping, given a radius pair, band width and
     * yaw.
     */
    public static VfxEntity halo(ServerLevel level, Vec3 centre, double from, double to,
            float yawDegrees, int color, float band, int lifetime) {
        return VfxEntity.of(level, centre, VfxStyle.HALO).color(color)
                .radius((float) from, (float) to).extent(band).yaw(yawDegrees)
                .lifetime(lifetime).spawn();
    }

    /**
     * Builds a vertical crescent surge with fixed tuning: speed 1.15 at pitch 0, radius 1.10 to
     * 2.90, span 1.35 and a lifetime of 34. The SurgeEntity is returned without being added to the
     * level here.
     */
    public static SurgeEntity wave(ServerLevel level, Vec3 from, float yaw, SurgePalette palette) {
        return SurgeEntity.of(level, from, SurgeShape.CRESCENT, palette)
                .heading(yaw, 0f, 1.15f).radius(1.10f, 2.90f).span(1.35f)
                .lifetime(34).vertical();
    }

    /**
     * Creates a surge with only shape, palette and heading set, leaving all further configuration
     * to the caller.
     */
    public static SurgeEntity surge(ServerLevel level, Vec3 from, SurgeShape shape,
            SurgePalette palette, float yaw, float pitch, float speed) {
        return SurgeEntity.of(level, from, shape, palette).heading(yaw, pitch, speed);
    }

    /**
     * Configures a beam whose pitch is offset by ArtOrigin.currentPitch(), owned by the caster and
     * anchored to the caster at from.
     */
    public static BeamEntity beam(ServerLevel level, LivingEntity caster, Vec3 from,
            BeamStyle style, SurgePalette palette, float yaw, float pitch) {
        return BeamEntity.of(level, from, style, palette)
                .heading(yaw, pitch + ArtOrigin.currentPitch()).owner(caster)
                .muzzleAt(caster, from);
    }

    /**
     * Delegates to ArtOrigin.blade to get the point effects launch from.
     */
    public static Vec3 muzzle(LivingEntity caster) {
        return ArtOrigin.blade(caster);
    }

    /**
     * Layers a flash (7), core (9), shockwave (13) and sphere shell (10), with lifetimes in
     * parentheses, and adds an end-rod particle burst. The damage reach is 1.5 times the visual
     * radius. A damage of 0 or less makes it purely visual.
     */
    public static void blast(ServerLevel level, LivingEntity caster, Vec3 at, double radius,
            int bright, int deep, float damage) {
        flash(level, at, radius * 1.2, 0, bright, 7);
        core(level, at, radius * 0.3, radius * 1.5, bright, 9);
        shockRing(level, at, radius * 0.2, radius * 1.9, deep, (float) radius * 0.5f, 13);
        shell(level, at, radius * 0.1, radius * 1.15, bright, 1.0f, 10);
        sphere(level, at, radius * 0.7, ParticleTypes.END_ROD, 26, 0.24);
        if (damage > 0) {
            hit(level, caster, at, radius * 1.5, damage);
        }
    }

    /**
     * Same layering as blast, but with lifetimes of 6 to 7 and a faster particle burst (0.30). It
     * reads as a brief pop rather than a lingering explosion.
     */
    public static void snap(ServerLevel level, LivingEntity caster, Vec3 at, double radius,
            int bright, int deep, float damage) {
        flash(level, at, radius * 1.3, 0, bright, 6);
        core(level, at, radius * 0.5, radius * 1.4, bright, 6);
        shell(level, at, radius * 0.6, radius * 1.2, bright, 1.0f, 6);
        shockRing(level, at, radius * 0.7, radius * 1.7, deep, (float) radius * 0.6f, 7);
        sphere(level, at, radius * 0.7, ParticleTypes.END_ROD, 22, 0.30);
        if (damage > 0) {
            hit(level, caster, at, radius * 1.5, damage);
        }
    }

    /**
     * A cube query narrows the candidates, then the filter keeps living entities that are not the
     * caster and not allied to it, whose hitbox lies within radius of centre and can be seen from
     * centre. Measuring to the hitbox means an entity whose feet are 4.2 blocks away but whose box
     * edge is 3.5 away still counts at radius 4.
     */
    public static List<LivingEntity> targets(ServerLevel level, LivingEntity caster, Vec3 centre, double radius) {
        AABB box = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
                centre.x + radius, centre.y + radius, centre.z + radius);
        double radiusSqr = radius * radius;
        return level.getEntitiesOfClass(LivingEntity.class, box,
                target -> target != caster && target.isAlive() && !target.isAlliedTo(caster)
                        && boxDistanceSqr(target, centre) <= radiusSqr
                        && visible(level, caster, centre, target));
    }

    /** True if a clear line runs from the point to the nearest spot on the target's box, its centre or its eyes. */
    public static boolean visible(ServerLevel level, LivingEntity caster, Vec3 from, LivingEntity target) {
        net.minecraft.world.phys.AABB box = target.getBoundingBox();
        // A point inside the target's box always counts as visible.
        if (box.contains(from)) return true;
        // The nearest point of the box to the source. y is held 0.02 inside the box's floor and
        // ceiling, so a target standing on a block is not tested at that block's exact surface.
        double x = Math.max(box.minX, Math.min(from.x, box.maxX));
        double z = Math.max(box.minZ, Math.min(from.z, box.maxZ));
        double y = Math.max(box.minY + 0.02, Math.min(from.y, box.maxY - 0.02));
        // Three end points are tried in turn: the nearest box point, the box centre, then the
        // eyes. The first clear ray wins.
        for (int i = 0; i < 3; i++) {
            Vec3 to = i == 0 ? new Vec3(x, y, z)
                    : i == 1 ? box.getCenter() : target.getEyePosition();
            // The ray is blocked only by block collision shapes, ignores fluids, and uses the
            // caster as the context entity. A MISS result means no block was hit.
            if (level.clip(new net.minecraft.world.level.ClipContext(from, to,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        caster)).getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damages targets within a vertical cylinder. The height is only checked by the query box. The
     * horizontal distance from centre to each hitbox must be within radius, and the target must be
     * visible from centre. This selection does not go through targets.
     */
    public static void hitCylinder(ServerLevel level, LivingEntity caster, Vec3 centre,
            double radius, double height, float damage) {
        AABB volume = new AABB(centre.x - radius, centre.y - height / 2,
                centre.z - radius, centre.x + radius, centre.y + height / 2, centre.z + radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, volume,
                t -> t != caster && t.isAlive() && !t.isAlliedTo(caster))) {
            AABB box = target.getBoundingBox();
            double dx = Math.max(0, Math.max(box.minX - centre.x, centre.x - box.maxX));
            double dz = Math.max(0, Math.max(box.minZ - centre.z, centre.z - box.maxZ));
            if (dx * dx + dz * dz <= radius * radius && visible(level, caster, centre, target)) {
                hurtOne(caster, target, damage);
            }
        }
    }

    /**
     * Squared distance from the point to the nearest point of the entity's box, which is 0 inside
     * the box. For p.x = 5 against a box spanning x 1 to 3, dx is 2.
     */
    static double boxDistanceSqr(Entity target, Vec3 p) {
        AABB b = target.getBoundingBox();
        double dx = Math.max(0, Math.max(b.minX - p.x, p.x - b.maxX));
        double dy = Math.max(0, Math.max(b.minY - p.y, p.y - b.maxY));
        double dz = Math.max(0, Math.max(b.minZ - p.z, p.z - b.maxZ));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Indirect magic damage with the caster as both the direct and the causing entity.
     */
    public static DamageSource damage(LivingEntity caster) {
        return caster.damageSources().indirectMagic(caster, caster);
    }

    /**
     * Pushes targets horizontally away from centre and lifts them, both scaled by a falloff.
     */
    public static void knockOut(ServerLevel level, LivingEntity caster, Vec3 centre, double radius,
            double strength, double lift) {
        for (LivingEntity target : targets(level, caster, centre, radius)) {
            Vec3 away = target.position().subtract(centre);
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            // A target almost directly above or below centre has no usable horizontal direction,
            // so it gets a random one; without this, normalize would give a zero or unstable push.
            if (flat.lengthSqr() < 1.0E-4) {
                flat = new Vec3(level.random.nextDouble() - 0.5, 0.0, level.random.nextDouble() - 0.5);
            }
            // The falloff drops from 1.0 at the centre to 0.4 at the edge and beyond. At distance
            // 2.5 within radius 5, it is 1 − 0.5·0.6 = 0.7.
            double falloff = 1.0 - Math.min(1.0, away.length() / radius) * 0.6;
            Vec3 push = flat.normalize().scale(strength * falloff);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, lift * falloff, push.z));
            target.hurtMarked = true;
        }
    }

    /**
     * Drags targets toward centre. Farther targets are pulled harder, and the vertical pull is
     * damped.
     */
    public static void pullIn(ServerLevel level, LivingEntity caster, Vec3 centre, double radius,
            double strength) {
        for (LivingEntity target : targets(level, caster, centre, radius)) {
            Vec3 toward = centre.subtract(target.position());
            // Targets within 0.5 blocks of centre are left alone, which avoids jitter when
            // normalizing a tiny vector.
            if (toward.lengthSqr() < 0.25) {
                continue;
            }
            double reach = Math.min(1.0, toward.length() / radius);
            // Strength scales from 0.4 near the centre to 1.0 at the radius. Only 35% of the
            // vertical component is applied.
            Vec3 pull = toward.normalize().scale(strength * (0.4 + reach * 0.6));
            target.setDeltaMovement(target.getDeltaMovement().add(pull.x, pull.y * 0.35, pull.z));
            target.hurtMarked = true;
        }
    }

    /**
     * Clearing invulnerableTime lets repeated hits in the same tick land. Damage is scaled by the
     * caster's SpellPower factor. Only when hurt succeeds is the impact reported, at the target's
     * own position, and the hurt result is returned.
     */
    public static boolean hurtOne(LivingEntity caster, LivingEntity target, float damage) {
        target.invulnerableTime = 0;
        if (target.hurt(damage(caster), damage * SpellPower.factor(caster))) {
            com.bk.spellcraft.compat.PoiseStanceIntegration.impactHit(
                    target, caster, Impact.current(caster), target.position());
            return true;
        }
        return false;
    }

    /**
     * Builds the damage source once and hands it to hitInner, which reuses it for every target.
     */
    public static void hit(ServerLevel level, LivingEntity caster, Vec3 centre, double radius, float damage) {
        var source = damage(caster);
        hitInner(level, caster, centre, radius, damage, source);
    }

    /** Like {@link #hit}, but restores each target's motion so the damage applies no knockback. */
    public static void hitStill(ServerLevel level, LivingEntity caster, Vec3 centre, double radius, float damage) {
        var source = damage(caster);
        for (LivingEntity target : targets(level, caster, centre, radius)) {
            target.invulnerableTime = 0;
            // The motion is saved before hurt so the knockback that hurt applies can be undone;
            // the impact is reported at centre.
            Vec3 before = target.getDeltaMovement();
            if (target.hurt(source, damage * SpellPower.factor(caster))) {
                target.setDeltaMovement(before);
                com.bk.spellcraft.compat.PoiseStanceIntegration.impactHit(
                        target, caster, Impact.current(caster), centre);
            }
        }
    }

    /**
     * Applies the same reset, scaling and impact reporting as hurtOne to every entity from
     * targets, but reports centre as the impact point instead of each target's position.
     */
    private static void hitInner(ServerLevel level, LivingEntity caster, Vec3 centre, double radius,
            float damage, net.minecraft.world.damagesource.DamageSource source) {
        for (LivingEntity target : targets(level, caster, centre, radius)) {
            target.invulnerableTime = 0;
            if (target.hurt(source, damage * SpellPower.factor(caster))) {
                com.bk.spellcraft.compat.PoiseStanceIntegration.impactHit(
                        target, caster, Impact.current(caster), centre);
            }
        }
    }

    /**
     * The private constructor means the class is only ever used through its static methods.
     */
    private Bursts() {}
}
