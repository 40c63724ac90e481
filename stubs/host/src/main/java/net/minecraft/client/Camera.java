// Stand-in for Minecraft's Camera (the game isn't available here): a first-person camera at the eyes
// of its entity (the local player unless set), turned by the entity's yaw and pitch.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;

    /** Host hook: the entity the camera follows (null = the local player). */
    public void setEntity(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity != null ? entity : Minecraft.getInstance().player; }

    /**
     * Always the entity's eyes, even in third-person view, unlike the game's camera, which then
     * sits behind or in front of it.
     */
    public Vec3 getPosition() {
        Entity e = getEntity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    /** View space looks along -Z with +Y up; yaw 0 faces world +Z. */
    public Quaternionf rotation() {
        Entity e = getEntity();
        float yaw = e == null ? 0F : e.getYRot(), pitch = e == null ? 0F : e.getXRot();
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw),
                -(float) Math.toRadians(pitch), 0F);
    }

    public Vector3f getLeftVector() { return new Vector3f(-1F, 0F, 0F).rotate(rotation()); }
    public Vector3f getUpVector() { return new Vector3f(0F, 1F, 0F).rotate(rotation()); }
}
