/*
 * Plays an explosion on the client: it tests whether the point sits on a floor, rescales the shape
 * through ExplosionFx.visualSpec and passes the result to Flight.landing.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.ExplosionSize;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Plays an explosion's shared local effect without spawning a projectile. */
@OnlyIn(Dist.CLIENT)
public final class ExplosionVisual {
  private ExplosionVisual() {
  }

  public static void play(
      FlightSpec shape,
      Vec3 at,
      Vec3 normal,
      ExplosionSize size
  ) {
    Vec3 direction = Flight.surface(at, normal);
    // The floor test runs on a point 0.05 behind at along the surface direction.
    boolean directedFloor = Flight.onFloor(
        at.subtract(direction.scale(0.05))
    );
    FlightSpec explosive = ExplosionFx.visualSpec(
        shape, size, directedFloor
    );
    Flight.landing(explosive, at, normal, false, 4);
  }
}
