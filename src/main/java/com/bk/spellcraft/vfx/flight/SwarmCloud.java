/*
 * Server-side damage cloud. spawn sends the render field and registers an instance with
 * EffectTicker, whose tick runs a pulse every HIT_INTERVAL ticks over LIFETIME ticks, which makes
 * ages 0, 6, 12, 18, 24 and 30. Each pulse runs through a DelayedCast built once in the
 * constructor. It damages the living targets within the current radius, puts back their prior
 * velocity and applies bleed buildup.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.power.DelayedCast;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.power.SpellStatus;
import com.bk.spellcraft.spell.CastAim;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.effect.EffectTicker;
import com.bk.spellcraft.vfx.effect.TickingEffect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Damage-over-time cloud that hurts and bleeds targets in range every few ticks. */
public final class SwarmCloud implements TickingEffect {
    public static final int LIFETIME = 32;
    public static final int HIT_INTERVAL = 6;

    public static final float BLOOD_BUILDUP = 4.0f;
    public static final float CHILD_DAMAGE_RATIO = 0.28846154f;
    private final ServerLevel level;
    private final LivingEntity caster;
    private final LivingEntity firstContact;
    private final Vec3 at;
    private final float damage;
    private final Impact impact;
    private final DelayedCast delayedCast;
    private int age;

    public SwarmCloud(ServerLevel level, LivingEntity caster, Vec3 at, float damage, LivingEntity firstContact) {
        this.level = level;
        this.caster = caster;
        this.at = at;
        this.damage = damage;
        this.firstContact = firstContact; // identity only; compared, never dereferenced
        Impact live = Impact.current(caster);
        // Only stance and poise are copied from the caster's live Impact at creation, so later
        // pulses use these values.
        this.impact = new Impact(live.stance(), live.poise(), false, false);
        // Capture the caster's aim once for every pulse.
        this.delayedCast = new DelayedCast(impact, SpellPower.stage(), CastAim.snapshot(caster));
    }

    /** Spawn a swarm with its renderer and server damage ticker. */
    public static void spawn(ServerLevel level, LivingEntity caster, FlightSpec spec,
                             Vec3 at, float damage, LivingEntity firstContact) {
        // The renderer is given the same interval and lifetime constants as the damage ticker.
        FlightPacket.field(level, spec, at, HIT_INTERVAL, LIFETIME, 1.4f,
                1.0f, 0f, 0f, false);
        EffectTicker.add(new SwarmCloud(level, caster, at, damage, firstContact));
    }

    /** Cloud radius, growing from 0.6 to 1.4 over the first 12 ticks. */
    public static double radiusAt(int age) {
        // The full radius is reached at 32 × 0.375 = 12 ticks. For example, age 6 gives 0.6 + 0.8
        // × 0.5 = 1.0.
        return 0.6 + 0.8 * Math.min(1.0, Math.max(0, age) / (LIFETIME * 0.375));
    }

    @Override
    public boolean tick() {
        // The cloud also ends early once the caster is in a different level.
        if (age >= LIFETIME || caster.level() != level) return true;
        if (age % HIT_INTERVAL == 0) {
            delayedCast.run(caster, () -> {
                for (LivingEntity living : Bursts.targets(level, caster, at, radiusAt(age))) {
                    // Pulses after the first do strike the first-contact target.
                    if (age == 0 && living == firstContact) continue; // skip the first-contact target on the opening pulse
                    Vec3 knockback = living.getDeltaMovement();
                    if (damage > 0f) Bursts.hurtOne(caster, living, damage);
                    // Undo the knockback from the hit.
                    living.setDeltaMovement(knockback);
                    // Clearing hurtMarked keeps the velocity change from the hit from being
                    // flagged for sync.
                    living.hurtMarked = false;
                    SpellStatus.bleed(living, caster, BLOOD_BUILDUP);
                }
            });
        }
        // Returns true after the tick at age 31, so the cloud ends after 32 ticks.
        return ++age >= LIFETIME;
    }
}
