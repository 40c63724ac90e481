/*
 * Runs a timed spell effect on the server. The constructor spawns a slow-rising core body above
 * the caster. Each tick() call advances an age counter: at RISE_TICKS it stops the core, then it
 * fires bursts of shards from the core's current position until RISE_TICKS + RAIN_TICKS. The core
 * and every shard share one VolleyState, so hit bookkeeping and sound limits are pooled across the
 * whole effect. Shard directions and the shards that are skipped are computed only from the burst
 * and shard indices. cast() builds the effect and registers it with EffectTicker; tick() returns
 * true once the core has been discarded.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.vfx.effect.EffectTicker;
import com.bk.spellcraft.vfx.effect.TickingEffect;
import com.bk.spellcraft.vfx.entity.SurgeEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Raises a crystal cluster above the caster, then rains bursts of shards
 * from it until the effect ends.
 */
public final class CrystalReleaseEffect implements TickingEffect {
    public static final int RISE_TICKS = 12;
    public static final int RAIN_TICKS = 50;
    public static final int SHARDS_PER_BURST = 4;
    public static final double SHARD_RANGE = SpellTravel.range(30.0);
    public static final int SHARD_LIFETIME = 40;
    public static final float SHARD_SPEED = 1.5F;
    public static final float CLUSTER_BODY_LENGTH = 1.3333334F;
    /** Vertical offset of the cluster above the caster's eyes. */
    public static final double EYE_HEIGHT_OFFSET = 1.5;
    public static final double RAIN_PITCH_CENTRE = 45.0;
    public static final double RAIN_PITCH_SPREAD = 40.0;

    // Keeps seven of every ten shards.
    static boolean keepShard(int n) {
        // Integer division makes n * 7 / 10 step up on seven of every ten consecutive n, and the
        // pattern repeats every ten. Traced: n = 0 gives 0 > 0, false; n = 1 gives 1 > 0, true; n
        // = 3 gives 2 > 2, false. The kept residues are 1, 2, 4, 5, 7, 8 and 9.
        return (n + 1) * 7 / 10 > n * 7 / 10;
    }

    private final ServerLevel level;
    private final ServerPlayer caster;
    private final FlightSpec spec;
    private final SurgeEntity core;
    private final float damage;
    private final VolleyState volley = VolleyState.forRow("release");
    private final DelayedCast context;
    private int age;
    private int nextBurst;
    private int burst;

    public CrystalReleaseEffect(
            ServerLevel level,
            ServerPlayer caster,
            int tier,
            float damage
    ) {
        this.level = level;
        this.caster = caster;
        this.damage = damage;
        // Captured once at construction; every later timed call in tick() runs through this same
        // context.
        context = DelayedCast.capture(caster);
        PageSpells.Row row = EldenSpellProfiles.apply(
                PageSpells.row("release")
        );
        // A tier above 1 selects the charged visual spec, and the same flag also lengthens the
        // core's body in parentSpec.
        spec = EldenSpellProfiles.visualSpec(row, tier > 1);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 origin = releaseOrigin(caster.getEyePosition());
        // The core climbs along +Y at speed 0.1 and carries 1.25 times the shard damage until
        // tick() sets its damage to zero when the rise ends.
        core = FlightSpells.body(
                level,
                caster,
                parentSpec(spec, tier > 1),
                origin,
                up,
                null,
                false
        ).heading(up, 0.1F).range(20.0)
                .lifetime(64)
                .hits(caster, damage * 1.25F).sharedHits(volley).quietBody();
        level.addFreshEntity(core);
        FlightCast.sounds(level, spec, origin, false, 0.45F);
    }

    public static void cast(
            ServerLevel level,
            ServerPlayer caster,
            int tier,
            float damage
    ) {
        EffectTicker.add(
                new CrystalReleaseEffect(level, caster, tier, damage)
        );
    }

