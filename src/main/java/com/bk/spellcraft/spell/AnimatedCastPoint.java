/*
 * Turns a point given in the local space of an Epic Fight armature's hand Tool joint into a world
 * position for the caster's current animation pose. The main of() checks its inputs, reads the
 * joint and pose from the entity patch and composes the entity's model transform with the joint's
 * posed transform; each failure yields an empty Optional instead of an exception. focus() picks
 * the local point from the held item's glow anchor and the two-argument of() uses the plain hand
 * anchor, both at partial tick 1.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.client.StaffGlowAnchors;
import com.bk.spellcraft.registry.SpellTags;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Reads animation-driven world-space Tool attachment points for server logic. */
public final class AnimatedCastPoint {
    private AnimatedCastPoint() {
    }

    public static Optional<Vec3> of(LivingEntity caster, Spell.CastHand hand) {
        return of(caster, hand, StaffGlowAnchors.HAND.point(), 1F);
    }

    /** The world position of the held staff's glow anchor for this hand, or the
     *  plain hand point when the held item is not a staff. */
    public static Optional<Vec3> focus(LivingEntity caster, Spell.CastHand hand) {
        if (caster == null || hand == null) return Optional.empty();
        boolean left = hand == Spell.CastHand.LEFT;
        ItemStack held = left ? caster.getOffhandItem() : caster.getMainHandItem();
        // Only items in the staves tag get a per-staff anchor, chosen with the left-hand flag;
        // anything else, including an empty hand, uses the hand anchor.
        var anchor = held.is(SpellTags.STAVES)
                ? StaffGlowAnchors.forStack(held, left)
                : StaffGlowAnchors.HAND;
        return of(caster, hand, anchor.point(), 1F);
    }

    /** Transform a point local to the hand's Tool joint into world space for the current pose. */
    public static Optional<Vec3> of(LivingEntity caster, Spell.CastHand hand, Vec3 localPoint, float partialTick) {
        // partialTick must lie in [0, 1] because it is used as a fraction of a tick for the
        // position, pose and model matrix lookups below.
        if (caster == null || hand == null || localPoint == null || !finite(localPoint)
                || !Float.isFinite(partialTick) || partialTick < 0F || partialTick > 1F) {
            return Optional.empty();
        }
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        if (patch == null || patch.getArmature() == null || patch.getAnimator() == null) return Optional.empty();
        try {
            String jointName = hand == Spell.CastHand.LEFT ? "Tool_L" : "Tool_R";
            Joint tool = patch.getArmature().searchJointByName(jointName);
            Pose pose = patch.getAnimator().getPose(partialTick);
            // The pose must hold transform data for this joint by name, not just the armature
            // having the joint, or the bound transform cannot be computed.
            if (tool == null || pose == null || !pose.getJointTransformData().containsKey(jointName))
                return Optional.empty();
            Vec3 entityPosition = caster.getPosition(partialTick);
            OpenMatrix4f model = OpenMatrix4f.createTranslation(
                            (float) entityPosition.x, (float) entityPosition.y, (float) entityPosition.z)
                    .rotateDeg(180F, Vec3f.Y_AXIS)
                    .mulBack(patch.getModelMatrix(partialTick));
            OpenMatrix4f worldTransform = patch.getArmature().getBindedTransformFor(pose, tool).mulFront(model);
            Vec3 world = OpenMatrix4f.transform(worldTransform, localPoint);
            // A non-finite result from a degenerate matrix is reported as absent rather than
            // returned.
            return finite(world) ? Optional.of(world) : Optional.empty();
        } catch (RuntimeException malformedPose) {
            // The pose is not available for this entity right now.
            return Optional.empty();
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
