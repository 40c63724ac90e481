/*
 * Launches thrown projectiles on an arc: throwArc tilts the aim upward before launch, then a
 * repeating Spectacle callback subtracts GRAVITY from the projectile's velocity on each step until
 * it is removed.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.vfx.effect.Spectacle;
import com.bk.spellcraft.vfx.entity.SurgeEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public abstract class ThrownSpell extends Spell {

    public static final int RELEASE_TICKS = 10;
    // Throw chain window in ticks.
    public static final int CHAIN_TICKS = 20;
    private static final double GRAVITY = 0.05, LOFT = 0.22;

    protected ThrownSpell(String id) { super(id); }

    @Override public final AnimationGroup group() { return AnimationGroup.THROW; }

    /** A throw is a charged windup — see {@link ChargeProfile}. */
    @Override public ChargeProfile charge() { return new ChargeProfile(14, 34, 2); }

    @Override public int castDelay() { return RELEASE_TICKS; }
    @Override public int chainOpenTicks() { return CHAIN_TICKS; }

    /// Launches the projectile along the aim with a small upward loft, then applies gravity each tick.
    protected static void throwArc(ServerLevel level, ServerPlayer caster, SurgeEntity proj,
                                            Vec3 aim, float speed) {
        // Adding LOFT to y before normalizing tilts the launch upward; a flat aim (1,0,0) becomes
        // about (0.977,0.215,0).
        proj.heading(aim.add(0, LOFT, 0).normalize(), speed);
        com.bk.spellcraft.vfx.effect.Spectacle.at(level, caster, proj.position(), 0f)
                .repeat(1, 60, 1, (s, t) -> {
                    // A removed projectile is left alone, so the callback stops bending it.
                    if (proj.isRemoved()) return;
                    Vec3 v = proj.getDeltaMovement().add(0, -GRAVITY, 0);
                    // A near-zero velocity is skipped because normalizing it gives no usable
                    // direction.
                    if (v.lengthSqr() < 1e-6) return;
                    // heading takes a unit direction and a speed, so the pulled-down velocity is
                    // split into both.
                    proj.heading(v.normalize(), (float) v.length());
                }).play();
    }
}
