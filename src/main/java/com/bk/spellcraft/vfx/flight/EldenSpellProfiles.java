/*
 * Holds per-spell tuning keyed by a row's key string. apply() layers extra values over a base
 * row's values, and visualSpec() turns a row into a FlightSpec with charged, ribbon and
 * impact-width adjustments. explosion(), directHit() and impactRadius() decide whether a landing
 * deals area or direct damage. emissionTick() gives the barrage a fixed firing schedule, and the
 * table's length also sets the barrage's projectile count in apply(). A key that no switch names
 * gets its input row back from apply(), no explosion, no direct hit and the fallback emission
 * tick.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.ExplosionSize;

/**
 * Per-spell adjustments to spell rows, explosion sizes and visual specs.
 */
public final class EldenSpellProfiles {
    private EldenSpellProfiles() {}

    // Emission tick of each barrage projectile, in order.
    private static final int[] BARRAGE_EMISSIONS = {
        0, 2, 5, 7, 9, 12, 13, 16, 17, 21, 21, 25, 26,
        29, 30, 33, 35, 37, 40, 41, 44, 45
    };

    public static int emissionTick(PageSpells.Row row, int emission, int fallback) {
        // Only the barrage row reads the table; every other row, and any index below 0 or above
        // 21, gets fallback. For example, emission 9 gives 21 and emission 22 gives fallback.
        return row.key.equals("barrage")
            && emission >= 0
            && emission < BARRAGE_EMISSIONS.length
            ? BARRAGE_EMISSIONS[emission]
            : fallback;
    }

    /** Explosion size for a spell row, or null when it does not explode. */
    public static ExplosionSize explosion(PageSpells.Row row, boolean charged) {
        // The greatbow is checked first because it has a fixed size outside the level table.
        if (row.key.equals("lorettas_greatbow")) {
            return ExplosionSize.GREATBOW;
        }
        // Levels 1 to 3 map through ExplosionSize.fromLevel. Charging raises sling and flamefall
        // from 1 to 2 and giants, haima and putrescence from 2 to 3, while fellgod is 3 either
        // way. Level 0 means no explosion, so null is returned.
        int level = switch (row.key) {
            case "sling", "flamefall" -> charged ? 2 : 1;
            case "giants", "haima", "putrescence" -> charged ? 3 : 2;
            case "fellgod" -> 3;
            default -> 0;
        };
        return level == 0 ? null : ExplosionSize.fromLevel(level);
    }

    /** Whether the spell's projectiles strike targets directly. */
    public static boolean directHit(PageSpells.Row row) {
        return switch (row.key) {
            case "pebble", "swift", "great", "cometshard", "comet", "glintarc",
                "nightshard", "nightcomet", "spiral", "stars",
                "shower", "ruin", "burst", "shatter", "barrage", "torrent",
                "release", "rocksling", "collapsing", "gravitywell_shot", "serpent",
                "holyarc", "flyswarm", "pest",
                "rotbreath" -> true;
            default -> false;
        };
    }

    public static double impactRadius(
        PageSpells.Row row,
        boolean charged,
        double fallback
    ) {
        ExplosionSize explosion = explosion(row, charged);
        // An explosion's radius takes precedence; otherwise direct-hit spells report 0 and every
        // other spell gets fallback. Traced: release has no explosion and is direct-hit, so it
        // returns 0.0 whatever fallback is.
        return explosion != null ? explosion.radius()
            : directHit(row) ? 0.0 : fallback;
    }

