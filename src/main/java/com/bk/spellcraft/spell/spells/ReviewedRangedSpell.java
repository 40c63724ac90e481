package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.ReviewedRangedCasts;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * <p>Reviewed ranged spells: Lightning Spear and Loretta's Greatbow, each cast
 * through its own row. The greatbow bursts with the {@code GREATBOW} radius
 * and reaches 48 blocks; the spear has no burst and reaches 24.</p>
 */
public final class ReviewedRangedSpell extends Spell {

    /** {@code true} for Lightning Spear, {@code false} for Loretta's Greatbow. */
    private final boolean lightning;

    /**
     * @param lightning {@code true} for the lightning-spear row, {@code false} for the greatbow.
     */
    public ReviewedRangedSpell(boolean lightning) {
        // The flag picks the registered id, name, animation group, cost, damage, row, burst radius
        // and reach.
        super(lightning ? "lightning_spear" : "lorettas_greatbow");
        this.lightning = lightning;
    }

    @Override public String displayName() {
        return lightning ? "Lightning Spear" : "Loretta's Greatbow";
    }
    @Override public AnimationGroup group() {
        return lightning ? AnimationGroup.THROW : AnimationGroup.STAFF_SWING;
    }
    @Override public Mobility mobility() { return Mobility.LOCKED; }
    /**
     * A single fixed stage, so the stage argument of cast is never read.
     */
    @Override public ChargeProfile charge() { return ChargeProfile.fixed(1); }
    @Override public float baseManaCost() { return lightning ? 18f : 24f; }

    @Override public float baseDamage() {
        return lightning ? 9.236842f : 10.657895f;
    }

    @Override
    public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                     CastHand hand, int stage) {
        // When there is no emission cue, no projectile is cast.
        if (CastRelease.emissionCue(caster) == null) return;
        // The spear passes a burst radius of 0 and a reach of 24. The greatbow passes the GREATBOW
        // radius and a reach of 48.
        PageCast.cast(level, caster, ReviewedRangedCasts.row(lightning),
                1, damage(),
                lightning ? 0.0 : ExplosionSize.GREATBOW.radius(),
                lightning ? 24.0 : 48.0, null);
    }
}
