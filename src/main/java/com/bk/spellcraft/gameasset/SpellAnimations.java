/*
 * Registers the mod's biped casting clips with Epic Fight's animation registry and keeps each one
 * in a public static accessor that the rest of the mod plays. register runs one builder under the
 * bks_spellcraft namespace. Each nextAccessor call pairs a clip path with a factory (cast,
 * chargeHold, stream, castBoth, groundChargeHold, strike or spewStrike) that builds the animation
 * and, on the client, adds SpellCastLayer's arm layering. The same builder is then passed to
 * SpellMotions and FailedCastAnimations, so their clips join this registration. Until register has
 * run, every accessor field here is null; castClips copes with that by skipping nulls, and
 * ironProfile only forwards to SpellMotions.
 */
package com.bk.spellcraft.gameasset;

import com.bk.spellcraft.client.SpellCastLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Casting clips on the biped armature. On the client each clip is layered over the
 * base stance through {@link SpellCastLayer}.
 */
public final class SpellAnimations {

    public static final float FREE_TURN = 0.3F;

    /** One-handed staff swing and charge-swing clips. */
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_SWING1_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_SWING1_LEFT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_SWING2_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_SWING2_LEFT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_CHARGE_SWING1_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_CHARGE_SWING1_LEFT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_CHARGE_SWING2_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_CHARGE_SWING2_LEFT;

    /** One-handed forward stream hold. */
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_FORWARD_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> STAFF_FORWARD_LEFT;

    public static AnimationManager.AnimationAccessor<StaticAnimation> BUFF;
    public static AnimationManager.AnimationAccessor<StaticAnimation> GROUND_CHARGE;
    public static AnimationManager.AnimationAccessor<ActionAnimation> GROUND_STRIKE;

    /** Charged spew clips. */
    public static AnimationManager.AnimationAccessor<StaticAnimation> SPEW_CHARGE_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> SPEW_CHARGE_LEFT;
    public static AnimationManager.AnimationAccessor<ActionAnimation> SPEW_RIGHT;
    public static AnimationManager.AnimationAccessor<ActionAnimation> SPEW_LEFT;

    /** Charge-throw and throw clips. */
    public static AnimationManager.AnimationAccessor<StaticAnimation> THROW_CHARGE_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> THROW_CHARGE_LEFT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> THROW_RIGHT;
    public static AnimationManager.AnimationAccessor<StaticAnimation> THROW_LEFT;

    /** Every registered cast clip, skipping those not yet registered. */
    public static List<AnimationManager.AnimationAccessor<? extends StaticAnimation>> castClips() {
        List<AnimationManager.AnimationAccessor<? extends StaticAnimation>> all = new ArrayList<>();
        // Arrays.asList accepts the null fields, so the null check below, not the list
        // construction, is what drops unregistered clips.
        for (AnimationManager.AnimationAccessor<? extends StaticAnimation> a : Arrays.asList(
                STAFF_SWING1_RIGHT, STAFF_SWING1_LEFT, STAFF_SWING2_RIGHT, STAFF_SWING2_LEFT,
                STAFF_CHARGE_SWING1_RIGHT, STAFF_CHARGE_SWING1_LEFT,
                STAFF_CHARGE_SWING2_RIGHT, STAFF_CHARGE_SWING2_LEFT,
                STAFF_FORWARD_RIGHT, STAFF_FORWARD_LEFT,
                BUFF, GROUND_CHARGE,
                SPEW_CHARGE_RIGHT, SPEW_CHARGE_LEFT,
                THROW_CHARGE_RIGHT, THROW_CHARGE_LEFT, THROW_RIGHT, THROW_LEFT)) {
            if (a != null) all.add(a);
        }
        return all;
    }

    private SpellAnimations() {}

    /// Charge and release clips with the release clip time and recovery, plus the
    /// source stage plan when one exists.
    public record IronProfile(
            AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> release,
            float releaseClipTime,
            float recovery,
            SourceStages.Plan source) {
        /**
         * Convenience constructor for profiles with no source stage plan; source is left null, so
         * readers of the record must check it before use.
         */
        public IronProfile(AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
                AnimationManager.AnimationAccessor<? extends StaticAnimation> release,
                float releaseClipTime,
                float recovery) {
            this(charge, release, releaseClipTime, recovery, null);
        }
    }

    /**
     * Delegates to SpellMotions.ironProfile, which returns null when its scope selection, motion
     * lookup or stage plan lookup finds nothing.
     */
    public static IronProfile ironProfile(String spellId, String schoolId, String castType, boolean rightHand) {
        return SpellMotions.ironProfile(spellId, schoolId, castType, rightHand);
    }

