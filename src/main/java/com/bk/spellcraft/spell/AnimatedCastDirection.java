package com.bk.spellcraft.spell;

import com.bk.spellcraft.client.StaffGlowAnchors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Resolves the caster's casting hand and current cast-facing direction. */
public final class AnimatedCastDirection {
    private AnimatedCastDirection() {}

    public static Spell.CastHand hand(LivingEntity caster) {
        // Server players use the casting-hand rule. Other entities pick the left hand only when
        // their held items call for it.
        if (caster instanceof ServerPlayer serverPlayer) return SpellCasting.resolveHand(serverPlayer);
        return StaffGlowAnchors.usesLeftHand(
                caster.getMainHandItem(), caster.getOffhandItem()) ? Spell.CastHand.LEFT : Spell.CastHand.RIGHT;
    }

    public static Vec3 of(LivingEntity caster, Spell.CastHand hand) {
        if (caster == null) return new Vec3(0, 0, 1); // defensive: never NPE the caller
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        // Players face by head yaw, other entities by body yaw.
        float yaw = caster instanceof Player ? caster.getYRot() : caster.yBodyRot;
        // A locked Epic Fight turn takes the patch's yaw, except during a planted cast, which
        // keeps the entity's own yaw.
        boolean locked = patch != null && patch.getEntityState().turningLocked()
                && !PlantedCastFacing.active(patch);
        return facing(yaw, locked ? patch.getYRot() : yaw, locked, caster.getXRot());
    }

    /** Pose yaw wins only when turning is locked and the cast is not planted; otherwise
     *  the actor yaw is used. Non-finite yaw or pitch fall back to 0, and pitch is
     *  clamped to [-90, 90]. */
    static Vec3 facing(float actorYaw, float poseYaw, boolean locked, float pitch) {
        // NaN yaw with pitch 0 gives (0, 0, 1), the same +Z as the null-caster fallback. Pitch 120
        // clamps to 90, straight down.
        float yaw = locked && Float.isFinite(poseYaw) ? poseYaw : actorYaw;
        if (!Float.isFinite(yaw)) yaw = 0;
        if (!Float.isFinite(pitch)) pitch = 0;
        pitch = Math.max(-90F, Math.min(90F, pitch));
        return Vec3.directionFromRotation(pitch, yaw).normalize();
    }
}
