package com.bk.spellcraft.vfx.flight;
import com.bk.spellcraft.client.ReviewedEffectAudio;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The flight-effect engine. Every effect takes a {@link FlightSpec}, and {@code .size()} scales the
 * whole effect.
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {

    /** Particle sprite sets, keyed by family name. */
    static final java.util.Map<String, SpriteSet> SPRITES = new java.util.HashMap<>();

    /** A tick-driven effect; expires on returning {@code false}. */
    public interface Script { boolean tick(); }

    /** Effect-wide particle size scale, set from the spec before each tick. */
    static float SIZE = 1f;

    static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

    /** A ground-hugging wave that widens as it starts and travels along a horizontal direction,
     *  following the floor beneath it. */
    public static final class Tide implements Script {
        final FlightSpec sp;
        final Vec3 dir;
        final Vec3 side;
        final int len;
        final float width;
        final float speed;
        double x;
        double y;
        double z;
        int t;

        public Tide(FlightSpec sp, Vec3 at, Vec3 dir, int len, float width, float speed) {
            this.sp = sp;
            // Flattening to the horizontal plane keeps the wave on the ground whatever pitch the
            // caller passes. A vertical or zero direction normalizes to zero in Vec3, so the wave
            // then never travels.
            this.dir = new Vec3(dir.x, 0.0, dir.z).normalize();
            // The direction turned a quarter turn in the horizontal plane. It is the unit axis
            // along which the wave's width is laid out.
            side = new Vec3(-this.dir.z, 0.0, this.dir.x);
            x = at.x;
            y = at.y;
            z = at.z;
            this.len = len;
            this.width = width;
            this.speed = speed;
        }

        /** The sprite family for a role; fire specs use the fixed fire families. */
        String fam(String role) {
            // Only the spew role goes through the tier-dependent art lookup. Other roles use the
            // plain school family.
            if (!sp.isFire()) {
                return role.equals("spew") ? Flight.art(Flight.g(sp, role), sp.tier()) : Flight.g(sp, role);
            }
            String s;
            switch (role) {
                case "spew":
                    s = "flight_fire_spew";
                    break;
                case "trail":
                    s = "fire_flame";
                    break;
                case "ring":
                    s = "fire_ring24";
                    break;
                case "cloud":
                    s = "fire_smoke";
                    break;
                case "afterglow":
                    s = "fire_lava";
                    break;
                // Any role not listed, such as "twinkle", maps to embers for fire specs.
                default:
                    s = "fire_ember";
                    break;
            }
            return s;
        }

        @Override
        public boolean tick() {
            // SIZE is shared by every effect, so it must be set before any spawn in this tick, and
            // before the expiry check.
            Flight.SIZE = sp.size();
            // Ticks 0 to len-1 spawn particles, and the next call expires the script. A len of
            // zero or less expires on the first call.
            if (t >= len) {
                return false;
            }
            RandomSource r = Flight.rnd();
            // The first tick draws at the start point, and movement begins on the second.
            if (t > 0) {
                x += dir.x * speed;
                z += dir.z * speed;
                // Probing from half a block above the current height lets the wave climb small
                // steps. A null floor keeps the previous height.
                Double f = Flight.floorUnder(new Vec3(x, y + 0.5, z));
                if (f != null) {
                    y = f;
                }
            }
            Vec3 foot = new Vec3(x, y, z);
            // width ramps up over the first ticks
            float w = width * Math.min(1.0F, 0.35F + t / 10.0F);
            // For example, full width 1 gives 12 particles per tick, and the opening 0.35 gives
            // round(8.1) = 8.
            int n = Math.round(6.0F + 6.0F * w);
            for (int m = 0; m < n; m++) {
                // Lateral offset lies in [-w, w), so particles span the current width across the
                // path.
                double s = (r.nextDouble() - 0.5) * 2.0 * w;
                Vec3 p = foot.add(side.scale(s)).add(0.0, 0.1 + r.nextDouble() * 0.3, 0.0);
                Vec3 vel = dir.scale(speed * 0.9 + r.nextDouble() * 0.05).add(side.scale(s * 0.02))
                        .add(0.0, 0.08 + r.nextDouble() * 0.08, 0.0);
                // Every third particle (m = 0, 3, 6, ...) is the larger spew sprite, and the rest
                // are trail.
                boolean big = m % 3 == 0;
                Flight.spawn(big ? fam("spew") : fam("trail"), p, vel, (big ? 0.5F : 0.36F) * Flight.vary(),
                        14 + r.nextInt(6), FlightParticle.Course.FIREBALL, FlightParticle.Fade.LATE, 0);
            }
            // The tick-modulo checks stagger the extras: rings every third tick, afterglow on even
            // ticks, cloud on odd ticks.
            if (t % 3 == 0) {
                Flight.oriented(fam("ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, w * 1.6F, FlightParticle.Mode.FLAT,
                        14, 0);
            }
            if (t % 2 == 0) {
                Flight.spawn(fam("afterglow"),
                        foot.add(side.scale((r.nextDouble() - 0.5) * w * 1.4)).add(0.0, 0.03, 0.0), Vec3.ZERO,
                        0.8F + r.nextFloat() * 0.6F, 40, FlightParticle.Course.NONE, FlightParticle.Fade.LATE,
                        FlightParticle.Mode.FLAT, Flight.UP, 40, 0);
            }
            for (int m = 0; m < 2; m++) {
                Flight.spawn(fam("twinkle"),
                        foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.4 + r.nextDouble() * 0.8, 0.0),
                        new Vec3(0.0, 0.01, 0.0), 0.3F * Flight.vary(), 12);
            }
            if (t % 2 == 1) {
                Flight.spawn(fam("cloud"), foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.6, 0.0),
                        dir.scale(speed * 0.5).add(0.0, 0.02, 0.0), 0.7F * Flight.vary(), 14,
                        FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
            }
            // These school-specific extras use fixed families and ignore fam().
            if (sp.school().art == School.Art.DARK && t % 3 == 0) {
                Flight.spawn("dark_soul", foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.5, 0.0),
                        dir.scale(speed * 0.6).add(0.0, 0.015, 0.0), 0.4F * Flight.vary(), 28,
                        FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
            if (sp.school().art == School.Art.ROT && t % 3 == 0) {
                Flight.spawn("rot_butterfly", foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.5, 0.0),
                        dir.scale(speed * 0.5).add(0.0, 0.01, 0.0), 0.32F * Flight.vary(), 34,
                        FlightParticle.Course.FLUTTER, FlightParticle.Fade.LATE, 0);
            }
            // Incrementing last means every modulo check sees t = 0 on the first tick.
            t++;
            return true;
        }
    }

    /** A travelling column of motes circling a moving foot point; in storm mode the spread grows
     *  over the first half of its life and motes ride in bands. */
    public static final class Vortex implements Script {
        final FlightSpec sp;
        final int len;
        final int density;
        final float height;
        final float radius;
        final float speed;
        final float turn;
        public final boolean storm;
        final Vec3 dir;
        double x;
        double z;
        double floor;
        int t;

        public Vortex(FlightSpec sp, Vec3 at, Vec3 dir, int len, float height, float radius, float speed, int density,
                float turn) {
            // Non-storm column.
            this(sp, at, dir, len, height, radius, speed, density, turn, false);
        }

        public Vortex(FlightSpec sp, Vec3 at, Vec3 dir, int len, float height, float radius, float speed, int density,
                float turn, boolean storm) {
            this.storm = storm;
            this.sp = sp;
            this.dir = new Vec3(dir.x, 0.0, dir.z).normalize();
            x = at.x;
            z = at.z;
            floor = at.y;
            this.len = len;
            this.height = height;
            this.radius = radius;
            this.speed = speed;
            this.density = density;
            this.turn = turn;
            // looping sound follows the column's middle while it lives
            ReviewedEffectAudio.loop(sp.school(), () -> t < len && FlightFx.contains(this),
                    () -> new Vec3(x, floor + height * 0.5, z));
        }

        @Override
        public boolean tick() {
            Flight.SIZE = sp.size();
            RandomSource r = Flight.rnd();
            if (t >= len) {
                return false;
            }
            if (t > 0) {
                x += dir.x * speed;
                z += dir.z * speed;
                Double f = Flight.floorUnder(new Vec3(x, floor + 0.5, z));
                if (f != null) {
                    floor = f;
                }
            }
            Vec3 foot = new Vec3(x, floor, z);
            // Taken before the branch so storm ticks use the growing radius. Outside storm mode
            // this equals radius.
            float R = spread();
            // Storm mode returns here, so the non-fire and fire paths below run only when storm is
            // false.
            if (storm) {
                stormTick(foot, R, r);
                t++;
                return true;
            }
            if (!sp.isFire()) {
                // The opening ring and flare appear on the first tick only.
                if (t == 0) {
                    Flight.oriented(Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, radius * 3.2F,
                            FlightParticle.Mode.FLAT, 14, 0);
                    Flight.spawn(Flight.g(sp, "flare"), foot.add(0.0, 1.5, 0.0), Vec3.ZERO, 1.6F, 6);
                }
                for (int m = 0; m < density; m++) {
                    // Motes start evenly spaced around the circle, with the pattern rotated by
                    // turn each tick. For example, density 4 puts them 90 degrees apart.
                    float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / density);
                    FlightParticle p = Flight.spawn(m % 2 == 0 ? Flight.g(sp, "spew") : Flight.g(sp, "trail"),
                            foot.add(0.0, 0.1, 0.0), Vec3.ZERO, (m % 2 == 0 ? 0.4F : 0.34F) * Flight.vary(), 24,
                            FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                    // spawn may return null, and only a created particle is attached to the
                    // column.
                    if (p != null) {
                        p.column(a0, this);
                    }
                }
                if (t % 3 == 0) {
                    Flight.spawn(Flight.g(sp, "cloud"), foot.add(0.0, height + 0.3, 0.0),
                            new Vec3(dir.x * speed, 0.03, dir.z * speed), 0.8F * Flight.vary(), 14,
                            FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
                }
                if (t % 4 == 1) {
                    Flight.spawn(Flight.g(sp, "twinkle"),
                            foot.add((r.nextDouble() - 0.5) * radius * 2.0, 0.3 + r.nextDouble() * height,
                            (r.nextDouble() - 0.5) * radius * 2.0), new Vec3(0.0, 0.01, 0.0), 0.4F * Flight.vary(), 12);
                }
                if (t % 6 == 0) {
                    Flight.oriented(Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, R * 2.6F,
                            FlightParticle.Mode.FLAT, 14, 0);
                }
                if (storm && t % 2 == 0) {
                    double a = r.nextDouble() * 3.141592653589793 * 2.0;
                    Flight.spawn(Flight.g(sp, "cloud"),
                            foot.add(Math.cos(a) * R, 0.3 + r.nextDouble() * 0.6, Math.sin(a) * R),
                            new Vec3(Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03), 0.9F * Flight.vary(), 16,
                            FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
                }
                t++;
                return true;
            }
            // The fire path mirrors the one above with fixed fire families, and adds embers,
            // ground cracks and pillars.
            if (t == 0) {
                Flight.oriented(Flight.fire(sp, "fire_ring24"), foot.add(0.0, 0.05, 0.0), Flight.UP, radius * 3.2F,
                        FlightParticle.Mode.FLAT, 14, 0);
                Flight.spawn(Flight.fire(sp, "fire_flare"), foot.add(0.0, 1.5, 0.0), Vec3.ZERO, 1.6F, 6);
            }
            for (int m = 0; m < density; m++) {
                float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / density);
                boolean flame = m % 2 == 0;
                FlightParticle p = Flight.spawn(flame ? "fire_flame" : "flight_fire_spew", foot.add(0.0, 0.1, 0.0),
                        Vec3.ZERO, (flame ? 0.38F : 0.46F) * Flight.vary(), 24, FlightParticle.Course.COLUMN,
                        FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    p.column(a0, this);
                }
            }
            if (t % 2 == 0) {
                Flight.embers(foot.add(0.0, 0.5 + r.nextDouble() * height, 0.0), 2, radius);
            }
            if (t % 3 == 0) {
                Flight.spawn(Flight.fire(sp, "fire_smoke"), foot.add(0.0, height + 0.3, 0.0),
                        new Vec3(dir.x * speed, 0.035, dir.z * speed), 0.7F * Flight.vary(), 14,
                        FlightParticle.Course.SMOKE, FlightParticle.Fade.LATE, 0);
            }
            if (t % 6 == 0) {
                Flight.oriented(Flight.fire(sp, "fire_ring24"), foot.add(0.0, 0.05, 0.0), Flight.UP, R * 2.6F,
                        FlightParticle.Mode.FLAT, 14, 0);
            }
            // This fires on ticks 4, 12, 20, ..., so cracks never land on the first tick.
            if (t % 8 == 4) {
                Flight.spawn(Flight.fire(sp, "fire_crack"), foot.add(0.0, 0.02, 0.0), Vec3.ZERO, radius * 2.2F, 20,
                        FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, FlightParticle.Mode.FLAT, Flight.UP, 8,
                        0);
            }
            if (!storm && t % 10 == 5) {
                double a = r.nextDouble() * 3.141592653589793 * 2.0;
                // Pillars rise on a random ring between 0.6 and 1.2 times the radius.
                double rr = radius * (0.6 + r.nextDouble() * 0.6);
                Flight.pillar(foot.add(Math.cos(a) * rr, 0.0, Math.sin(a) * rr), 1.3F + r.nextFloat() * 0.8F);
            }
            t++;
            return true;
        }

        /** One storm tick: an outer band of flakes or flames and an inner band of smoke. */
        void stormTick(Vec3 foot, float R, RandomSource r) {
            boolean fire = sp.isFire();
            boolean frost = sp.school().art == School.Art.FROST;
            String flake = fire ? "fire_flame" : frost ? "frost_flake" : Flight.g(sp, "twinkle");
            String own = sp.school().art.prefix + "_fire_smoke";
            // Fire uses fire smoke, and frost always uses the cloud family. Other schools use
            // their own "<prefix>_fire_smoke" sprite when it is registered, and cloud otherwise.
            String smoke = fire ? "fire_smoke" : !frost && Flight.SPRITES.containsKey(own) ? own : Flight.g(sp, "cloud");
            if (t == 0) {
                Flight.oriented(fire ? "fire_ring24" : Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP,
                        radius * 3.2F, FlightParticle.Mode.FLAT, 14, 0);
                Flight.spawn(fire ? "fire_flare" : Flight.g(sp, "flare"), foot.add(0.0, 0.8, 0.0), Vec3.ZERO, 1.6F, 6);
            }
            // Frost swaps the weights of the bands. For example, density 9 gives frost 4 outer and
            // 9 inner, and other schools 9 outer and 3 inner. The max keeps at least 2 in the
            // thinned band.
            int outer = frost ? Math.max(2, density / 2) : density;
            for (int m = 0; m < outer; m++) {
                float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / outer);
                // Fire's outer band is one flame in four (m = 0, 4, ...), with spew for the rest.
                String fam = fire ? m % 4 == 0 ? "fire_flame" : "flight_fire_spew" : flake;
                FlightParticle p = Flight.spawn(fam, foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                        (fire ? m % 4 == 0 ? 0.3F : 0.44F : 0.3F) * Flight.vary(), 26 + r.nextInt(8),
                        FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    // The outer band draws its first factor from 0.72 to 1.0. The inner band draws
                    // from 0.42 to 0.62, or 0.3 to 0.75 for frost.
                    p.band(a0, this, 0.72F + r.nextFloat() * 0.28F, r.nextFloat() * height * 0.4F,
                            0.22F + r.nextFloat() * 0.06F, 0.018F + r.nextFloat() * 0.012F);
                }
            }
            int inner = frost ? density : Math.max(2, density / 3);
            for (int m = 0; m < inner; m++) {
                // The inner band turns at 0.6 of the outer rate and starts 1.3 radians ahead, so
                // the two bands drift apart rather than lining up.
                float a0 = (float) (t * turn * 0.6 + m * 3.141592653589793 * 2.0 / inner + 1.3);
                FlightParticle p = Flight.spawn(smoke, foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                        (smoke.equals(own) ? 0.85F : 0.6F) * Flight.vary(), 28 + r.nextInt(8),
                        FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    p.band(a0, this, frost ? 0.3F + r.nextFloat() * 0.45F : 0.42F + r.nextFloat() * 0.2F,
                            r.nextFloat() * height * 0.3F, 0.13F + r.nextFloat() * 0.05F,
                            0.016F + r.nextFloat() * 0.01F);
                }
                // Frost adds a flake on every other inner slot, offset 0.9 radians from the smoke.
                if (frost && m % 2 == 0) {
                    FlightParticle q = Flight.spawn("frost_flake", foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                            0.26F * Flight.vary(), 24 + r.nextInt(6), FlightParticle.Course.COLUMN,
                            FlightParticle.Fade.LATE, 0);
                    if (q != null) {
                        q.band(a0 + 0.9F, this, 0.35F + r.nextFloat() * 0.3F, r.nextFloat() * height * 0.45F, 0.17F,
                                0.02F);
                    }
                }
                if (fire && m % 2 == 0) {
                    FlightParticle q = Flight.spawn(Flight.fire(sp, "fire_flame"), foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                            0.28F * Flight.vary(), 22 + r.nextInt(6), FlightParticle.Course.COLUMN,
                            FlightParticle.Fade.LATE, 0);
                    if (q != null) {
                        q.band(a0 + 0.7F, this, 0.42F + r.nextFloat() * 0.2F, r.nextFloat() * height * 0.35F, 0.15F,
                                0.02F);
                    }
                }
            }
            if (t % 6 == 0) {
                Flight.oriented(fire ? "fire_ring24" : Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP,
                        R * 2.6F, FlightParticle.Mode.FLAT, 14, 0);
            }
            if (fire && t % 2 == 0) {
                Flight.embers(foot.add(0.0, 0.4 + r.nextDouble() * height * 0.5, 0.0), 2, R);
            }
            if (!fire && t % 4 == 1) {
                Flight.spawn(Flight.g(sp, "twinkle"),
                        foot.add((r.nextDouble() - 0.5) * R * 2.0, 0.3 + r.nextDouble() * height * 0.6,
                        (r.nextDouble() - 0.5) * R * 2.0), new Vec3(0.0, 0.01, 0.0), 0.35F * Flight.vary(), 12);
            }
        }

        /** Current radius; a storm grows from 35% to full over the first half of its life. */
        public float spread() {
            // For example, with len 40, t=0 gives 0.35 of the radius, t=10 gives 0.675, and from
            // t=20 on the full radius.
            return storm ? radius * (0.35F + 0.65F * Math.min(1.0F, t / (len * 0.5F))) : radius;
        }
    }
}
