/*
 * Turns a spell row into server-side projectiles, eruptions or a hand spew, and also predicts when
 * such a flight would reach a target. Each public cast or single-shot entry builds one Ctx through
 * ctx(), which resolves the tuned row, the charge-scaled damage, the homing foe, the aim frame and
 * a shared landing callback. cast() then branches on the row's path, and for projectile paths
 * calls body() once per lane. body() takes start, direction, speed and delay from launch() and
 * wraps the spawn in a Runnable that runs now, after a hover, or on a timer. npcArrival() reuses
 * ctx() and launch() to step each lane's flight tick by tick against a target box without spawning
 * anything.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.power.SpellStatus;
import com.bk.spellcraft.spell.AnimatedCastDirection;
import com.bk.spellcraft.spell.CastAim;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.GreatbowProjection;
import com.bk.spellcraft.spell.LightningSpearOrigin;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SurgeEntity;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class PageCast {

    public static final double PAGE_DIST = 13.0;
    /**
     * Multiplier on the default speeds of the hover, rain, lob and default paths; doubling it
     * would double those speeds and halve their flight times.
     */
    public static final double GAME_PACE = 2.0;

    /**
     * Fallback lob distance when the cast range is not positive, and the base for lob speed and
     * lob height scaling.
     */
    private static final double LOB_AHEAD = 11.0;
    private static final double RAIN_AHEAD = 10.0;
    private static final double SPHERE_AHEAD = 6.8;

    private PageCast() {
    }

    /**
     * Deterministic pseudo-random value from 0 to 1 for a lane index k and a channel j, so the
     * same lane gets the same jitter on every cast; different j values give independent numbers
     * for one lane. Java's % keeps the sign of the dividend, so a negative remainder is shifted up
     * by 1.
     */
    public static double h2(int k, int j) {
        double v = Math.sin(k * 12.9898 + j * 78.233) * 43758.5453;
        v %= 1.0;
        return v < 0 ? v + 1 : v;
    }

    /**
     * Picks a point on the unit sphere: the height u is spread from -1 to 1 and the angle a around
     * the Y axis from 0 to 2π. The horizontal radius sqrt(1 - u²) keeps the length at 1, so u = 0
     * gives a flat unit vector and u = ±1 points straight up or down.
     */
    private static Vec3 sphereDir(int k) {
        double u = h2(k, 1) * 2 - 1;
        double a = h2(k, 2) * Math.PI * 2;
        double r = Math.sqrt(1 - u * u);
        return new Vec3(r * Math.cos(a), u, r * Math.sin(a));
    }

    /**
     * Builds an orthonormal frame {forward, up, side} around dir. When the direction is within
     * about 18° of vertical (|y| > 0.95), Z is used as the helper axis instead of Y, because
     * crossing with a nearly parallel vector would give a near-zero side axis. Example: dir =
     * (0,1,0) gives ez = (1,0,0) and ey = (0,0,1).
     */
    private static Vec3[] frame(Vec3 dir) {
        Vec3 ex = dir.normalize();
        Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 ez = ex.cross(up).normalize();
        Vec3 ey = ez.cross(ex);
        return new Vec3[] {ex, ey, ez};
    }

    /**
     * Random direction inside a cone around fr[0]. Pitch p and yaw y are each spread over ±cone/2
     * radians. Example: cone = 0.4 and h2 = 0.75 give p = 0.1 rad.
     */
    private static Vec3 coned(Vec3[] fr, int k, double cone) {
        double p = (h2(k, 1) - 0.5) * cone;
        double y = (h2(k, 2) - 0.5) * cone;
        return fr[0].scale(Math.cos(p) * Math.cos(y))
                .add(fr[1].scale(Math.sin(p)))
                .subtract(fr[2].scale(Math.cos(p) * Math.sin(y))).normalize();
    }

    /**
     * Spreads n lanes evenly in yaw, centred on fr[0], with no pitch. Example: n = 3 and fan = 0.2
     * give offsets of -0.2, 0 and +0.2 rad for k = 0, 1 and 2.
     */
    private static Vec3 fanned(Vec3[] fr, int k, int n, double fan) {
        double y = (k - (n - 1) / 2.0) * fan;
        return fr[0].scale(Math.cos(y)).subtract(fr[2].scale(Math.sin(y))).normalize();
    }

    /**
     * Casts a ray from the caster's eye along the aim for range blocks against block colliders,
     * ignoring fluids. It returns the first block hit, or the far end of the ray on a miss.
     */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        Vec3 from = CastAim.eye(caster);
        Vec3 look = FlightCast.aim(caster);
        Vec3 to = from.add(look.scale(range));
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /** Landing point of an aimed lob. If the aim ray hits nothing, sling, giants and flamefall
     * aimed within 10 degrees of level drop onto the ground up to 32 blocks below the aim point;
     * everything else lands at the end of the aim ray. */
    static Vec3 lobTarget(String rowKey, Vec3 from, Vec3 look, double range,
            BiFunction<Vec3, Vec3, HitResult> collider) {
        // The collider function does the ray test, so this rule runs with any source of hits; the
        // private overload below feeds it the level's block clip.
        Vec3 to = from.add(look.scale(range));
        HitResult hit = collider.apply(from, to);
        if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
        if (!"sling".equals(rowKey) && !"giants".equals(rowKey) && !"flamefall".equals(rowKey))
            return to;
        // look.y is compared with sin 10° (about 0.174). Example: an aim with look.y = 0.3 is
        // steeper than that, so the lob lands at the end of the ray in mid-air.
        if (Math.abs(look.y) > Math.sin(Math.toRadians(10))) return to;
        // Probes 32 blocks straight down from the end of the ray; if nothing is hit, the lob still
        // lands at the ray end.
        HitResult ground = collider.apply(to, to.add(0, -32, 0));
        return ground.getType() == HitResult.Type.MISS ? to : ground.getLocation();
    }

    private static Vec3 lobTarget(ServerLevel level, LivingEntity caster, String rowKey,
            double range) {
        return lobTarget(rowKey, CastAim.eye(caster), FlightCast.aim(caster), range,
                (from, to) -> level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, caster)));
    }

    /**
     * Returns the caster's aim point for the given range; the foe argument does not affect the
     * result.
     */
    private static Vec3 target(ServerLevel level, LivingEntity caster, LivingEntity foe,
            double range) {
        return aimPoint(level, caster, range);
    }

    /**
     * Per-cast data computed once and shared by every lane of a cast: n is the lane count for the
     * charge state, aim is the lob landing centre (null on other paths), fly is the row's flight
     * ticks, and onLand runs at each projectile's landing point.
     */
    private record Ctx(ServerLevel level, LivingEntity caster, PageSpells.Row row, FlightSpec spec,
            boolean charged, int n, String path, Vec3 look, Vec3[] fr, Vec3 flat, Vec3 side,
            Vec3 aim, int fly, int stagger, float damage, double blast, double range,
            @Nullable LivingEntity foe, Consumer<Vec3> onLand, @Nullable VolleyState volley) {
    }

    /**
     * The shorter ctx overloads pass resolvedDamage = false and then sharedVolley = null, so only
     * the full form below does the work.
     */
    private static Ctx ctx(ServerLevel level, LivingEntity caster, PageSpells.Row template, int stage,
            float baseDamage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra) {
        return ctx(level, caster, template, stage, baseDamage, blast, range, foe, extra, false);
    }

    private static Ctx ctx(ServerLevel level, LivingEntity caster, PageSpells.Row template, int stage,
            float baseDamage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra, boolean resolvedDamage) {
        return ctx(level, caster, template, stage, baseDamage, blast, range, foe, extra,
                resolvedDamage, null);
    }

    private static Ctx ctx(ServerLevel level, LivingEntity caster, PageSpells.Row template, int stage,
            float baseDamage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra, boolean resolvedDamage, @Nullable VolleyState sharedVolley) {
        // The range is passed through SpellTravel.range before any lane uses it, and the row is
        // replaced by its EldenSpellProfiles form, so later row reads see the tuned values.
        range = SpellTravel.range(range);
        PageSpells.Row row = EldenSpellProfiles.apply(template);
        // Homing rows choose their foe in order: the Epic Fight patch's current target if
        // FlightCast.foeOk accepts it, then the foe passed in, then a fresh search. The test uses
        // the row's own scaled range when that is positive.
        if (ProjectileHoming.turn(row) > 0) {
            double targetingRange = row.f("range", 0) > 0
                    ? SpellTravel.range(row.f("range", 0)) : range;
            LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
            if (patch != null && FlightCast.foeOk(caster, patch.getTarget(), targetingRange))
                foe = patch.getTarget();
            if (!FlightCast.foeOk(caster, foe, targetingRange))
                foe = FlightCast.foe(level, caster, patch, targetingRange);
        }
        // A shared volley from the caller wins; otherwise the volley comes from the row key. It
        // gates hits and sounds across lanes.
        VolleyState volley = sharedVolley != null ? sharedVolley : VolleyState.forRow(row.key);
        boolean charged = stage > 1;
        // With resolvedDamage the base damage is used unchanged; otherwise it is scaled by the
        // row's charge scale for this stage.
        float damage = resolvedDamage
                ? baseDamage
                : baseDamage * SpellCombatProfiles.rowChargeScale(row.key, stage,
                        row.f("chargedDamageScale", 1.0F));
        FlightSpec spec = EldenSpellProfiles.visualSpec(row, charged);
        Vec3 look = FlightCast.aim(caster);
        Vec3[] fr = frame(look);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When the aim is almost vertical, the horizontal direction comes from the frame's up
        // axis. Example: looking straight up gives flat = (0,0,1).
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(fr[1].x, 0, fr[1].z).normalize() : flat.normalize();
        // Rotates flat by 90° about Y. Example: flat = (0,0,1) gives side = (-1,0,0).
        Vec3 side = new Vec3(-flat.z, 0, flat.x);

        // Landing consequence shared by every projectile of this cast.
        ExplosionSize explosion = EldenSpellProfiles.explosion(row, charged);
        double actualBlast = EldenSpellProfiles.impactRadius(row, charged, blast);
        // The callback keeps the look, damage and spec from cast time, so impacts use them even
        // when a projectile lands later.
        Consumer<Vec3> onLand = at -> {
            // An explosion profile takes priority. Without one, a plain area hit happens only for
            // non-piercing rows with a positive blast radius.
            if (explosion != null) ExplosionFx.burstShared(level, caster, spec, at, look, explosion, damage, volley);
            else if (!row.b("pierce") && actualBlast > 0) {
                Bursts.hit(level, caster, at, actualBlast, damage);
            }
            if (row.has("surge")) {
                // The surge is placed at the ground height found near the landing point, not at
                // the impact height.
                Vec3 site = new Vec3(at.x, Bursts.groundNear(level, at), at.z);
                FlightPacket.surgeAfterLanding(level, spec.withFx(false), site, at, look, 8, 6, 4,
                        row.f("surge", 1.0F), explosion != null);
            }
            if (extra != null) extra.accept(at);
            sounds(level, row, spec, charged, at, true, volley);
        };

        // Homing lobs aim at the foe's centre; others at the aimed landing point.
        Vec3 lobCenter = null;
        if (row.path().equals("lob")) {
            lobCenter = ProjectileHoming.turn(row) > 0 && foe != null
                    ? foe.getBoundingBox().getCenter()
                    : lobTarget(level, caster, row.key, range > 0 ? range : LOB_AHEAD);
        }
        return new Ctx(level, caster, row, spec, charged, row.count(charged), row.path(), look, fr, flat, side, lobCenter,
                row.fly(), row.i("stagger", 0), damage, actualBlast, range, foe, onLand, volley);
    }

    public static void cast(ServerLevel level, LivingEntity caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe) {
        cast(level, caster, row, stage, damage, blast, range, foe, null);
    }

    public static void cast(ServerLevel level, LivingEntity caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra) {
        cast(ctx(level, caster, row, stage, damage, blast, range, foe, extra));
    }

    /// Casts with damage the caller has already resolved; no charge scaling is applied.
    public static void castResolved(ServerLevel level, LivingEntity caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra) {
        cast(ctx(level, caster, row, stage, damage, blast, range, foe, extra, true));
    }

    /**
     * Plays any cast-wide launch sound, then either erupts, spews from the hand, or launches n
     * lanes with their timing.
     */
    private static void cast(Ctx c) {
        ServerLevel level = c.level;
        LivingEntity caster = c.caster;
        // A cast-wide launch sound needs a path other than hand with no per-projectile sound; that
        // leaves only erupt. Erupt is not a focus path, so this sound plays at the hand point.
        if (!c.path.equals("hand") && !perProjectileSound(c.row)) sounds(level, c.row, c.spec, c.charged,
                focusPath(c) ? FlightCast.forwardOrigin(caster, 0.5) : FlightCast.hand(caster, 0.5), false, c.volley);

        switch (c.path) {
            case "erupt" -> erupt(c);
            // The hand spew uses a fixed 4.0 and the resolved damage, and ignores the lane count.
            case "hand" -> FlightCast.handSpew(level, caster, c.spec, 4.0, c.damage);
            default -> {
                for (int k = 0; k < c.n; k++) body(c, k, true);
            }
        }
    }

    /**
     * True for every path except hand and erupt. Those rows play their launch sound as each
     * projectile spawns instead of once per cast.
     */
    private static boolean perProjectileSound(PageSpells.Row row) {
        return !row.path().equals("hand") && !row.path().equals("erupt");
    }

    /// Slings size their cue by charge; other rows keep the fallback size.
    static ReviewedSpellSounds.Size soundSize(String rowKey, boolean charged,
            ReviewedSpellSounds.Size fallback) {
        if ("sling".equals(rowKey))
            return charged ? ReviewedSpellSounds.Size.MEDIUM : ReviewedSpellSounds.Size.SMALL;
        return fallback;
    }

    /**
     * The impact flag selects the impact cue over the launch cue, and it is the only case the
     * volley rate limit checks. Launch sounds from body() are gated by allowLaunchSound instead.
     */
    private static void sounds(ServerLevel level, PageSpells.Row row, FlightSpec spec, boolean charged,
            Vec3 at, boolean impact, @Nullable VolleyState volley) {
        // Volley impacts are rate-limited and every volley sound plays quieter.
        if (impact && volley != null && !volley.allowImpactSound(level.getGameTime())) return;
        float volume = volley == null ? 1.0F : 0.45F;
        // Explosive impacts and slings use the reviewed sounds; everything else the flight sounds.
        boolean explosion = impact && EldenSpellProfiles.explosion(row, charged) != null;
        if (explosion || "sling".equals(row.key)) {
            ReviewedSpellSounds.Size fallback = explosion
                    ? ReviewedSpellSounds.Size.HEAVY
                    : ReviewedSpellSounds.size(spec);
            ReviewedSpellSounds.play(level, at,
                    ReviewedSpellSounds.school(spec.school()),
                    impact ? "impact" : "launch",
                    soundSize(row.key, charged, fallback), volume);
        } else FlightCast.sounds(level, spec, at, impact, volume);
    }

    /**
     * Launches a single lane k at once, skipping hover and emission delay. Every call rebuilds the
     * context, so the aim and foe choice are taken fresh each time; only the optional volley
     * carries over between calls.
     */
    public static void one(ServerLevel level, LivingEntity caster, PageSpells.Row row, int stage,
            int k, float damage, double blast, double range, @Nullable LivingEntity foe) {
        one(level, caster, row, stage, k, damage, blast, range, foe, null);
    }

    public static void one(ServerLevel level, LivingEntity caster, PageSpells.Row row, int stage,
            int k, float damage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable VolleyState volley) {
        body(ctx(level, caster, row, stage, damage, blast, range, foe, null, false, volley), k, false);
    }

    /// Line, stream and lob paths launch from the forward focus origin rather than the hand.
    static boolean usesFocusHeight(String rowKey, String path) {
        return path.equals("line") || path.equals("stream") || path.equals("lob");
    }

    private static boolean focusPath(Ctx c) {
        return usesFocusHeight(c.row.key, c.path);
    }

    /**
     * Where and how a lane starts: dist is the travel limit, speed is blocks per tick, lob is the
     * arc height, fly is the flight ticks, hover is the ticks to hang before launch, and delay is
     * the emission delay in ticks.
     */
    private record Launch(Vec3 start, Vec3 dir, double dist, double speed, float lob, int fly, boolean grounded,
            int hover, int delay) {
    }

    private static Launch launch(Ctx c, int k) {
        ServerLevel level = c.level;
        LivingEntity caster = c.caster;
        PageSpells.Row row = c.row;
        int n = c.n;
        int fly = c.fly;

        double cone = row.f("cone", 0);
        double fan = row.f("fan", 0);
        double rangeRow = row.f("range", 0);
        // The default delay is k · stagger ticks; the profile may replace it per lane.
        int delay = EldenSpellProfiles.emissionTick(row, k, k * c.stagger);
        Vec3 start;
        Vec3 dir;
        double dist;
        double speed;
        float lobH = 0;
        int flyTicks = fly;
        boolean grounded = false;
        int hover = 0;

        switch (c.path) {
            case "hover" -> {
                // Hover lanes hang in an arc one block ahead of the eyes, spaced 0.55 blocks apart
                // sideways. Example n = 3: heights are 0.3, 0.8 and 0.3 above the eyes, at side
                // offsets -0.55, 0 and +0.55.
                start = caster.getEyePosition().add(c.flat.scale(1.0))
                        .add(0, 1.0 * Math.sin(Math.PI * (k + 0.5) / n) - 0.2, 0)
                        .add(c.side.scale((k - (n - 1) / 2.0) * 0.55));
                hover = row.i("hover", 20);
                dir = c.look;
                dist = c.range;
                speed = 13.0 / fly * 2.0;
            }
            case "wave" -> {
                // Spreads n flat directions evenly around the caster, starting 0.6 blocks out.
                // Speed is set from the unscaled distance before SpellTravel.range scales it.
                // Example: dist 4 and fly 10 give 0.4 blocks per tick.
                double a = 2 * Math.PI * k / n;
                dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                start = caster.position().add(0, 0.22, 0).add(dir.scale(0.6));
                dist = rangeRow > 0 ? rangeRow : 4.0;
                speed = dist / fly;
                dist = SpellTravel.range(dist);
                grounded = true;
            }
            case "ground" -> {
                dir = c.flat;
                start = caster.position().add(0, 0.3, 0).add(c.flat.scale(1.0));
                dist = c.range;
                // Ground lanes slide along the horizontal aim from one block ahead, at 11.4 / fly
                // blocks per tick, over the scaled cast range.
                speed = 11.4 / fly;
                grounded = true;
            }
            case "sphere" -> {
                // Sphere lanes burst outward from the point 6.8 blocks down the aim, each in its
                // own sphereDir direction.
                start = target(level, caster, c.foe, SPHERE_AHEAD);
                dir = sphereDir(k);
                dist = rangeRow > 0 ? rangeRow : 3.5;
                speed = dist / fly;
                dist = SpellTravel.range(dist);
            }
            case "rain" -> {
                Vec3 centre = target(level, caster, c.foe, c.range > 0 ? c.range : RAIN_AHEAD);
                double rs = row.f("spread", 1.0F);
                // The drop point is jittered by ±0.8·spread along the aim and ±1.3·spread
                // sideways. Each drop starts 6.4 blocks above the centre, offset from -0.4 to
                // +1.2·spread forward and ±1.1·spread sideways, so drops fall at a slant.
                Vec3 tgt = centre.add(c.flat.scale((h2(k, 6) - 0.5) * 1.6 * rs))
                        .add(c.side.scale((h2(k, 7) - 0.5) * 2.6 * rs));
                start = centre.add(c.flat.scale((-0.4 + h2(k, 4) * 1.6) * rs))
                        .add(c.side.scale((h2(k, 5) - 0.5) * 2.2 * rs)).add(0, 6.4, 0);
                Vec3 d = tgt.subtract(start);
                dist = d.length();
                dir = d.normalize();
                speed = 6.6 / fly * GAME_PACE;
            }
            case "lob" -> {
                start = focusPath(c) ? FlightCast.forwardOrigin(caster, 0.6) : FlightCast.hand(caster, 0.6);
                Vec3 tgt = c.aim;
                lobH = row.f("lob", 1.5F);
                if (row.has("spread")) {
                    double spread = row.f("spread", 0);
                    // Spread jitters the landing by ±spread/2 forward and ±0.65·spread sideways,
                    // and scales the arc by 0.85 to 1.15.
                    tgt = tgt.add(c.flat.scale((h2(k, 6) - 0.5) * spread))
                            .add(c.side.scale((h2(k, 7) - 0.5) * spread * 1.3));
                    lobH = (float) (lobH * (0.85 + h2(k, 8) * 0.3));
                }
                Vec3 d = tgt.subtract(start);
                // A minimum distance of 0.5 keeps the direction and the tick count defined when
                // the target sits on the start point.
                dist = Math.max(0.5, d.length());
                dir = d.normalize();
                speed = LOB_AHEAD / fly * GAME_PACE;
                // Flight ticks follow from the distance at speed 22 / fly. Example fly = 20: speed
                // 1.1, and dist 5.5 gives 5 ticks while the arc shrinks by 5.5 / 11 to half its
                // height. Very short lobs still take 3 ticks, and the arc stops growing at 1.25×
                // (distances of 13.75 and more).
                flyTicks = Math.max(3, (int) Math.round(dist / speed));
                lobH *= (float) Math.min(1.25, dist / LOB_AHEAD);
                // A homing lob may travel up to the full cast range.
                if (ProjectileHoming.turn(row) > 0 && c.foe != null) dist = Math.max(dist, c.range);
            }
            default -> {
                start = focusPath(c) ? FlightCast.forwardOrigin(caster, 0.6) : FlightCast.hand(caster, 0.6);
                // Cone takes priority over fan; with neither, every lane flies straight down the
                // aim.
                dir = cone > 0 ? coned(c.fr, k, cone) : fan > 0 ? fanned(c.fr, k, n, fan) : c.look;
                dist = rangeRow > 0 ? SpellTravel.range(rangeRow) : c.range;
                // An explicit "speed" wins. Otherwise speed is the unscaled row range, or 13,
                // divided by fly and doubled. Example: no row range and fly 13 give 2 blocks per
                // tick.
                speed = row.f("speed", (float) ((rangeRow > 0 ? rangeRow : 13.0) / fly * GAME_PACE));
            }
        }
        // These two overrides replace the start point on any path, after the path has already
        // fixed the direction from the original start.
        if (c.spec.figure() == FlightSpec.Figure.LIGHTNING_SPEAR && caster instanceof ServerPlayer player) {
            start = LightningSpearOrigin.of(level, player, dir, start);
        }
        if (row.key.equals("lorettas_greatbow")) {
            // Release from the greatbow's release point when one is available.
            start = GreatbowProjection.releasePoint(caster, AnimatedCastDirection.hand(caster)).orElse(start);
        }
        return new Launch(start, dir, dist, speed, lobH, flyTicks, grounded, hover, delay);
    }

    /**
     * Builds the spawn as a Runnable, so timed casts can defer it. Lanes from one() pass timed =
     * false and spawn at once.
     */
    private static void body(Ctx c, int k, boolean timed) {
        ServerLevel level = c.level;
        LivingEntity caster = c.caster;
        PageSpells.Row row = c.row;
        int n = c.n;
        double cone = row.f("cone", 0);
        double fan = row.f("fan", 0);
        Launch l = launch(c, k);
        Vec3 start = l.start;
        Vec3 dir = l.dir;
        double dist = l.dist;
        double speed = l.speed;
        float lobH = l.lob;
        int flyTicks = l.fly;
        int hoverTicks = l.hover;
        int delay = l.delay;
        boolean grounded = l.grounded;
        Vec3 fStart = start;
        Vec3 fDir = dir;
        double fDist = dist;
        double fSpeed = speed;
        float fLob = lobH;
        int fFly = flyTicks;
        boolean fGrounded = grounded;
        boolean hovering = hoverTicks > 0;

        Runnable launch = () -> {
            // The launch may run ticks later, so it does nothing if the caster has died, been
            // removed or changed level.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != level) return;
            // Animation-bound lanes take their origin and aim from the caster at release time.
            Vec3 emissionOrigin = row.b("animationBound")
                    ? focusPath(c) ? FlightCast.forwardOrigin(caster, 0.6) : FlightCast.hand(caster, 0.6)
                    : fStart;
            Vec3 d0 = fDir;
            if (row.b("animationBound")) {
                Vec3[] liveFrame = frame(FlightCast.aim(caster));
                d0 = cone > 0 ? coned(liveFrame, k, cone)
                        : fan > 0 ? fanned(liveFrame, k, n, fan) : FlightCast.aim(caster);
            }
            // Non-lob rows that aim at the target or home in re-aim at the foe at release time,
            // with no distance limit. This replaces the animation-bound direction, and the cone or
            // fan is applied around the direction to the foe.
            if (!c.path.equals("lob") && (row.b("aimTarget") || ProjectileHoming.turn(row) > 0)
                    && FlightCast.foeOk(caster, c.foe, Double.MAX_VALUE)) {
                Vec3[] targetFrame = frame(FlightCast.aimAt(caster, c.foe, emissionOrigin));
                d0 = cone > 0 ? coned(targetFrame, k, cone)
                        : fan > 0 ? fanned(targetFrame, k, n, fan) : targetFrame[0];
            }
            FlightSpec spec = c.spec;
            boolean swarm = row.key.equals("flyswarm");
            // A one-slot array lets the contact handler record the first target hit for the later
            // arrival callback, since lambdas cannot assign to captured locals.
            LivingEntity[] firstContact = new LivingEntity[1];
            Consumer<Vec3> swarmArrival = at -> {
                // The swarm cloud gets a fixed fraction of the cast damage, and the normal landing
                // effects run after it.
                SwarmCloud.spawn(level, caster, spec, at, c.damage * 0.28846154F,
                        firstContact[0]);
                c.onLand.accept(at);
            };
            // The builder chain takes heading and speed from this lane, and a lifetime from
            // SpellTravel based on distance and speed. The lob height and flight ticks feed the
            // sway.
            SurgeEntity body = FlightSpells.body(level, caster, spec, emissionOrigin, d0,
                            swarm ? swarmArrival : c.onLand,
                            !swarm && EldenSpellProfiles.explosion(row, c.charged) == null)
                    .heading(d0, (float) fSpeed).range(fDist)
                    .lifetime(SpellTravel.lifetime(row, fDist, fSpeed))
                    .hits(caster, c.damage).sharedHits(c.volley).explodes(!row.b("pierce") && c.blast > 0)
                    .sway(row.f("orbit", 0), row.f("wobble", 0), row.f("slither", 0), fLob, fFly, k);
            if (spec.figure() == FlightSpec.Figure.LIGHTNING_SPEAR) {
                body.spearLeft(AnimatedCastDirection.hand(caster) == Spell.CastHand.LEFT);
            }
            if (row.b("pullCaster")) {
                // Pulls each contacted target toward the caster by adding 0.55 to its velocity,
                // unless it is already within 0.5 blocks (squared distance 0.25). hurtMarked makes
                // the game send the new motion to clients.
                body.onContact(target -> {
                    Vec3 pull = caster.position().subtract(target.position());
                    if (pull.lengthSqr() > 0.25) {
                        target.setDeltaMovement(target.getDeltaMovement().add(pull.normalize().scale(0.55)));
                        target.hurtMarked = true;
                    }
                });
            }
            if (swarm) body.onContact(target -> {
                firstContact[0] = target;
                SpellStatus.bleed(target, caster, 4.0F);
            });
            if (!row.b("pierce")) body.stopOnHit();
            if (row.i("repeatHitTicks", 0) > 0) body.repeatHits(row.i("repeatHitTicks", 0));
            if (fGrounded) body.grounded();
            sats(body, row, c.charged);
            if (ProjectileHoming.turn(row) > 0 && c.foe != null) {
                FlightCast.chase(body, c.foe, ProjectileHoming.turn(row), "ground".equals(c.path));
            }
            // The launch sound plays only when the entity was actually added, the row uses
            // per-projectile sounds, and the volley, if any, allows another launch sound for this
            // row key.
            if (level.addFreshEntity(body)
                    && perProjectileSound(row)
                    && (c.volley == null || c.volley.allowLaunchSound(row.key))) {
                sounds(level, row, spec, c.charged, emissionOrigin, false, c.volley);
            }
        };

        // Order matters: untimed lanes fire at once; hover lanes wait hoverTicks + k · stagger and
        // ignore the emission delay; lanes with no delay fire at once; the rest are scheduled.
        // delay / 20 converts ticks to seconds, so 10 ticks become 0.5 s.
        if (!timed) launch.run();
        else if (hovering) hover(c, fStart, hoverTicks + k * c.stagger, launch);
        else if (delay <= 0) launch.run();
        else if (!row.b("animationBound") || !CastRelease.scheduleHandEmission(caster, delay / 20F, launch)) {
            // Animation-bound lanes try the hand emission schedule first; otherwise wait out the delay.
            Spectacle.at(level, caster, caster.position(), c.damage).on(delay, x -> launch.run()).play();
        }
    }

    /// Simulates each lane of a line, stream or lob flight tick by tick and returns the earliest
    /// time in seconds at which it would reach the target box, or `+∞` if it never does.
    public static double npcArrival(ServerLevel level, LivingEntity caster, LivingEntity target,
            Spell.NpcFlight flight, int power, AABB targetBox) {
        // Damage is zero because only timing is measured, and power is the charge stage. The foe
        // passed here is the target, but homing rows may still pick another foe in ctx().
        Ctx c = ctx(level, caster, PageSpells.row(flight.row()), power, 0F, flight.blast(),
                flight.range(), target, null);
        if (!c.path.equals("line") && !c.path.equals("stream") && !c.path.equals("lob")) {
            return Double.POSITIVE_INFINITY;
        }
        double earliest = Double.POSITIVE_INFINITY;
        for (int k = 0; k < c.n; k++) {
            Launch l = launch(c, k);
            // Lanes with no speed, ground lanes and hovering lanes are not simulated.
            if (l.speed <= 0 || l.grounded || l.hover > 0) continue;
            Vec3 dir = l.dir;
            if (!c.path.equals("lob") && (c.row.b("aimTarget") || ProjectileHoming.turn(c.row) > 0)) {
                Vec3[] fr = frame(FlightCast.aimAt(caster, target, l.start));
                double cone = c.row.f("cone", 0);
                double fan = c.row.f("fan", 0);
                dir = cone > 0 ? coned(fr, k, cone) : fan > 0 ? fanned(fr, k, c.n, fan) : fr[0];
            }
            boolean tracks = ProjectileHoming.turn(c.row) > 0;
            Vec3 prev = l.start;
            Vec3 oldSampleOffset = Vec3.ZERO;
            // Simulation is capped at 200 ticks.
            for (int tick = 1; tick <= Math.min(200.0, Math.ceil(l.dist / l.speed)); tick++) {
                // flightOffset returns the total sway for a tick, so only the change since the
                // previous sample is added to the straight step.
                Vec3 offset = SurgeEntity.flightOffset(tick, c.row.f("orbit", 0),
                        c.row.f("wobble", 0), c.row.f("slither", 0), l.lob, l.fly, k, dir);
                Vec3 next = prev.add(dir.scale(l.speed)).add(offset.subtract(oldSampleOffset));
                oldSampleOffset = offset;
                boolean last = tick * l.speed >= l.dist;
                if (last) {
                    // The final tick covers only the rest of the distance. Example: dist 13, speed
                    // 2, tick 7 gives fraction (13 - 12) / 2 = 0.5.
                    double fraction = Math.max(0, (l.dist - (tick - 1) * l.speed) / l.speed);
                    next = prev.lerp(next, fraction);
                    if (l.lob != 0) {
                        // Lowers the shortened end point by 4·lob·t(1−t), the arc term, which
                        // equals lob at t = 0.5. It is interpolated between the t of the previous
                        // tick and the t of this tick by the same fraction.
                        double beforeT = Mth.clamp((tick - 1) / (double) l.fly, 0, 1);
                        double afterT = Mth.clamp(tick / (double) l.fly, 0, 1);
                        next = next.add(0, -4.0F * l.lob * Mth.lerp(fraction,
                                beforeT * (1 - beforeT), afterT * (1 - afterT)), 0);
                    }
                }
                // Blades are tested from a point bodyL·13/32 ahead along the direction instead of
                // from their centre.
                Vec3 anchorOffset = c.spec.isBlade() ? dir.scale(c.spec.bodyL() * 13.0 / 32.0) : Vec3.ZERO;
                Vec3 from = prev.add(anchorOffset);
                Vec3 to = next.add(anchorOffset);
                Vec3 blockTo = to;
                // On a lob's final step the block ray is pushed 1e-5 past the end, so an end point
                // lying exactly on a block face still counts as a block hit.
                if (last && l.lob != 0 && to.distanceToSqr(from) > 1.0e-12) {
                    blockTo = to.add(to.subtract(from).normalize().scale(1.0e-5));
                }
                BlockHitResult block = level.clip(new ClipContext(
                        from, blockTo, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                Vec3 traveledTo = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
                Vec3 bodyHit = null;
                if (c.spec.isBlade()) {
                    // A blade is treated as a box: the target box grows by r + 0.2 sideways and by
                    // 0.55r + 0.2 vertically, with r at least 0.4. Example: bodyL 2 gives r = 0.9
                    // and growth of 1.1 and 0.695.
                    double r = Math.max(0.4, c.spec.bodyL() * 0.45);
                    AABB swept = targetBox.inflate(r + 0.2, r * 0.55 + 0.2, r + 0.2);
                    bodyHit = swept.contains(from) ? from : swept.clip(from, traveledTo).orElse(null);
                } else {
                    // The roll follows the body's spin at this tick, with lanes offset by π each.
                    // Fire, basalt and gravity bodies turn an extra 0.175 rad per tick. contact()
                    // gives NaN for a miss, or else the fraction of the segment where contact
                    // starts.
                    double roll = tick * c.spec.roll() + c.spec.tilt() + k * Math.PI;
                    if (c.spec.school() == School.FIRE || c.spec.school() == School.BASALT
                            || c.spec.school() == School.GRAVITY) roll += tick * 0.175;
                    double t = FlightBodyGeometry.contact(c.spec, from, traveledTo, dir, roll, targetBox);
                    if (!Double.isNaN(t)) bodyHit = from.lerp(traveledTo, t);
                }
                if (bodyHit != null) {
                    // A body hit counts only if no block lies between the contact point and the
                    // nearest point of the target box.
                    Vec3 surface = new Vec3(Mth.clamp(bodyHit.x, targetBox.minX, targetBox.maxX),
                            Mth.clamp(bodyHit.y, targetBox.minY, targetBox.maxY),
                            Mth.clamp(bodyHit.z, targetBox.minZ, targetBox.maxZ));
                    if (level.clip(new ClipContext(bodyHit, surface, ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, caster))
                            .getType() == HitResult.Type.MISS) {
                        // The arrival time in seconds includes the emission delay. Each lane stops
                        // at its first counted hit.
                        earliest = Math.min(earliest, (tick + l.delay) / 20.0);
                        break;
                    }
                }
                if (block.getType() != HitResult.Type.MISS) {
                    // A terrain hit still counts when the target stands inside the blast.
                    if (c.blast > 0 && targetBox.getCenter().distanceTo(traveledTo) < c.blast
                            && caster.hasLineOfSight(target)) {
                        earliest = Math.min(earliest, (tick + l.delay) / 20.0);
                    }
                    break;
                }
                prev = next;
                if (tracks) {
                    Vec3 point = targetBox.getCenter();
                    // Steers toward the target centre from the lane's straight-line position,
                    // without sway. Tracking ends for good once the target is behind the lane or
                    // out of sight.
                    Vec3 want = point.subtract(next.subtract(offset));
                    if (dir.dot(want) <= 0 || !Bursts.visible(level, caster, next, target)) tracks = false;
                    else dir = ProjectileHoming.steer(dir, want, ProjectileHoming.turn(c.row));
                }
            }
        }
        return earliest;
    }

    private static void sats(SurgeEntity body, PageSpells.Row row, boolean charged) {
        PageSpells.Sub sats = row.sub("sats");
        if (sats == null) return;
        // Charged casts scale satellite radius and length by the visual scale, 1.35 by default,
        // and use chargedN satellites, by default one more than n. Example: n = 3 charged gives 4.
        float k = charged ? row.f("chargedVisualScale", 1.35F) : 1.0F;
        body.satellites(charged ? sats.i("chargedN", sats.i("n", 0) + 1) : sats.i("n", 0),
                sats.f("r", 0.5F) * row.L() * k, sats.f("L", 0.5F) * k,
                sats.f("spin", 0.2F));
    }

    /**
     * Spawns a quiet, near-still placeholder body at the hover point that lives two ticks longer
     * than the wait. When the timer fires, the placeholder is discarded just before the real
     * launch.
     */
    private static void hover(Ctx c, Vec3 at, int ticks, Runnable launch) {
        SurgeEntity hang = FlightSpells.body(c.level, c.caster, c.spec, at, c.look, null)
                .heading(c.look, 0.0005F).lifetime(ticks + 2).quietBody();
        hang.explodes(false);
        c.level.addFreshEntity(hang);
        Spectacle.at(c.level, c.caster, at, 0).on(ticks, x -> {
            hang.discard();
            launch.run();
        }).play();
    }

    private static void erupt(Ctx c) {
        PageSpells.Row row = c.row;
        // Geyser height is 3.2 × max(0.8, L / 1.4). Example: L = 1.4 gives 3.2; small bodies
        // bottom out at 2.56.
        float height = 3.2F * Math.max(0.8F, row.L() / 1.4F);
        for (int k = 0; k < c.n; k++) {
            Vec3 at;
            int when;
            if (row.b("around")) {
                double snake = row.f("snake", 0);
                // Snake layouts walk the angle by snake per geyser at a fixed radius (default 2.8)
                // and erupt one tick apart. Random layouts use a radius from 2.2 to 4.8 and a
                // start time spread over n · stagger ticks.
                double a = snake > 0 ? k * snake : h2(k, 8) * Math.PI * 2;
                double r = snake > 0 ? row.f("radius", 2.8F) : 2.2 + h2(k, 9) * 2.6;
                at = c.caster.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                when = snake > 0 ? k : (int) Math.floor(h2(k, 10) * c.n * c.stagger);
            } else if (row.b("ahead")) {
                double step = row.f("step", 1.4F);
                // Ahead geysers march forward from 1.3 blocks by step each, with sideways jitter
                // that widens as k grows.
                at = c.caster.position().add(c.flat.scale(1.3 + k * step))
                        .add(c.side.scale((h2(k, 5) - 0.5) * 1.2 * (0.3 + k * 0.2)));
                when = k * c.stagger;
            } else {
                // The default places geysers from 3.8 blocks ahead, 1.7 blocks apart with ±0.4
                // jitter, and up to ±1.4 blocks sideways.
                at = c.caster.position().add(c.flat.scale(3.8 + k * 1.7 + (h2(k, 4) - 0.5) * 0.8))
                        .add(c.side.scale((h2(k, 5) - 0.5) * 2.8));
                when = k * c.stagger;
            }
            // Large eruptions sound only on every fifth geyser (k = 0, 5, 10, ...); eight or fewer
            // all sound.
            boolean sound = c.n <= 8 || k % 5 == 0;
            // Scheduled geysers take their position from the Spectacle's point when it fires.
            if (when <= 0) FlightCast.geyser(c.level, c.caster, c.spec, at, height, c.damage, c.blast, sound);
            else Spectacle.at(c.level, c.caster, at, c.damage).on(when,
                            x -> FlightCast.geyser(c.level, c.caster, c.spec, x.at(), height, c.damage, c.blast, sound))
                    .play();
        }
    }

    /**
     * The casts to LivingEntity in these ServerPlayer overloads select the LivingEntity versions;
     * without them each call would resolve to itself and recurse.
     */
    public static Vec3 aimPoint(ServerLevel level, ServerPlayer caster, double range) {
        return aimPoint(level, (LivingEntity) caster, range);
    }

    public static void cast(ServerLevel level, ServerPlayer caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe) {
        cast(level, (LivingEntity) caster, row, stage, damage, blast, range, foe);
    }

    public static void cast(ServerLevel level, ServerPlayer caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra) {
        cast(level, (LivingEntity) caster, row, stage, damage, blast, range, foe, extra);
    }

    public static void castResolved(ServerLevel level, ServerPlayer caster, PageSpells.Row row, int stage,
            float damage, double blast, double range, @Nullable LivingEntity foe,
            @Nullable Consumer<Vec3> extra) {
        castResolved(level, (LivingEntity) caster, row, stage, damage, blast, range, foe, extra);
    }

    public static void one(ServerLevel level, ServerPlayer caster, PageSpells.Row row, int stage, int k,
            float damage, double blast, double range, @Nullable LivingEntity foe) {
        one(level, (LivingEntity) caster, row, stage, k, damage, blast, range, foe);
    }

    public static void one(ServerLevel level, ServerPlayer caster, PageSpells.Row row, int stage, int k,
            float damage, double blast, double range, @Nullable LivingEntity foe, VolleyState volley) {
        one(level, (LivingEntity) caster, row, stage, k, damage, blast, range, foe, volley);
    }

}
