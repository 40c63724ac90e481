package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.power.Impact;
import com.epicfightaddon.api.ExternalHitPoise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Poise & Stance integration: hands a spell's {@link Impact} to the optional
 * {@code ExternalHitPoise} API as poise and stance damage, staging the
 * matching stagger reaction around the call.
 */
public final class PoiseStanceIntegration {

    /** Multiplier applied to an impact's poise before it is handed to Poise & Stance. */
    public static final double SPELL_POISE_SCALE = 2.25;

    private static final String POISE_MOD_ID = "epicfight_poise";

    /** null = not yet probed; the first read settles it. */
    private static volatile Boolean apiPresent;

    private PoiseStanceIntegration() {}

    /** Is the poise mod installed with its API? One switch. */
    public static boolean isLoaded() {
        // The volatile field is read once. Concurrent first calls may both probe and both warn;
        // they reach the same answer.
        Boolean probed = apiPresent;
        if (probed == null) apiPresent = probed = probe();
        return probed;
    }

    /**
     * Loaded is not enough: an older poise mod has no
     * {@code com.epicfightaddon.api} package, so the API class is looked up
     * once here. A later {@link LinkageError} in {@link Bridge} turns the
     * switch off for the session.
     */
    private static boolean probe() {
        if (!ModList.get().isLoaded(POISE_MOD_ID)) return false;
        try {
            // Passing false looks the class up without initializing it. Any Throwable counts as
            // absent, including linkage errors.
            Class.forName("com.epicfightaddon.api.ExternalHitPoise", false,
                    PoiseStanceIntegration.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            // Any failure here means the bridge carries nothing.
            SpellCraftMod.LOGGER.warn("Poise & Stance is installed but too old for this mod's poise/stance bridge - "
                    + "spells work, but they take nothing off poise or stance. Update it to 3.2.0 or newer.");
            return false;
        }
    }

    /** Bounds of {@link #effectShare}. */
    public static final double EFFECT_SHARE_FLOOR = 0.75;
    public static final double EFFECT_SHARE_CEILING = 2.0;

    /**
     * The hit's damage as a share of the attacker's attack damage, clamped to
     * [{@link #EFFECT_SHARE_FLOOR}, {@link #EFFECT_SHARE_CEILING}]. The floor
     * when the attacker is missing, the damage is not positive, or the
     * attacker has no attack damage.
     */
    public static double effectShare(LivingEntity attacker, float damage) {
        // Degenerate inputs give the floor rather than 0, so a scaled effect never drops below
        // 0.75 of itself.
        if (attacker == null || damage <= 0.0F) return EFFECT_SHARE_FLOOR;
        AttributeInstance attack = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        double weapon = attack == null ? 0.0 : attack.getValue();
        // The guard avoids dividing by a zero or near-zero weapon value.
        if (weapon <= 1.0E-4) return EFFECT_SHARE_FLOOR;
        // With weapon damage 8: a damage of 12 gives 1.5, 4 gives 0.5 raised to 0.75, and 30 gives
        // 3.75 capped at 2.0.
        return Math.max(EFFECT_SHARE_FLOOR, Math.min(EFFECT_SHARE_CEILING, damage / weapon));
    }

    /**
     * Applies the attacker's current {@link Impact} to {@code target}, hit
     * from the target's own position. A no-op when either party is null or
     * the damage is not positive.
     */
    public static void effectHit(LivingEntity target, LivingEntity attacker, float damage) {
        if (target == null || attacker == null || damage <= 0.0F) return;
        // Because the origin is the target's own position, it has no horizontal offset, so
        // hitOrigin always falls back to the attacker's position here.
        impactHit(target, attacker, Impact.current(attacker), target.position());
    }

    /**
     * Reports a hit with zero poise and zero stance, so Poise & Stance still
     * registers the attacker striking the target. Server side only.
     */
    public static void acknowledgeHit(LivingEntity target, LivingEntity attacker) {
        if (target == null || attacker == null || target.level().isClientSide || !isLoaded()) return;
        // The attacker's position is given as the origin, and no stagger is staged.
        Bridge.fixedHit(target, attacker, 0.0, 0.0, false, attacker.position());
    }

    /**
     * Game time at which a per-second impact last applied poise, keyed
     * attacker/target, so such impacts apply at most once every 20 ticks.
     * Read-then-write in {@link #impactHit}; the worst race is one extra poise hit.
     */
    private static final Map<String, Long> LAST_PER_SECOND = new ConcurrentHashMap<>();

    /**
     * Hands an {@link Impact} band to Poise & Stance for {@code target}, with
     * {@code from} as the hit's origin. A no-op off the server, when the
     * bridge is absent, the band is none, or any party is null.
     */
    public static void impactHit(LivingEntity target, LivingEntity attacker, Impact impact, Vec3 from) {
        if (target == null || attacker == null || impact == null || impact.none()
                || target.level().isClientSide || !isLoaded()) return;
        if (impact.perSecond()) {
            long now = target.level().getGameTime();
            // The key is ordered, so A hitting B and B hitting A are throttled separately.
            String key = attacker.getUUID() + "/" + target.getUUID();
            Long last = LAST_PER_SECOND.get(key);
            // 20 game ticks is one second at the normal tick rate.
            if (last != null && now - last < 20L) return;   // under a second since the last one
            LAST_PER_SECOND.put(key, now);
            // The sweep removes only entries older than 200 ticks. If more than 4096 recent
            // entries remain, it runs on every later per-second hit.
            if (LAST_PER_SECOND.size() > 4096)   // stale sweep, bound the growth
                LAST_PER_SECOND.entrySet().removeIf(e -> now - e.getValue() > 200L);
        }
        // The reaction level can differ when the target is a player.
        int sourceLevel = impact.reactionLevel(target instanceof Player);
        boolean longStagger = SpellStaggerReactions.longFallback(sourceLevel, impact.longStagger());
        Vec3 origin = hitOrigin(target, attacker, from);
        // Stage the stagger reaction for this hit and clear it once the hit is delivered.
        boolean staged = SpellStaggerReactions.stage(target, sourceLevel, origin);
        try {
            Bridge.fixedHit(target, attacker,
                    impact.poise() * SPELL_POISE_SCALE, impact.stance(),
                    longStagger, origin);
        } finally {
            if (staged) SpellStaggerReactions.clear(target);
        }
    }

    /**
     * The hit's origin: {@code from} when it is finite and not straight above
     * or below the target, else the attacker's position.
     */
    private static Vec3 hitOrigin(LivingEntity target, LivingEntity attacker, Vec3 from) {
        if (from == null || !Double.isFinite(from.x())
                || !Double.isFinite(from.y())
                || !Double.isFinite(from.z())) return attacker.position();
        Vec3 at = target.position();
        double dx = from.x() - at.x();
        double dz = from.z() - at.z();
        // A squared threshold of 1e-12 is about 1e-6 blocks horizontally. A point straight above
        // or below gives no usable direction, so the attacker's position is used.
        return dx * dx + dz * dz <= 1.0E-12 ? attacker.position() : from;
    }

    /**
     * The only references to the poise mod's classes. A {@link LinkageError}
     * from the API turns the bridge off for the session and is logged.
     */
    private static final class Bridge {

        /** Applies fixed poise and stance amounts to the target. */
        static void fixedHit(LivingEntity target, LivingEntity attacker, double poise, double stance,
                boolean longStagger, Vec3 from) {
            try {
                // Only LinkageError is caught; any other exception reaches the caller.
                ExternalHitPoise.fixed(target, attacker, poise, stance, longStagger, from);
            } catch (LinkageError e) {
                // With the switch off, isLoaded() is false, and later hits return before reaching
                // the bridge. The failed hit is not retried.
                PoiseStanceIntegration.apiPresent = Boolean.FALSE;
                SpellCraftMod.LOGGER.warn("Poise & Stance rejected a spell hit ({}) - disabling poise from this mod's spells for this session. Update it to 3.4.2 or newer.", e.toString());
            }
        }

        /** Applies poise and stance scaled from the attacker's weapon. */
        static void externalHit(LivingEntity target, LivingEntity attacker, double poiseMultiplier,
                double stanceMultiplier) {
            try {
                ExternalHitPoise.weaponScaled(target, attacker, poiseMultiplier,
                        stanceMultiplier);
            } catch (LinkageError e) {
                PoiseStanceIntegration.apiPresent = Boolean.FALSE;
                SpellCraftMod.LOGGER.warn("Poise & Stance rejected a spell hit ({}) - disabling poise from this mod's spells for this session. Update it to 3.2.0 or newer.", e.toString());
            }
        }
    }
}