    /**
     * Every field below is assigned only inside the builder callback, so the accessors exist only
     * once the registry event has been handled.
     */
    public static void register(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder("bks_spellcraft", builder -> {
            // The boolean passed to each factory picks the arm SpellCastLayer layers on the
            // client: true for the right-side clip, false for the left.
            STAFF_SWING1_RIGHT = builder.nextAccessor("biped/staff_swing/biped_staff_swing1_right",
                    a -> cast(a, true));
            STAFF_SWING1_LEFT = builder.nextAccessor("biped/staff_swing/biped_staff_swing1_left",
                    a -> cast(a, false));
            STAFF_SWING2_RIGHT = builder.nextAccessor("biped/staff_swing/biped_staff_swing2_right",
                    a -> cast(a, true));
            STAFF_SWING2_LEFT = builder.nextAccessor("biped/staff_swing/biped_staff_swing2_left",
                    a -> cast(a, false));
            STAFF_CHARGE_SWING1_RIGHT = builder.nextAccessor(
                    "biped/staff_swing/biped_staff_charge_swing1_right", a -> chargeHold(a, true));
            STAFF_CHARGE_SWING1_LEFT = builder.nextAccessor(
                    "biped/staff_swing/biped_staff_charge_swing1_left", a -> chargeHold(a, false));
            STAFF_CHARGE_SWING2_RIGHT = builder.nextAccessor(
                    "biped/staff_swing/biped_staff_charge_swing2_right", a -> chargeHold(a, true));
            STAFF_CHARGE_SWING2_LEFT = builder.nextAccessor(
                    "biped/staff_swing/biped_staff_charge_swing2_left", a -> chargeHold(a, false));

            STAFF_FORWARD_RIGHT = builder.nextAccessor(
                    "biped/staff_forward/biped_staff_forward_right", a -> stream(a, true));
            STAFF_FORWARD_LEFT = builder.nextAccessor(
                    "biped/staff_forward/biped_staff_forward_left", a -> stream(a, false));

            // The buff clip has no side; castBoth layers it over both arms.
            BUFF = builder.nextAccessor("biped/buff/biped_buff", SpellAnimations::castBoth);

            // The ground charge uses the freezing ChargeHoldAnimation with the ground-charge
            // layer, while the strike that follows is an ActionAnimation with no client layer at
            // all.
            GROUND_CHARGE = builder.nextAccessor(
                    "biped/ground_strike/biped_staff_ground_charge",
                    SpellAnimations::groundChargeHold);
            GROUND_STRIKE = builder.nextAccessor("biped/ground_strike/biped_staff_ground_strike",
                    SpellAnimations::strike);

            SPEW_CHARGE_RIGHT = builder.nextAccessor("biped/spew/biped_spew_charge_right",
                    a -> chargeHold(a, true));
            SPEW_CHARGE_LEFT = builder.nextAccessor("biped/spew/biped_spew_charge_left",
                    a -> chargeHold(a, false));
            SPEW_RIGHT = builder.nextAccessor("biped/spew/biped_spew_right",
                    a -> spewStrike(a, true));
            SPEW_LEFT = builder.nextAccessor("biped/spew/biped_spew_left",
                    a -> spewStrike(a, false));

            THROW_CHARGE_RIGHT = builder.nextAccessor("biped/throw/biped_charge_throw_right",
                    a -> chargeHold(a, true));
            THROW_CHARGE_LEFT = builder.nextAccessor("biped/throw/biped_charge_throw_left",
                    a -> chargeHold(a, false));
            THROW_RIGHT = builder.nextAccessor("biped/throw/biped_throw_right",
                    a -> cast(a, true));
            THROW_LEFT = builder.nextAccessor("biped/throw/biped_throw_left",
                    a -> cast(a, false));
            // SpellMotions and FailedCastAnimations register into this same builder after the
            // fixed clips, so their accessors share the bks_spellcraft namespace. SpellMotions
            // also clears and reloads its tables from the casting profiles each time this runs.
            SpellMotions.register(builder);
            FailedCastAnimations.register(builder);
        });
    }

