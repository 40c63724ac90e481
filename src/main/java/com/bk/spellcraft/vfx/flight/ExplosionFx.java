/*
 * Turns an explosive landing into a client visual and server damage. Every public burst variant
 * ends in burstInner. burstInner validates its arguments and sends the explosion packet, then
 * deals area damage either through Bursts.hit or, when a hit callback or shared volley is given,
 * through its own loop over Bursts.targets. ringWidthPerL and visualSpec convert an ExplosionSize
 * into a FlightSpec whose local length produces a ring of the requested diameter.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.compat.PoiseStanceIntegration;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side explosion damage and visual trigger for an explosive landing.
 */
public final class ExplosionFx {
  private ExplosionFx() {
  }

  /** Damages every target in range and triggers nearby clients' visuals. */
  public static void burst(
      ServerLevel level,
      LivingEntity caster,
      FlightSpec shape,
      Vec3 at,
      Vec3 normal,
      ExplosionSize size,
      float baseDamage
  ) {
    burst(level, caster, shape, at, normal, size, baseDamage, null);
  }

  public static void burst(
      ServerLevel level,
      LivingEntity caster,
      FlightSpec shape,
      Vec3 at,
      Vec3 normal,
      ExplosionSize size,
      float baseDamage,
      Consumer<LivingEntity> onSuccessfulHit
  ) {
    burstInner(
        level, caster, shape, at, normal, size,
        baseDamage, onSuccessfulHit, null
    );
  }

  /**
   * Like {@link #burst}, but hits go through the volley's shared hit pool:
   * targets it cannot hit yet are skipped, and new hits are recorded in it.
   */
  public static void burstShared(
      ServerLevel level, LivingEntity caster, FlightSpec shape, Vec3 at,
      Vec3 normal, ExplosionSize size, float baseDamage,
      VolleyState volley
  ) {
    burstInner(level, caster, shape, at, normal, size, baseDamage, null, volley);
  }

  private static void burstInner(
      ServerLevel level, LivingEntity caster, FlightSpec shape, Vec3 at,
      Vec3 normal, ExplosionSize size, float baseDamage,
      Consumer<LivingEntity> onSuccessfulHit, VolleyState volley
  ) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(caster, "caster");
    Objects.requireNonNull(at, "at");
    Objects.requireNonNull(normal, "direction");
    Objects.requireNonNull(size, "size");
    // shape is checked last and throws IllegalArgumentException rather than NullPointerException
    // when it is null.
    requireSupported(shape);
    // The packet is sent before the damage check, so zero or negative damage still shows the
    // explosion.
    FlightPacket.explosion(level, shape, at, normal, size);
    if (baseDamage <= 0.0F) {
      return;
    }
    // With neither a callback nor a volley, the plain Bursts.hit path handles damage; the loop
    // below serves only callers that need per-target control.
    if (onSuccessfulHit == null && volley == null) {
      Bursts.hit(level, caster, at, size.radius(), baseDamage);
      return;
    }

    DamageSource source = Bursts.damage(caster);
    // The damage is scaled once by the caster's SpellPower factor and reused for every target.
    float damage = baseDamage * SpellPower.factor(caster);
    for (LivingEntity target : Bursts.targets(level, caster, at, size.radius())) {
      long t = level.getGameTime();
      if (volley != null && !volley.canHit(target.getUUID(), t)) {
        continue;
      }
      // Clearing the target's damage cooldown means hurt() does not discard this hit for landing
      // soon after another.
      target.invulnerableTime = 0;
      if (target.hurt(source, damage)) {
        // A hit is recorded only when hurt() returns true, so a refused hit leaves the target
        // hittable.
        if (volley != null) {
          volley.recordHit(target.getUUID(), t);
        }
        // A callback replaces the poise impact handling instead of adding to it. burstShared
        // passes no callback, so shared hits still get the poise impact.
        if (onSuccessfulHit != null) {
          onSuccessfulHit.accept(target);
        } else {
          PoiseStanceIntegration.impactHit(
              target, caster, Impact.current(caster), at
          );
        }
      }
    }
  }

  /**
   * Only a null shape is rejected.
   */
  public static boolean supports(FlightSpec shape) {
    return shape != null;
  }

  private static void requireSupported(FlightSpec shape) {
    if (!supports(shape)) {
      throw new IllegalArgumentException("Missing explosion visual");
    }
  }

  /** Ring diameter per unit of local body length. */
  public static float ringWidthPerL(FlightSpec shape, boolean floor) {
    requireSupported(shape);
    // Returns 2.20 whether floor is true or false; the shape is still validated first.
    return 2.20F;
  }

  /** Adapts local body length so the shared effector builds the exact ring. */
  public static FlightSpec visualSpec(
      FlightSpec shape, ExplosionSize size, boolean floor
  ) {
    Objects.requireNonNull(size, "size");
    // ringWidthPerL validates shape before shape.afterOf() is read. Example: a 4.4-block diameter
    // gives localL 2.0, residual about 0.833 and afterScale about 1.208, and afterOf is divided by
    // that. Any diameter of 5.28 (2.2 × 2.4) or more caps afterScale at 1.25.
    float localL = size.diameter() / ringWidthPerL(shape, floor);

    float residual = localL / 2.4F;
    float afterScale = 1.0F + 0.25F * Math.min(1.0F, residual);
    float afterOf = shape.afterOf() / afterScale;
    // Copies every field of shape except two: the slot before bodyL takes localL and afterOf takes
    // the rescaled value. The last two arguments are fixed at true and 1.0F.
    return new FlightSpec(
        shape.school(),
        shape.tier(),
        localL,
        shape.bodyL(),
        shape.rw(),
        shape.ribbon(),
        shape.trail(),
        shape.burst(),
        shape.rays(),
        shape.smokeMul(),
        shape.pool(),
        shape.pillar(),
        afterOf,
        shape.afterburn(),
        shape.shatter(),
        shape.figure(),
        shape.tilt(),
        shape.roll(),
        shape.sx(),
        shape.streak(),
        true,
        1.0F
    );
  }
}
