package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.compat.irons.IronCastingAnimations;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.power.CastingPoiseProfile;
import com.bk.spellcraft.spell.ChargeTracker;
import com.bk.spellcraft.spell.NpcCasting;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.staff.CarianForm;
import com.bk.spellcraft.staff.CastGlow;
import com.epicfightaddon.api.AnimationPoiseBonuses;
import com.er.combat.ChargeClips;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Casting-state poise bonuses for Poise &amp; Stance, registered through its
 * {@code AnimationPoiseBonuses} exact-context API.
 *
 * <p>Players get Epic Spellcraft's own casting profiles first and, when Armaments is present, a
 * flat bonus for Carian staff forms ({@link Carian}). Other entities use the spell their NPC cast
 * is on.
 */
public final class SpellPoise {

    private SpellPoise() {}

    public static void register() {
        // Return before touching Bridge, because loading it resolves AnimationPoiseBonuses, which
        // cannot link without Poise & Stance.
        if (!PoiseStanceIntegration.isLoaded()) return;
        try {
            Bridge.register();
        } catch (LinkageError e) {
            // LinkageError, not just ReflectiveOperationException: the poise jar can be present
            // without the context-bonus API, which surfaces as a linkage failure. Treat it as
            // "API missing".
            SpellCraftMod.LOGGER.warn("Poise & Stance has no context-bonus API ({}) - the casts grant no poise. Update Poise to the current release.", e.toString());
        }
    }

    // ------------------------------------------------------------------
    // Shared policy (cast seconds -> poise profile)
    // ------------------------------------------------------------------

    /**
     * The seconds a cast takes by its {@link SourceStages} plan: the normal stage's release point
     * plus its transition, a distinct "launch" entry stage's handoff and transition, and any
     * positive early-release time. Without a plan or a normal stage this is {@code fallback}.
     */
    public static double castSeconds(SourceStages.Plan plan, double fallback) {
        if (plan == null || plan.normalStage() == null) return fallback;
        var normal = plan.normalStage();
        // A negative release point counts as zero, so only the transition is left. Example:
        // release 0.6 plus transition 0.15 gives 0.75 seconds.
        double seconds = Math.max(0.0F, normal.release())
                + normal.full().get().getTransitionTime();
        var entry = plan.stage("launch");
        // The launch stage is added only when it has no release of its own, hands off after a
        // positive time, and is a different logical stage, so the normal stage is never counted
        // twice. Example: 0.75, plus handoff 0.4 and transition 0.1, plus early release 0.2, gives
        // 1.45 seconds.
        if (entry != null && entry.release() < 0.0F && entry.handoff() > 0.0F && !entry.logical().equals(normal.logical())) {
            seconds += entry.handoff() + entry.full().get().getTransitionTime();
        }
        // A negative early-release time adds nothing.
        seconds += Math.max(0.0F, plan.earlyReleaseAt());
        return seconds;
    }

    /**
     * The baseline profile for {@code spell}, by its group and its stage-driven cast length
     * (the cast delay in ticks when it has no stages).
     */
    public static CastingPoiseProfile profile(Spell spell) {
        // The kind codes are 2 for ground strikes, 1 for melee spews and 0 for every other group.
        int kind = switch (spell.group()) {
            case GROUND_STRIKE -> 2;
            case MELEE_SPEW -> 1;
            default -> 0;
        };
        // Without stages, the cast delay is converted from ticks to seconds at 20 ticks per
        // second, so 30 ticks gives 1.5 seconds.
        return CastingPoiseProfile.select(spell.id(), castSeconds(SourceStages.of(spell.id(), true), spell.castDelay() / 20.0D), kind);
    }

    // ------------------------------------------------------------------
    // Epic Spellcraft's own casters
    // ------------------------------------------------------------------

    /**
     * The casting-state bonus for {@code player}, or {@code null}. Dead or stunned players, and
     * players without an Epic Fight patch, get none; Iron's casting animations take precedence
     * over a charging or committed spell.
     */
    public static CastingPoiseProfile castingBonus(ServerPlayer player) {
        if (!player.isAlive()) return null;
        ServerPlayerPatch epic = EpicFightCapabilities.getServerPlayerPatch(player);
        if (epic == null || epic.isStunned()) return null;
        // An Iron's casting profile wins even while an Epic Spellcraft spell is charging.
        CastingPoiseProfile iron = IronCastingAnimations.castingPoise(player);
        if (iron != null) return iron;
        // A charging spell takes precedence over the committed spell from CastGlow.
        Spell spell = ChargeTracker.chargingSpell(player);
        if (spell == null) spell = CastGlow.spell(player);
        return spell == null ? null : profile(spell);
    }

    // ------------------------------------------------------------------
    // Poise & Stance integration, kept in a nested class so its API types
    // are only resolved once the presence check above has passed.
    // ------------------------------------------------------------------

    /** The only class touching {@link AnimationPoiseBonuses}; see {@link #register}. */
    private static final class Bridge {

        /**
         * This id is the key the bonus is registered under with Poise & Stance.
         */
        private static final ResourceLocation CASTING = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "casting");

        static void register() {
            AnimationPoiseBonuses.registerExactContext(CASTING, Bridge::of);
        }

        static AnimationPoiseBonuses.Bonus of(LivingEntity attacker) {
            if (attacker instanceof ServerPlayer player) {
                CastingPoiseProfile profile = castingBonus(player);
                // A casting profile replaces the Carian bonus; the two never stack.
                if (profile != null) {
                    return new AnimationPoiseBonuses.Bonus(profile.extraPoise(), profile.hyperArmor());
                }
                // Carian staff forms add flat poise (no hyper-armor) while swinging or charging;
                // only checked when Armaments is present.
                if (ArmamentsLink.present()) {
                    int amount = Carian.poise(player);
                    if (amount > 0) {
                        return new AnimationPoiseBonuses.Bonus(amount, false);
                    }
                }
                return null;
            }
            // Non-players never get the Carian bonus, only the profile of the spell their NPC cast
            // is on.
            Spell spell = NpcCasting.spell(attacker);
            CastingPoiseProfile profile = spell == null ? null : SpellPoise.profile(spell);
            return profile == null ? null : new AnimationPoiseBonuses.Bonus(profile.extraPoise(), profile.hyperArmor());
        }
    }

    /** Flat poise for a held Carian staff form during an attack swing or a charge. */
    private static final class Carian {

        static int poise(ServerPlayer player) {
            CarianForm form = CarianForm.of(player.getMainHandItem());
            if (form == null) return 0;
            ServerPlayerPatch epic = EpicFightCapabilities.getServerPlayerPatch(player);
            if (epic == null) return 0;
            boolean swinging = false;
            try {
                AnimationPlayer play = epic.getAnimator().getPlayerFor(null);
                // Only an attack animation that is still playing counts as a swing.
                swinging = play != null && !play.isEmpty() && !play.isEnd()
                        && play.getAnimation().get() instanceof AttackAnimation;
            } catch (RuntimeException e) {
                // Animator state unavailable; treat as not swinging.
            }
            // Charging qualifies on its own, even without a swing.
            if (!swinging && !ChargeClips.isCharging((LivingEntityPatch) epic)) return 0;
            // The Knight form gets 60; every other form gets 40.
            return form == CarianForm.KNIGHT ? 60 : 40;
        }
    }
}