    static Vec3 releaseOrigin(Vec3 casterEye) {
        return casterEye.add(0.0, EYE_HEIGHT_OFFSET, 0.0);
    }

    static FlightSpec parentSpec(FlightSpec shard, boolean charged) {
        return shard.charged(true, 2.0F)
                .withFigure(FlightSpec.Figure.MARBLE)
                .withBodyLength(CLUSTER_BODY_LENGTH * (charged ? 1.35F : 1.0F))
                .withRoll(0.0F, 1.0F);
    }

    @Override
    public boolean tick() {
        // Ends at age 62, or early when the caster changes level or the core is gone; the core is
        // discarded on every one of these paths before returning true.
        if (age >= RISE_TICKS + RAIN_TICKS
                || caster.level() != level
                || core.isRemoved()) {
            core.discard();
            return true;
        }
        // This check comes before the burst check so that the first burst fires on the same tick
        // the rise stops.
        if (age == RISE_TICKS) {
            core.heading(new Vec3(0.0, 1.0, 0.0), 0.0F);
            context.run(caster, () -> core.hits(caster, 0.0F));
            nextBurst = age;
        }
        if (age >= RISE_TICKS && age == nextBurst) {
            context.run(caster, this::emit);
            // Gaps alternate 3 and 4 ticks, so bursts fall at ages 12, 15, 19, 22 and so on up to
            // 57 and 61, which gives 15 bursts before age 62. burst is incremented only after
            // run() returns.
            nextBurst += (burst++ & 1) == 0 ? 3 : 4;
        }
        age++;
        return false;
    }

    static Vec3 emissionDirection(int burst, int n) {
        // Salts 41, 42 and 43 keep the three h2 values apart. One base angle is drawn per burst.
        // The four shards sit a quarter turn apart from it, each shifted by (h2 - 0.5) times 30
        // degrees. Pitch is 45 degrees plus (h2 - 0.5) times 40.
        double ring = PageCast.h2(burst, 41) * Math.PI * 2.0;
        double yaw = ring + n * Math.PI / 2.0
                + (PageCast.h2(burst * SHARDS_PER_BURST + n, 42) - 0.5)
                * Math.toRadians(30.0);
        double pitch = Math.toRadians(
                RAIN_PITCH_CENTRE + (PageCast.h2(
                        burst * SHARDS_PER_BURST + n,
                        43
                ) - 0.5) * RAIN_PITCH_SPREAD
        );
        // y is -sin(pitch), so a positive pitch points downward, and the vector has unit length.
        // With yaw 0 and pitch 45 degrees it is about (0.707, -0.707, 0).
        return new Vec3(
                Math.cos(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch)
        );
    }

    private void emit() {
        Vec3 origin = core.position();
        for (int n = 0; n < SHARDS_PER_BURST; n++) {
            // The running index carries the keep pattern across bursts. Burst 0 (indices 0 to 3)
            // keeps shards 1 and 2; burst 1 (indices 4 to 7) keeps shards 0, 1 and 3.
            if (!keepShard(burst * SHARDS_PER_BURST + n)) {
                continue;
            }
            Vec3 heading = emissionDirection(burst, n);
            SurgeEntity shard = FlightSpells.body(
                    level,
                    caster,
                    spec,
                    origin,
                    heading,
                    at -> {
                        if (volley.allowImpactSound(level.getGameTime())) {
                            FlightCast.sounds(
                                    level,
                                    spec,
                                    at,
                                    true,
                                    0.45f
                            );
                        }
                    }
            ).heading(heading, SHARD_SPEED).range(SHARD_RANGE)
                    .lifetime(SHARD_LIFETIME).hits(caster, damage)
                    .sharedHits(volley).stopOnHit();
            boolean added = level.addFreshEntity(shard);
            // A launch sound plays only for a shard that entered the world, and only as often as
            // the volley allows.
            if (added && volley.allowLaunchSound("release")) {
                FlightCast.sounds(level, spec, origin, false, 0.45F);
            }
        }
    }
}
