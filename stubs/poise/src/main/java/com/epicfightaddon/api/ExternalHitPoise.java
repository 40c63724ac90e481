// Stand-in for Poise & Stance's ExternalHitPoise (the add-on isn't available here): records every hit and its amounts.
package com.epicfightaddon.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class ExternalHitPoise {
    private static final List<Hit> HITS = new ArrayList<>();

    private ExternalHitPoise() {
    }

    /**
     * One hit as Poise & Stance received it. reaction is the stagger reaction staged for the target at
     * that moment (null when none was staged).
     */
    public record Hit(LivingEntity target, LivingEntity attacker, double poise, double stance,
                      boolean longStagger, Vec3 from, String reaction, long gameTime) {
    }

    /** A hit with fixed poise and stance amounts. */
    public static void fixed(LivingEntity target, LivingEntity attacker, double poise, double stance,
                             boolean longStagger, Vec3 from) {
        StaggerReactions.Staged staged = StaggerReactions.staged(target);
        record(new Hit(target, attacker, poise, stance, longStagger, from,
                staged == null ? null : staged.reaction(), target.level().getGameTime()));
    }

    /** A hit whose poise and stance are the attacker's attack damage times the multipliers. */
    public static void weaponScaled(LivingEntity target, LivingEntity attacker, double poiseMultiplier,
                                    double stanceMultiplier) {
        AttributeInstance attack = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        double weapon = attack == null ? 0.0 : attack.getValue();
        StaggerReactions.Staged staged = StaggerReactions.staged(target);
        record(new Hit(target, attacker, weapon * poiseMultiplier, weapon * stanceMultiplier, false,
                attacker.position(), staged == null ? null : staged.reaction(), target.level().getGameTime()));
    }

    private static synchronized void record(Hit hit) {
        HITS.add(hit);
    }

    /** Every hit received so far, oldest first. */
    public static synchronized List<Hit> hits() {
        return List.copyOf(HITS);
    }
}
