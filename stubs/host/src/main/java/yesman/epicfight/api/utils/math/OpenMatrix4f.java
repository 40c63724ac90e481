// Stand-in for Epic Fight's OpenMatrix4f (Epic Fight isn't available here): a 4x4 float matrix (column vectors,
// p' = M p) backed by JOML, only what the mod calls.
package yesman.epicfight.api.utils.math;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class OpenMatrix4f {
    private final Matrix4f m;

    public OpenMatrix4f() { m = new Matrix4f(); }
    public OpenMatrix4f(OpenMatrix4f other) { m = new Matrix4f(other.m); }

    public static OpenMatrix4f createTranslation(float x, float y, float z) {
        OpenMatrix4f r = new OpenMatrix4f();
        r.m.translation(x, y, z);
        return r;
    }

    /** this = this * R(angle about axis): the rotation applies to points before this matrix. */
    public OpenMatrix4f rotateDeg(float degrees, Vec3f axis) {
        m.rotate((float) Math.toRadians(degrees), axis.x, axis.y, axis.z);
        return this;
    }

    /** this = this * other. */
    public OpenMatrix4f mulBack(OpenMatrix4f other) { m.mul(other.m); return this; }

    /** this = other * this. */
    public OpenMatrix4f mulFront(OpenMatrix4f other) { m.mulLocal(other.m); return this; }

    public OpenMatrix4f removeTranslation() { m.setTranslation(0, 0, 0); return this; }

    public static OpenMatrix4f invert(OpenMatrix4f src, @Nullable OpenMatrix4f dest) {
        if (dest == null) dest = new OpenMatrix4f();
        src.m.invert(dest.m);
        return dest;
    }

    public static Vec3 transform(OpenMatrix4f mat, Vec3 v) {
        Matrix4f m = mat.m;
        return new Vec3(m.m00() * v.x + m.m10() * v.y + m.m20() * v.z + m.m30(),
                m.m01() * v.x + m.m11() * v.y + m.m21() * v.z + m.m31(),
                m.m02() * v.x + m.m12() * v.y + m.m22() * v.z + m.m32());
    }

    /** Transforms v as a point (w = 1) into dest, or a new vector when dest is null. */
    public static Vec3f transform3v(OpenMatrix4f mat, Vec3f v, @Nullable Vec3f dest) {
        Matrix4f m = mat.m;
        float x = m.m00() * v.x + m.m10() * v.y + m.m20() * v.z + m.m30();
        float y = m.m01() * v.x + m.m11() * v.y + m.m21() * v.z + m.m31();
        float z = m.m02() * v.x + m.m12() * v.y + m.m22() * v.z + m.m32();
        return (dest == null ? new Vec3f() : dest).set(x, y, z);
    }

    @Override public String toString() { return m.toString(); }
}