    public static PageSpells.Row apply(PageSpells.Row input) {
        // Each array alternates key and value; the copy loop below depends on an even length and a
        // String in every key slot.
        Object[] values = switch (input.key) {
            case "release" -> new Object[] {
                "bodyL", 0.23287871F,
                "impactScale", 2.0F
            };
            case "pebble" -> new Object[] {
                "bodyL", 0.23287871F,
                "L", 1.171875F,
                "rw", 0.10F,
                "size", 1.0F,
                "chargedVisualScale", 1.0F,
                "impactScale", 0.5F
            };
            case "swift" -> {
                yield new Object[] {
                    "bodyL", 0.23093806F,
                    "L", 0.73242193F,
                    "rw", 0.0625F,
                    "size", 1.0F,
                    "tier", "small",
                    "fly", 20,
                    "chargedVisualScale", 1.0F,
                    "impactScale", 0.49999923F
                };
            }
            case "flamefall" -> new Object[] {
                "stagger", 0
            };
            case "great" -> new Object[] {
                "bodyL", 0.5433837F,
                "L", 1.7578125F,
                "rw", 0.30F,
                "size", 1.0F,
                "chargedVisualScale", 1.0F,
                "impactScale", 0.5F
            };
            case "cometshard" -> new Object[] {
                "bodyL", 0.8F,
                "L", 0.75F, "rw", 0.1875F,
                "chargedRw", 0.46875F,
                "impactWidth", 1.40625F,
                "chargedImpactWidth", 2.109375F,
                "size", 0.9F, "sx", 1.4F,
                "sats", PageSpells.Sub.of(
                    "n", 2, "r", 0.320F, "L", 0.24F, "spin", 0.26F
                ),
                "fly", 24,
                "pierce", true,
                "chargedDamageScale", 1.30F,
                "chargedVisualScale", 1.10F
            };
            case "comet" -> new Object[] {
                "bodyL", 1.05F,
                "L", 1.00F, "rw", 0.375F,
                "chargedRw", 0.75F,
                "ribbon", 24,
                "impactWidth", 2.8125F,
                "chargedImpactWidth", 2.8125F,
                "size", 0.9F, "sx", 1.5F,
                "sats", PageSpells.Sub.of(
                    "n", 2, "chargedN", 2, "r", 0.450F, "L", 0.30F,
                    "spin", 0.6F
                ),
                "fly", 24,
                "pierce", true,
                "chargedDamageScale", 1.30F,
                "chargedVisualScale", 1.10F
            };
            case "glintarc" -> new Object[] {
                "pierce", true
            };
            case "nightshard" -> new Object[] {
                "school", "stars",
                "bodyL", 0.3464071F,
                "rw", 0.0625F,
                "ribbon", 3,
                "impactWidth", 0.878905F,
                "chargedVisualScale", 1.0F
            };
            case "nightcomet" -> new Object[] {
                "school", "stars",
                "bodyL", 0.41400662F,
                "L", 0.75F, "rw", 0.1875F,
                "chargedRw", 0.46875F,
                "size", 0.8F,
                "impactWidth", 1.40625F,
                "chargedImpactWidth", 2.109375F,
                "pierce", true,
                "chargedDamageScale", 1.30F,
                "chargedVisualScale", 2.0F
            };
            case "spiral" -> new Object[] {
                "fly", 75,
                "orbit", 0.32F,
                "pierce", true,
                "repeatHitTicks", 6,
                "chargedDamageScale", 1.30F
            };
            case "stars" -> new Object[] {
                "animationBound", true,
                "count", 3, "chargedCount", 3,
                "fan", 0.16F,
                "stagger", 2,
                "homing", 1.80F,
                "aimTarget", true,
                "chargedDamageScale", 1.30F
            };
            case "shower" -> new Object[] {
                "animationBound", true,
                "count", 6, "chargedCount", 6,
                "fan", 0.12F,
                "homing", 1.80F, "aimTarget", true,
                "chargedDamageScale", 1.30F
            };
            case "ruin" -> new Object[] {
                "animationBound", true,
                "school", "glint",
                "count", 12, "chargedCount", 12,
                "cone", 0.0F,
                "fan", 0.06F,
                "wobble", 0.40F,
                "speed", 0.65F,
                "homing", 1.80F, "aimTarget", true,
                "chargedDamageScale", 1.30F
            };
            case "barrage" -> new Object[] {
                "path", "stream",
                "cone", 0.12F,
                "fly", 17,
                "stagger", 2,
                // One projectile per emission tick.
                "count", BARRAGE_EMISSIONS.length,
                "chargedCount", BARRAGE_EMISSIONS.length,
                "animationBound", true,
                "speed", 1.50F,
                "lifetimeTicks", 13,
                "range", 19.5F
            };
            case "collapsing" -> new Object[] {
                "count", 9, "chargedCount", 9,
                "stagger", 0,
                "fan", 0.230F,
                "homing", 1.50F,
                "aimTarget", true,
                "pullCaster", true
            };
            case "serpent" -> new Object[] {
                "path", "line", "slither", 0.18F,
                "homing", 1.60F, "aimTarget", true
            };
            case "putrescence" -> {
                yield new Object[] {"school", "frost"};
            }
            case "flyswarm" -> new Object[] {
                "count", 1, "chargedCount", 1, "path", "line", "stagger", 0,
                "cone", 0.0F, "homing", 1.20F, "aimTarget", true,
                "chargedVisualScale", 1.0F
            };
            case "pest" -> {
                yield new Object[] {
                    "homing", 1.20F,
                    "aimTarget", true,
                    "pierce", true
                };
            }
            default -> null;
        };
        // Cube rows must be rebuilt even when they have no tuning values, so the early return
        // below applies only when both checks fail.
        boolean cube = switch (input.key) {
            case "pebble", "swift", "great", "cometshard", "comet",
                "nightshard", "nightcomet", "spiral", "stars",
                "shower", "ruin", "burst", "shatter", "barrage", "torrent",
                "release", "haima" -> true;
            default -> false;
        };
        // In this case the caller's own row instance is returned.
        if (values == null && !cube) {
            return input;
        }
        // The input's entries are copied first, so each tuning pair overrides a matching input
        // key.
        PageSpells.Row row = PageSpells.Row.of(input.key);
        row.v.putAll(input.v);
        if (values != null) {
            for (int i = 0; i < values.length; i += 2) {
                row.v.put((String) values[i], values[i + 1]);
            }
        }
        // This runs after the pairs, so fig and sx here replace any pair values for those keys;
        // cometshard's sx of 1.4, for example, ends as 1.0.
        if (cube) {
            // Cubic figures keep a square section.
            row.v.put("fig", "cube");
            row.v.put("sx", 1.0F);
        }
        return row;
    }

