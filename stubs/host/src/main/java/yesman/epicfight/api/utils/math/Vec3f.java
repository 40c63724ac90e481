// Stand-in for Epic Fight's Vec3f (Epic Fight isn't available here): a mutable float vector, only what the mod calls.
package yesman.epicfight.api.utils.math;

import net.minecraft.world.phys.Vec3;

public class Vec3f {
    public static final Vec3f Y_AXIS = new Vec3f(0, 1, 0);
    public float x, y, z;

    public Vec3f() {}
    public Vec3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public Vec3f(Vec3 v) { this((float) v.x, (float) v.y, (float) v.z); }

    public Vec3f set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; return this; }
    public Vec3f set(Vec3f v) { return set(v.x, v.y, v.z); }
    public Vec3f add(Vec3f v) { return set(x + v.x, y + v.y, z + v.z); }
    public Vec3f sub(Vec3f v) { return set(x - v.x, y - v.y, z - v.z); }
    public Vec3f copy() { return new Vec3f(x, y, z); }
    @Override public String toString() { return "Vec3f[" + x + ", " + y + ", " + z + "]"; }
}
