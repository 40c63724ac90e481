package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.client.HealCastVisual;
import com.bk.spellcraft.vfx.flight.FlightParticle.Course;
import com.bk.spellcraft.vfx.flight.FlightParticle.Fade;
import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Flight {
  /** Global base particle scale, set from the active spec. */
  static float SIZE = 1f;

  record ImpactSpace(Vec3 origin, float scale) {
    Vec3 position(Vec3 point) {
      // Points are scaled about origin, and scale 1 returns the point as is. Example: origin
      // (0,0,0), scale 2, point (1,0,0) gives (2,0,0).
      return scale == 1f ? point : origin.add(point.subtract(origin).scale(scale));
    }
  }

  /**
   * Identity space used outside impacts. The beam swaps it in and puts it back in finally blocks,
   * so it must be restored after every swap.
   */
  private static ImpactSpace impactSpace = new ImpactSpace(Vec3.ZERO, 1f);

  /** Orthonormal frame + ring sampling around the travel axis. */
  record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
    static Frame along(Vec3 d) {
      // A zero-length direction falls back to +x so normalize never divides by zero.
      Vec3 ex = d.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : d.normalize();
      // The helper axis switches to +z when the travel axis is nearly vertical; crossing two
      // almost parallel vectors would give a near-zero ez.
      Vec3 t = Math.abs(ex.y) > .95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
      Vec3 ez = ex.cross(t).normalize();
      // ez and ex are unit and perpendicular, so this cross product is already unit length.
      Vec3 ey = ez.cross(ex);
      return new Frame(ex, ey, ez);
    }

    /** Offset in the cross-plane at angle a, radius r. */
    Vec3 side(double a, double r) {
      // Angle 0 gives ez*r and angle pi/2 gives ey*r; the result always lies in the plane
      // perpendicular to ex.
      return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
    }
  }

  static final Vec3 UP = new Vec3(0, 1, 0);

  public interface Script {
    boolean tick();
  }

  // ===================================================================================
  // HOLY / BUFF — light / leaves / golden glow
  // ===================================================================================
  /** Landing: flare, ring or ground crack, light rays, rising motes and, for huge casts, falling leaves. */
  public static void holyLanding(FlightSpec sp, Vec3 at, Vec3 dir) {
    // SIZE is global and must be set before spawning, so each effect uses its own spec's size.
    SIZE = sp.size();
    FlightSpec.Tier tr = sp.tier();
    float s = sp.burstScale(), af = sp.afterOf();
    Frame f = Frame.along(dir);
    RandomSource r = rnd();

    // Core flare + expanding impact ring -> clear impact feedback.
    spawn("holy_flare", at, Vec3.ZERO, 1.4f * s, 8);
    if (floorImpact(at, dir)) {
      // Ground hit: a radial mark on the surface, not a flat ring in free
      // space hovering over the terrain.
      groundCrack(sp, at, 2.6f * s, 44, 8, 0);
    } else { // air / wall hit -> two-layer ring shockwave
      oriented("holy_ring", at, dir, 2.6f * s, Mode.FLAT, 16, 0);
      oriented("holy_ring", at, dir, 1.7f * s, Mode.FLAT, 16, 3);
    }
    // Dense white spear rays through the impact center: sharper holy hit.
    for (int i = 0; i < Math.round(sp.rays() * tr.n); i++) {
      // e stays within plus or minus 0.45*pi, and the ex term is always negative, so rays lean
      // back against the travel direction.
      double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .5) * Math.PI * .9;
      Vec3 d = f.ex.scale(-Math.abs(Math.sin(e)) * .7 - r.nextDouble() * .2).add(f.ey.scale(Math.cos(e) * Math.sin(a))).add(f.ez.scale(Math.cos(e) * Math.cos(a)));
      oriented("holy_ray", at, d, (1f + r.nextFloat() * .6f) * s, Mode.CROSS, 8, r.nextInt(3));
    }
    // Light motes mostly erupt upward. A smaller outward component keeps the
    // burst from looking flat.
    for (int i = 0; i < Math.round(sp.burst() * tr.n); i++) {
      // u ranges over [-0.24, 0.96), so sin(u) is mostly positive and most motes rise.
      double a = r.nextDouble() * Math.PI * 2, u = (r.nextDouble() - .2) * 1.2;
      double v = (.07 + r.nextDouble() * .09) * (.6 + .4 * tr.s);
      spawn("holy_mote", at, f.ex.scale(-Math.abs(Math.cos(a) * Math.cos(u)) * v * .5).add(f.ey.scale(Math.sin(u) * v + .01)).add(f.ez.scale(Math.sin(a) * Math.cos(u) * v)), (.3f + sp.L() * .08f) * tr.s * vary(), Math.round(16 * af), Course.GEYSER, Fade.LATE, 0);
    }
    // Sparkles sit just above the rim (light, not embers).
    for (int i = 0; i < Math.round(4 * tr.n); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = (.3 + r.nextDouble() * .6) * s;
      spawn("holy_twinkle", at.add(f.side(a, rr)), new Vec3(0, .006, 0), .4f * tr.s, 16);
    }
    // Fine ground dust: a soft dome of particles drifting up, not a stretched
    // smoke curtain.
    for (int i = 0; i < Math.round(14 * tr.n); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = (.2 + r.nextDouble() * .9) * s;
      spawn("holy_dust", at.add(f.side(a, rr)).add(f.ex.scale(-r.nextDouble() * .3 * s)), f.side(a, .003).add(0, .008 + r.nextDouble() * .008, 0), (.2f + .08f * s) * vary(), 28 + r.nextInt(14), Course.NONE, Fade.LATE, r.nextInt(8));
    }
    // Stronger follow-up pulse: white-gold light, not fire.
    spawn("holy_flare", at, Vec3.ZERO, 2f * s, 8, Course.NONE, Fade.LATE, 3);
    // Leaves drifting down over the impact, reserved for huge-tier casts.
    int leaves = tr == FlightSpec.Tier.HUGE ? 6 : 0;
    for (int i = 0; i < Math.round(leaves * tr.n); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = (.2 + r.nextDouble() * .7) * s;
      spawn("holy_leaf10", at.add(0, .3 * s, 0).add(f.side(a, rr)), new Vec3((r.nextDouble() - .5) * .02, -.012 - r.nextDouble() * .01, (r.nextDouble() - .5) * .02), .13f * vary(), 30, Course.LEAF, Fade.LATE, r.nextInt(4));
    }
    // A soft glow just behind the impact point, drifting slowly up.
    spawn("holy_glow", at.add(dir.scale(-.05 * s)), new Vec3(0, .002, 0), 2f * s, Math.round(18 * af), Course.NONE, Fade.EARLY, 0);
  }

  /**
   * Holy launch: a flat light sigil and a flare at the hands, rising dust and
   * a few motes sent along the cast direction.
   */
  public static void holyLaunch(FlightSpec sp, Vec3 at, Vec3 dir) {
    SIZE = sp.size();
    float s = sp.burstScale();
    Frame f = Frame.along(dir);
    RandomSource r = rnd();
    // Casting light: faint, short, hugging the hands.
    oriented("holy_cast", at, dir, 2f * s, Mode.FLAT, 16, 0);
    spawn("holy_flare", at, Vec3.ZERO, 1f * s, 8);
    // Rising dust sparkle.
    for (int i = 0; i < 6; i++) {
      spawn("holy_dust", at.add(f.side(r.nextDouble() * Math.PI * 2, .1 + r.nextDouble() * .3)), f.ex.scale(.01).add(0, .008, 0), .2f * vary(), 20, Course.NONE, Fade.LATE, r.nextInt(3));
    }
    for (int i = 0; i < 4; i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = .02 + r.nextDouble() * .03;
      spawn("holy_mote", at, f.ex.scale(.05 + r.nextDouble() * .05).add(f.side(a, rr)), .26f + sp.L() * .05f, 14, Course.NONE, Fade.LATE, 0);
    }
  }

  /**
   * Holy flourish at {@code at}, chosen by {@code mode}:
   * <ul>
   * <li>4 — heal: a light pulse on the ground plus a ring of rising motes.</li>
   * <li>2 — three widening rings of light with rays on the ground, motes
   * and dust rising.</li>
   * <li>3 — barrier: a light sigil facing forward, a cone of motes and a few
   * leaves bursting from the front.</li>
   * <li>anything else — ground sigil and ring, light rays, a geyser of motes,
   * falling leaves and a glow.</li>
   * </ul>
   */
  public static void holyBurst(FlightSpec sp, Vec3 at, Vec3 dir, int mode) {
    SIZE = sp.size();
    float s = sp.L();
    Frame fr = Frame.along(dir);
    RandomSource r = rnd();
    Vec3 g = onGround(at, 0.03);
    if (mode == 4) {
      // Shared heal pulse plus a ring of rising motes.
      HealCastVisual.pulse(g);
      for (int i = 0; i < 32; i++) {
        // 32 evenly spaced angles; every third entry is dust instead of a mote.
        double a = i * Math.PI * 2 / 32, rr = .4 + r.nextDouble() * 1.35;
        Vec3 p = g.add(Math.cos(a) * rr, .12 + r.nextDouble() * .8, Math.sin(a) * rr);
        spawn(i % 3 == 0 ? "holy_dust" : "holy_mote", p, new Vec3(Math.cos(a) * .008, .035 + r.nextDouble() * .025, Math.sin(a) * .008), i % 3 == 0 ? .09f : .14f, 24 + r.nextInt(9), Course.NONE, Fade.LATE, 0);
      }
      return;
    }
    spawn("holy_flare", at.add(0, .4, 0), Vec3.ZERO, 1.6f * s, 8);
    if (mode == 2) {
      for (int k = 0; k < 3; k++) { // widening rings with rays around each
        oriented("holy_ring", g, UP, (2f + k * 1.6f) * s, Mode.FLAT, 18, k * 3);
        for (int i = 0; i < 6; i++) {
          // Six rays 60 degrees apart, rotated by k radians on each ring so the rings' rays do not
          // line up.
          double a = i * Math.PI / 3 + k;
          oriented("holy_ray", g.add(Math.cos(a) * (1 + k * .8) * s, .5, Math.sin(a) * (1 + k * .8) * s), UP, 1.4f * s, Mode.CROSS, 8, k * 3);
        }
      }
      for (int i = 0; i < Math.round(30 * s); i++) { // motes and dust rising from the ground
        double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 3.6 * s;
        spawn(i % 2 == 0 ? "holy_mote" : "holy_dust", g.add(Math.cos(a) * rr, .1, Math.sin(a) * rr), new Vec3(0, .03 + r.nextDouble() * .03, 0), .3f * vary(), 16, Course.GEYSER, Fade.LATE, r.nextInt(8));
      }
      return;
    }
    if (mode == 3) { // a shield of light bursting from the front
      oriented("holy_cast", at.add(fr.ex.scale(.3)), dir, 2.4f * s, Mode.FLAT, 16, 0);
      for (int i = 0; i < Math.round(40 * s); i++) {
        // pow with exponent .7 pushes e toward its .6 maximum, so motes lean toward the edge of
        // the cone.
        double a = r.nextDouble() * Math.PI * 2, e = Math.pow(r.nextDouble(), .7) * .6, v = (.18 + r.nextDouble() * .14) * s;
        // Cone around the forward axis with a half-angle of at most atan(.6), about 31 degrees.
        Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
        spawn(i % 3 == 0 ? "holy_twinkle" : "holy_mote", at.add(fr.ex.scale(.2)), d.scale(v), .3f * s * vary(), 14, Course.FIREBALL, Fade.LATE, r.nextInt(3));
      }
      for (int i = 0; i < Math.round(3 * s); i++) { // a few leaves thrown forward
        double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * .5, v = .12 + r.nextDouble() * .1;
        Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
        spawn("holy_leaf10", at.add(fr.ex.scale(.3)), d.scale(v), .13f * vary(), 26, Course.LEAF, Fade.LATE, 0);
      }
      return;
    }
    // Default: ground sigil and ring, rays, a geyser of motes, falling leaves and a glow.
    oriented("holy_cast", g, UP, 3.4f * s, Mode.FLAT, 18, 0);
    oriented("holy_ring", g, UP, 5f * s, Mode.FLAT, 20, 3);
    for (int i = 0; i < 8; i++) {
      double a = i * Math.PI / 4;
      // i / 3 gives 0,0,0,1,1,1,2,2 across the eight rays.
      oriented("holy_ray", g.add(Math.cos(a) * 1.2 * s, .9, Math.sin(a) * 1.2 * s), UP, 2.4f * s, Mode.CROSS, 9, i / 3);
    }
    for (int i = 0; i < Math.round(36 * s); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .6, v = .12 + r.nextDouble() * .1;
      spawn(i % 4 == 0 ? "holy_twinkle" : "holy_mote", g.add(Math.cos(a) * rr, .1, Math.sin(a) * rr), new Vec3(Math.cos(a) * v * .35, v * 1.4, Math.sin(a) * v * .35), .32f * s * vary(), 18, Course.GEYSER, Fade.LATE, r.nextInt(3));
    }
    for (int i = 0; i < Math.round(8 * s); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = .5 + r.nextDouble() * 1.6;
      spawn("holy_leaf10", g.add(Math.cos(a) * rr, 1.8 + r.nextDouble(), Math.sin(a) * rr), new Vec3((r.nextDouble() - .5) * .02, -.01, (r.nextDouble() - .5) * .02), .13f * vary(), 34, Course.LEAF, Fade.LATE, 4 + r.nextInt(8));
    }
    spawn("holy_glow", g.add(0, 1, 0), new Vec3(0, .004, 0), 3f * s, 20, Course.NONE, Fade.EARLY, 0);
  }

  // ===================================================================================
  // BEAM — source→endpoint
  // ===================================================================================
  public static final class Beam implements Script {
    public final FlightSpec sp;
    public final float width;
    public Vec3 from, to;
    public int t, ended = -1;
    private record Ring(FlightParticle particle, int birth, double offset, double speed, boolean endpoint) {}
    private final List<Ring> rings = new ArrayList<>();
    /** Ground crack at the impact point; replaced when it dies or the target point moves. */
    private FlightParticle endpointCrack;
    private Vec3 endpointCrackAt;
    private void trackRing(FlightParticle particle, double offset, double speed, boolean endpoint) {
      // Null particles are ignored, so rings holds only live spawns.
      if (particle != null) rings.add(new Ring(particle, t, offset, speed, endpoint));
    }
    /** Keeps every ring on the moving beam; drops dead rings and rings past the grown length. */
    private void alignRings() {
      Vec3 axis = to.subtract(from); double length = axis.length(); Vec3 dir = axis.normalize();
      Iterator<Ring> it = rings.iterator();
      while (it.hasNext()) {
        Ring ring = it.next();
        // Endpoint rings stay at the far end. The others move from their offset at speed per tick,
        // so a front ring at speed .9 is 3.6 along after 4 ticks.
        double distance = ring.endpoint ? length : ring.offset + (t - ring.birth) * ring.speed;
        // A ring is dropped when its particle died, when the beam is under 0.05 long, or when it
        // has travelled past the grown length.
        if (!ring.particle.isAlive() || length < .05 || distance > length * grow(0f)) {
          ring.particle.remove(); it.remove(); continue;
        }
        // Each ring covers the span it moved this tick, clamped so it never starts before its own
        // offset.
        ring.particle.alignOnBeam(from, dir, Math.max(ring.offset, distance - ring.speed), distance);
      }
    }
    public Beam(FlightSpec sp, Vec3 from, Vec3 to, float width) {
      this.sp = sp;
      this.from = from;
      this.to = to;
      this.width = width;
    }
    /** Moves the beam ends and re-aligns its rings. */
    public void aim(Vec3 from, Vec3 to) {
      this.from = from;
      this.to = to;
      alignRings();
    }
    public void end() {
      // Only the first call records the end tick; later calls leave it unchanged.
      if (ended < 0) ended = t;
    }
    public float grow(float pt) {
      // Reaches full length on the fourth tick: t=0 gives 0.25, t=3 gives 1.
      return Math.min(1f, (t + pt + 1f) / 4f);
    }
    public float alpha(float pt) {
      // Fades out over 6 ticks after end(); 3 ticks after end gives 0.5.
      return ended < 0 ? 1f : Math.max(0f, 1f - (t - ended + pt) / 6f);
    }

    @Override
    public boolean tick() {
      SIZE = sp.size();
      float queuedScale = sp.impactScale();
      RandomSource r = rnd();
      Vec3 ab = to.subtract(from);
      double fullLen = ab.length();
      Vec3 dir = fullLen < 1e-6 ? new Vec3(1, 0, 0) : ab.normalize();
      Frame fr = Frame.along(dir);
      if (t == 0) {
        // launchFlash is scaled about the source point, and the previous space is restored even if
        // it throws.
        ImpactSpace old = impactSpace; impactSpace = new ImpactSpace(from, queuedScale);
        try { launchFlash(sp, from, dir); } finally { impactSpace = old; }
        // impact hint at the far end of the beam
        spawn(art(g(sp, "flare"), sp.tier()), to, Vec3.ZERO, 1.6f * queuedScale, 8);
      }
      // This 6-tick wait matches alpha reaching 0. Returning false ends the script.
      if (ended >= 0 && t - ended >= 6) {
        for (Ring ring : rings) ring.particle.remove();
        rings.clear();
        Vec3 backSurface = surface(to, dir);
        // On a floor hit the parked crack is removed before the landing effect takes over.
        if (floorImpact(to, backSurface) && endpointCrack != null) endpointCrack.remove();
        fireLanding(sp.withFx(true), to, backSurface);
        return false;
      }
      float g = grow(0f);
      double L = fullLen * g;
      // Once ended, nothing new is emitted; only the existing rings keep being aligned until the
      // fade finishes.
      if (ended < 0) { // ----------------- sustain phase -----------------
        // Thin pulsing ring at the source, renewed every tick with a 3-tick life.
        trackRing(oriented(g(sp, "ring"), from.add(dir.scale(.05)), dir, (float) (width * 2.6 * (1 + .18 * Math.sin(t * .7))), Mode.FLAT, 3, 0), .05, 0, false);
        // Every fifth tick a front ring travels along the beam.
        if (t % 5 == 0) {
          FlightParticle front = oriented(g(sp, "ring"), from, dir, 1.4f * queuedScale, Mode.FLAT, 8, 0);
          trackRing(front, 0, .9, false);
        }
        // Two side sparks per tick along the grown beam.
        for (int k = 0; k < 2; k++) {
          // Sparks are placed only along the grown part of the beam, not the full length.
          double a = r.nextDouble() * Math.PI * 2; Vec3 at = from.add(dir.scale(r.nextDouble() * L));
          spawn(g(sp, "trail"), at.add(fr.side(a, width * .6)), fr.side(a, .012 * queuedScale), .5f * queuedScale, 18 + r.nextInt(10));
        }
        // The impact effects start as soon as the beam has fully grown.
        if (g >= 1f) {
          // Impact effects are scaled about the endpoint. The space is swapped back in finally
          // because it is static state.
          ImpactSpace oldImpact = impactSpace; impactSpace = new ImpactSpace(to, queuedScale);
          try {
            FlightSpec live = sp.withFx(true);
            // Fire spew at the impact point.
            for (int k = 0; k < 3; k++) {
              double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .2) * 1.3, v = .14 + r.nextDouble() * .12;
              Vec3 dv = dir.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * .7).add(fr.ey.scale(Math.sin(e) * v)).add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v));
              spawn(fire(live, "flight_fire_spew"), to.add(fr.side(r.nextDouble() * Math.PI * 2, r.nextDouble() * .2)), dv, .65f * vary(), 16, Course.FIREBALL, Fade.LATE, 0);
            }
            // A persistent ground crack on floor hits, otherwise a ring at the endpoint.
            if (t % 5 == 0) {
              Vec3 s = surface(to, dir);
              if (floorImpact(to, s)) {
                // The crack is replaced when it is missing, dead, or the target has moved more
                // than 0.5 blocks (squared distance over 0.25).
                if (endpointCrack == null || !endpointCrack.isAlive() || endpointCrackAt.distanceToSqr(to) > 0.25) {
                  if (endpointCrack != null) endpointCrack.remove();
                  // The crack size never drops below 2.6 * .6 = 1.56.
                  endpointCrack = groundCrack(live, to, 2.6f * Math.max(.6f, sp.burstScale()), 44, 8, 0);
                  endpointCrackAt = to;
                }
              } else {
                FlightParticle ring = oriented(fire(live, "fire_ring24"), to, dir, 2.4f + r.nextFloat() * .8f, Mode.FLAT, 14, 0);
                // Tracked as an endpoint ring so it follows 'to' when the beam is re-aimed.
                trackRing(ring, 0, 0, true);
              }
            }
            // The periods 4, 3, 4 and 10 use different remainders, so smoke, rays, chips and
            // afterglow mostly fall on different ticks.
            if (t % 4 == 1) { double a = r.nextDouble() * Math.PI * 2, rr = .3 + r.nextDouble() * .9; spawn(fire(live, "fire_smoke"), to.add(dir.scale(-.3 - r.nextDouble() * .4)).add(fr.side(a, rr)), dir.scale(-.01).add(0, .012, 0), 1.05f * vary(), 17, Course.SMOKE, Fade.LATE, 0); }
            if (t % 3 == 0) { double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .5) * Math.PI * .9; Vec3 d = dir.scale(-Math.abs(Math.sin(e)) * .7 - .2).add(fr.ey.scale(Math.cos(e) * Math.sin(a))).add(fr.ez.scale(Math.cos(e) * Math.cos(a))); oriented(g(sp, "ray"), to, d, 1.2f + r.nextFloat() * .6f, Mode.CROSS, 8, 0); }
            if (t % 4 == 0) { double a = r.nextDouble() * Math.PI * 2, v = .06 + r.nextDouble() * .06; spawn(g(sp, "chip"), to, dir.scale(-Math.abs(Math.cos(a)) * v * .5).add(0, .05 + r.nextDouble() * .05, 0).add(fr.ez.scale(Math.sin(a) * v)), .3f, 12, Course.CHIP, Fade.NONE, 0); }
            if (t % 10 == 2) spawn(g(sp, "afterglow"), to.add(dir.scale(-.1)), Vec3.ZERO, 3.2f, 16, Course.NONE, Fade.EARLY, 0);
          } finally { impactSpace = oldImpact; }
        }
      }
      // Align and trim the rings after this tick's emissions.
      alignRings();
      // Incremented last so the first tick runs with t == 0 for the launch flash.
      t++;
      return true;
    }
  }
}
