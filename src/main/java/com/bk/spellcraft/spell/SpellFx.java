package com.bk.spellcraft.spell;

import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SurgePalette;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Effect helpers shared by spells: where a hand-cast is born, an expanding
 * ring burst, where the ground is hit, the nearest target ahead, and AOE
 * that skips the caster.
 */
public final class SpellFx {

    private SpellFx() {}

    /**
     * Where casts are born: the staff focus when there is one, otherwise a
     * point one block ahead of the eye, slightly lowered.
     */
    public static Vec3 handOrigin(LivingEntity caster, Spell.CastHand hand) {
        Vec3 focus = CastAim.focus(caster);
        if (focus != null) {
            return focus;
        }
        Vec3 look = CastAim.of(caster);
        // One block along the look, then a quarter block down.
        return CastAim.eye(caster).add(look.scale(1.0))
                .add(0.0, -0.25, 0.0);
    }

    /**
     * Four expanding particle rings around {@code at}, in the plane
     * perpendicular to {@code direction}, drawn one step apart.
     */
    public static void emersion(ServerLevel level, LivingEntity caster, Vec3 at,
                                Vec3 direction, double radius, SurgePalette palette) {
        Vec3 normal = direction.normalize();
        // u is perpendicular to both the direction and world up. When the direction is near
        // vertical the cross product nearly vanishes (length under 0.01), so the x axis is used
        // instead.
        Vec3 u = normal.cross(new Vec3(0, 1, 0));
        u = u.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = normal.cross(u).normalize();
        Vec3 flat = u;
        Spectacle.at(level, caster, at, 0f)
                .repeat(0, 4, 1, (c, i) -> {
                    // Ring radii are 0.3, 0.533, 0.767 and about 1.0 times radius for i = 0..3.
                    double r = radius * (0.3 + 0.2333 * i);
                    // About 26 particles per block of ring radius, at least 10; a ring of radius 2
                    // gets 52.
                    int points = Math.max(10, (int) (r * 26));
                    for (int k = 0; k < points; k++) {
                        double angle = (Math.PI * 2 * k) / points;
                        Vec3 p = at.add(flat.scale(Math.cos(angle) * r))
                                .add(v.scale(Math.sin(angle) * r));
                        level.sendParticles(palette.particle(), p.x, p.y, p.z,
                                1, 0, 0, 0, 0);
                    }
                })
                .play();
    }

    /** Where a cast from this caster comes down: a block along the look,
     *  then settled onto the floor. */
    public static Vec3 groundPoint(ServerLevel level, LivingEntity caster, double maxDistance) {
        Vec3 eye = CastAim.eye(caster);
        Vec3 look = CastAim.of(caster);
        BlockHitResult ray = level.clip(new ClipContext(eye, eye.add(look.scale(maxDistance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 at = ray.getLocation();
        // Probes from half a block above the hit down to 12 blocks below. With no floor in that
        // span the first hit point is kept, which may be in the air.
        BlockHitResult floor = level.clip(new ClipContext(at.add(0, 0.5, 0), at.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return floor.getType() == HitResult.Type.MISS ? at : floor.getLocation();
    }

    /**
     * The nearest living, non-allied entity within {@code range} whose
     * direction from the eye has a dot product with the look above
     * {@code minDot}, or null.
     */
    public static LivingEntity forwardTarget(ServerLevel level, LivingEntity caster,
                                             double range, double minDot) {
        Vec3 eye = CastAim.eye(caster);
        Vec3 look = CastAim.of(caster);
        LivingEntity best = null;
        // Starting at range squared drops entities in the box corners beyond range. Distance is
        // measured eye to eye, while the box is centred on the caster's feet.
        double bestDistance = range * range;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(caster.position(), caster.position()).inflate(range))) {
            if (entity == caster || !entity.isAlive() || entity.isAlliedTo(caster)) continue;
            Vec3 toward = entity.getEyePosition().subtract(eye);
            double distance = toward.lengthSqr();
            // If the look is unit length, a minDot of 0.5 admits about 60 degrees either side of
            // the look.
            if (distance < bestDistance && toward.normalize().dot(look) > minDot) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /** Apply {@code action} to every living entity but the caster within {@code radius} of {@code at}. */
    public static void affect(ServerLevel level, LivingEntity caster, Vec3 at,
                              double radius, Consumer<LivingEntity> action) {
        // The box is a cube; the distance check below trims it to a sphere, measured to each
        // target's feet. Unlike forwardTarget, allies are not skipped.
        AABB box = new AABB(at, at).inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == caster || !target.isAlive()) continue;
            if (target.position().distanceToSqr(at) > radius * radius) continue;
            action.accept(target);
        }
    }
}
