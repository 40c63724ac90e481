// Stand-in for Epic Fight's Armatures (Epic Fight isn't available here): a biped joint tree in model space
// (blocks; the model faces -Z, its right side is +X).
package yesman.epicfight.gameasset;

import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public class Armatures {
    private static final Armature BIPED_ARMATURE = new Armature()
            .joint("Root", null, 0, 0.75F, 0)
            .joint("Thigh_R", "Root", 0.125F, 0, 0).joint("Leg_R", "Thigh_R", 0, -0.375F, 0)
            .joint("Thigh_L", "Root", -0.125F, 0, 0).joint("Leg_L", "Thigh_L", 0, -0.375F, 0)
            .joint("Torso", "Root", 0, 0, 0).joint("Chest", "Torso", 0, 0.375F, 0).joint("Head", "Chest", 0, 0.375F, 0)
            .joint("Arm_R", "Chest", 0.3125F, 0.25F, 0).joint("Hand_R", "Arm_R", 0, -0.5F, 0)
            .joint("Tool_R", "Hand_R", 0, -0.125F, -0.0625F)
            .joint("Arm_L", "Chest", -0.3125F, 0.25F, 0).joint("Hand_L", "Arm_L", 0, -0.5F, 0)
            .joint("Tool_L", "Hand_L", 0, -0.125F, -0.0625F);

    public static final AssetAccessor<Armature> BIPED = new AssetAccessor<>() {
        private final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("epicfight", "entity/biped");
        @Override public Armature get() { return BIPED_ARMATURE; }
        @Override public ResourceLocation registryName() { return id; }
    };
}
