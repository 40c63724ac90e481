/*
 * Builds the joint mask entries once, at class load, from the named joint groups, and each public
 * apply method stamps a clip with the same composite layer type and top priority plus one of those
 * entries. A mask lists the joints the clip leaves alone, and an entry holds one mask for idle and
 * one for every other motion. The two getters hand out the same shared entries to callers that
 * attach masks themselves.
 */
package com.bk.spellcraft.client;

import java.util.Arrays;
import java.util.stream.Stream;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.api.client.animation.property.ClientAnimationProperties;
import yesman.epicfight.api.client.animation.property.JointMask;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;

/**
 * Client layering for cast clips. Every clip plays on a composite layer at the highest priority,
 * over the base stance. Its joint mask names the joints left to the layers below: while moving the
 * legs keep the base walk, and a one-handed cast leaves the other arm its hold.
 */
public final class SpellCastLayer {

    /**
     * Root is grouped with the legs, so every mask that frees the legs frees Root as well.
     */
    private static final String[] LEGS =
            {"Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L"};
    private static final String[] RIGHT_ARM = {"Shoulder_R", "Arm_R", "Elbow_R", "Hand_R", "Tool_R"};
    private static final String[] LEFT_ARM = {"Shoulder_L", "Arm_L", "Elbow_L", "Hand_L", "Tool_L"};

    /** A right-hand cast: at rest the left arm keeps its hold; moving, the legs keep walking too. */
    private static final JointMaskEntry RIGHT_HAND = entry(set(LEFT_ARM), set(LEGS, LEFT_ARM));
    /**
     * Mirror of RIGHT_HAND: the right arm keeps its hold.
     */
    private static final JointMaskEntry LEFT_HAND = entry(set(RIGHT_ARM), set(LEGS, RIGHT_ARM));
    /** Both arms cast: the whole body at rest, the upper body while moving. */
    private static final JointMaskEntry BOTH_HANDS = entry(set(), set(LEGS));
    /** A planted one-handed strike keeps its legs even when a move is held; the other arm holds. */
    private static final JointMaskEntry RIGHT_PLANTED = entry(set(LEFT_ARM), set(LEFT_ARM));
    /**
     * Mirror of RIGHT_PLANTED; since idle and moving share one mask, the legs follow the clip even
     * while walking.
     */
    private static final JointMaskEntry LEFT_PLANTED = entry(set(RIGHT_ARM), set(RIGHT_ARM));
    /** The clip drives the upper body only, in every motion. */
    private static final JointMaskEntry UPPER_BODY = entry(set(LEGS), set(LEGS));
    /** The clip drives the whole body, in every motion. */
    private static final JointMaskEntry PLANTED = entry(set(), set());

    private SpellCastLayer() {}

    /** A one-handed cast from the given side. */
    public static void apply(StaticAnimation animation, boolean rightSide) {
        layer(animation, rightSide ? RIGHT_HAND : LEFT_HAND);
    }

    /** A cast with both arms. */
    public static void applyBoth(StaticAnimation animation) {
        layer(animation, BOTH_HANDS);
    }

    /** The spew strike: planted, from one side. */
    public static void applySpew(ActionAnimation animation, boolean rightSide) {
        layer(animation, rightSide ? RIGHT_PLANTED : LEFT_PLANTED);
    }

    /** The ground charge: the whole body crouches over the staff, whichever hand holds it. */
    public static void applyGroundCharge(StaticAnimation animation) {
        layer(animation, PLANTED);
    }

    /** A source motion mapped onto the biped: both arms, or one side. */
    public static void applyMappedCast(StaticAnimation animation, boolean rightSide, boolean bothArms) {
        // bothArms decides first, so rightSide only matters for a one-armed cast: (false, false)
        // gives LEFT_HAND.
        layer(animation, bothArms ? BOTH_HANDS : rightSide ? RIGHT_HAND : LEFT_HAND);
    }

    /** For a cast clip played while moving and not planted: the legs keep walking. */
    public static JointMaskEntry upperBodyMask() {
        // Returns the shared entry itself, the same instance on every call.
        return UPPER_BODY;
    }

    /** For a mapped cast that is planted or idle: the clip holds the whole body. */
    public static JointMaskEntry mappedPlantedMask() {
        return PLANTED;
    }

    /**
     * Every apply method ends here, so clips differ only in their mask; the layer type and
     * priority never vary.
     */
    private static void layer(StaticAnimation animation, JointMaskEntry mask) {
        animation.addProperty(ClientAnimationProperties.LAYER_TYPE, Layer.LayerType.COMPOSITE_LAYER);
        animation.addProperty(ClientAnimationProperties.PRIORITY, Layer.Priority.HIGHEST);
        animation.addProperty(ClientAnimationProperties.JOINT_MASK, mask);
    }

    /** Idle uses its own mask; every other motion counts as moving. */
    private static JointMaskEntry entry(JointMask.JointMaskSet idle, JointMask.JointMaskSet moving) {
        // defaultMask covers every motion that is not mapped, and only IDLE is mapped; a
        // right-hand cast while walking therefore masks LEGS plus LEFT_ARM, twelve joints.
        return JointMaskEntry.builder().defaultMask(moving).mask(LivingMotions.IDLE, idle).create();
    }

    private static JointMask.JointMaskSet set(String[]... groups) {
        // Flattens the groups into one array, so set(LEGS, LEFT_ARM) holds all twelve names and
        // set() holds none, which leaves the whole body to the clip.
        return JointMask.JointMaskSet.of(Arrays.stream(groups).flatMap(Stream::of)
                .map(JointMask::of).toArray(JointMask[]::new));
    }
}
