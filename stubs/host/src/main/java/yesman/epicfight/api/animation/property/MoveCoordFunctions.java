// Stand-in for Epic Fight's MoveCoordFunctions (Epic Fight isn't available here).
package yesman.epicfight.api.animation.property;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public class MoveCoordFunctions {
    /** The sheet's travel from one time to another, taken from Root joint space to model space (the Root bind
     *  rotation) and then to world space (the entity's model yaw, model facing -Z). */
    public static final AnimationProperty.MoveCoordGetter MODEL_COORD = (animation, patch, sheet, from, to) -> {
        Vec3f delta = sheet.getInterpolatedTranslation(to).sub(sheet.getInterpolatedTranslation(from));
        OpenMatrix4f toWorld = new OpenMatrix4f().rotateDeg(180.0F, Vec3f.Y_AXIS).mulBack(patch.getModelMatrix(1.0F));
        AssetAccessor<? extends Armature> armature = animation.getArmature();
        Joint root = armature == null ? null : armature.get().searchJointByName("Root");
        if (root != null) toWorld.mulBack(root.getLocalTransform().removeTranslation());
        return OpenMatrix4f.transform3v(toWorld.removeTranslation(), delta, null);
    };
}