    /**
     * Plain cast clip with the same constructor values as the other NativeCastAnimation factories
     * here. Only on the client does it get the one-sided cast layer.
     */
    private static StaticAnimation cast(AnimationManager.AnimationAccessor<StaticAnimation> accessor, boolean rightSide) {
        StaticAnimation anim = new NativeCastAnimation(0.15F, false, accessor, Armatures.BIPED);
        // The dist check keeps SpellCastLayer, a client-package class, from being called on a
        // dedicated server. The server still builds the same animation object for its timing and
        // states.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.apply(anim, rightSide);
        }
        return anim;
    }

    static StaticAnimation castBoth(AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
        StaticAnimation anim = new NativeCastAnimation(0.15F, false, accessor, Armatures.BIPED);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.applyBoth(anim);
        }
        return anim;
    }

    /**
     * Ground strike, where the 0.65 passed to the constructor is also where the movement-locked
     * window starts. Turning stays unlocked for the first 0.3 s, and PLANTED_CAST covers 0 to 0.9
     * s. From 0.65 s to 0.9 s movement is locked and living motion stops updating, so the caster
     * can still turn early on but is held in place at the end.
     */
    static ActionAnimation strike(AnimationManager.AnimationAccessor<ActionAnimation> accessor) {
        ActionAnimation anim = new ActionAnimation(0.15F, 0.65F,
                accessor, Armatures.BIPED);
        anim.addProperty(AnimationProperty.ActionAnimationProperty.STOP_MOVEMENT, true);
        anim.newTimePair(0.0F, 0.3F)
                .addState(EntityState.TURNING_LOCKED, false);
        anim.newTimePair(0.0F, 0.9F)
                .addState(SourceLocomotion.PLANTED_CAST, true);
        anim.newTimePair(0.65F, 0.9F)
                .addState(EntityState.MOVEMENT_LOCKED, true)
                .addState(EntityState.UPDATE_LIVING_MOTION, false);
        return anim;
    }

    /**
     * Same state layout as strike on a shorter clock: turning is free for 0 to 0.3 s and the
     * caster is planted for 0 to 0.5 s. Movement is locked and living motion frozen for 0.35 to
     * 0.5 s, matching the 0.35 constructor argument. Unlike strike, it gets a sided spew layer on
     * the client.
     */
    static ActionAnimation spewStrike(AnimationManager.AnimationAccessor<ActionAnimation> accessor, boolean rightSide) {
        ActionAnimation anim = new ActionAnimation(0.15F, 0.35F,
                accessor, Armatures.BIPED);
        anim.addProperty(AnimationProperty.ActionAnimationProperty.STOP_MOVEMENT, true);
        anim.newTimePair(0.0F, 0.3F)
                .addState(EntityState.TURNING_LOCKED, false);
        anim.newTimePair(0.0F, 0.5F)
                .addState(SourceLocomotion.PLANTED_CAST, true);
        anim.newTimePair(0.35F, 0.5F)
                .addState(EntityState.MOVEMENT_LOCKED, true)
                .addState(EntityState.UPDATE_LIVING_MOTION, false);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.applySpew(anim, rightSide);
        }
        return anim;
    }

    /**
     * The staff, spew and throw charge clips all use ChargeHoldAnimation, so they stop on their
     * last pose and stay there while the clip remains active.
     */
    static StaticAnimation chargeHold(AnimationManager.AnimationAccessor<StaticAnimation> accessor, boolean rightSide) {
        StaticAnimation anim = new ChargeHoldAnimation(accessor);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.apply(anim, rightSide);
        }
        return anim;
    }

    /**
     * Ground-charge counterpart of chargeHold: the same freezing clip, but with the ground-charge
     * layer instead of a sided one.
     */
    static StaticAnimation groundChargeHold(AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
        StaticAnimation anim = new ChargeHoldAnimation(accessor);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.applyGroundCharge(anim);
        }
        return anim;
    }

    /** Holds the charge clip on its final pose. */
    private static final class ChargeHoldAnimation extends NativeCastAnimation {
        /**
         * Uses the same constructor values as cast; only the play speed differs.
         */
        ChargeHoldAnimation(AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
            super(0.15F, false, accessor, Armatures.BIPED);
        }

        /**
         * Link animations always run at full speed, so the transition into this clip is never
         * frozen. For the clip itself, speed drops to 0 once elapsed time comes within 0.06 s of
         * the total: a 1.2 s charge clip freezes at 1.14 s and stays on that pose. With no active
         * player for this accessor, the speed stays 1.
         */
        @Override
        public float getPlaySpeed(LivingEntityPatch<?> entitypatch, DynamicAnimation animation) {
            if (animation.isLinkAnimation()) return 1.0F;
            AnimationPlayer player = entitypatch.getAnimator().getPlayerFor(getAccessor());
            return player != null && player.getElapsedTime() >= getTotalTime() - 0.06F ? 0.0F : 1.0F;
        }
    }

    /**
     * Same ground-charge layering as groundChargeHold, but built as a plain NativeCastAnimation,
     * so it lacks the ChargeHoldAnimation freeze.
     */
    static StaticAnimation groundCharge(AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
        StaticAnimation anim = new NativeCastAnimation(0.15F, false, accessor, Armatures.BIPED);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.applyGroundCharge(anim);
        }
        return anim;
    }

    /**
     * Forward stream clips use StreamHoldAnimation together with the sided cast layer.
     */
    private static StaticAnimation stream(AnimationManager.AnimationAccessor<StaticAnimation> accessor, boolean rightSide) {
        StaticAnimation anim = new StreamHoldAnimation(accessor);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SpellCastLayer.apply(anim, rightSide);
        }
        return anim;
    }

    /** Plays the stream clip and holds its pose from HOLD_AT seconds on. */
    private static final class StreamHoldAnimation extends NativeCastAnimation {
        /**
         * Elapsed clip time, in seconds, after which the stream pose is frozen.
         */
        private static final float HOLD_AT = 1.0F;

        StreamHoldAnimation(AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
            super(0.15F, false, accessor, Armatures.BIPED);
        }

        /**
         * Same freeze logic as ChargeHoldAnimation, but at a fixed point. The clip plays normally
         * for its first 1.0 s, then speed 0 keeps the arms in the held stream pose while the clip
         * stays active.
         */
        @Override
        public float getPlaySpeed(LivingEntityPatch<?> entitypatch, DynamicAnimation animation) {
            if (animation.isLinkAnimation()) return 1.0F;
            AnimationPlayer player = entitypatch.getAnimator().getPlayerFor(getAccessor());
            return player != null && player.getElapsedTime() >= HOLD_AT ? 0.0F : 1.0F;
        }
    }
}