    /**
     * Builds the gravity-well projectile row under its own key from the gravbolt row's values,
     * then adds homing, target aiming and caster pull. directHit() matches this gravitywell_shot
     * key.
     */
    public static PageSpells.Row gravityWell() {
        PageSpells.Row row = PageSpells.Row.of("gravitywell_shot");
        row.v.putAll(PageSpells.row("gravbolt").v);
        row.v.put("homing", 1.50F);
        row.v.put("aimTarget", true);
        row.v.put("pullCaster", true);
        return row;
    }

    public static FlightSpec visualSpec(PageSpells.Row row, boolean charged) {
        // chargedVisualScale defaults to 1.35 when the row omits it; rows such as pebble set it to
        // 1.0 explicitly.
        FlightSpec visual = row.spec().charged(charged, row.f("chargedVisualScale", 1.35F));
        if (row.key.equals("release")) {
            // Release uses the pebble body length, which is the same value apply() gives release
            // as bodyL.
            visual = visual.withBodyLength(PEBBLE_BODY_LENGTH);
        }
        // chargedRw replaces the ribbon width only on charged casts, and only when the row defines
        // it.
        if (charged && row.has("chargedRw")) {
            visual = visual.withRibbonWidth(row.f("chargedRw", visual.rw()));
        }
        if (row.has("impactWidth")) {
            // The authored width is divided by the spec's own live width, 2.4 times burstScale()
            // times size(), and the result becomes the impact scale. With burstScale 1.0 and size
            // 0.9, live is 2.16, and an impactWidth of 1.40625 gives a scale of about 0.651.
            // Charged casts prefer chargedImpactWidth and fall back to impactWidth.
            float authored = charged
                ? row.f("chargedImpactWidth", row.f("impactWidth", 1F))
                : row.f("impactWidth", 1F);
            float live = 2.4F * visual.burstScale() * visual.size();
            visual = visual.withImpactScale(authored / live);
        }
        return visual;
    }

    /**
     * This is a compile-time constant, so visualSpec can use it above its declaration.
     */
    private static final float PEBBLE_BODY_LENGTH = 0.23287871F;
}
