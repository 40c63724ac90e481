// Stand-in for Epic Fight's JsonAssetLoader (Epic Fight isn't available here): reads an animation's clip from
// /assets/<namespace>/<path> on the class path, or gives an empty clip (length 0) when the file is absent.
// Format read: {"animation":[{"name":joint,"time":[t...],"transform":[[16 floats, row-major]...]}]}; only the
// translation (elements 3, 7, 11) of each matrix is kept. A "translation":[[x,y,z]...] array is also accepted.
package yesman.epicfight.api.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Keyframe;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.math.Vec3f;

public class JsonAssetLoader {
    public static AnimationClip loadAllJointsClipForAnimation(StaticAnimation animation) {
        ResourceLocation at = animation.getLocation();
        try (InputStream in = JsonAssetLoader.class.getResourceAsStream("/assets/" + at.getNamespace() + "/" + at.getPath())) {
            if (in == null) return new AnimationClip();
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            AnimationClip clip = new AnimationClip();
            if (!root.has("animation")) return clip;
            for (JsonElement e : root.getAsJsonArray("animation")) {
                JsonObject joint = e.getAsJsonObject();
                JsonArray times = joint.getAsJsonArray("time");
                JsonArray values = joint.has("translation") ? joint.getAsJsonArray("translation") : joint.getAsJsonArray("transform");
                List<Keyframe> keys = new ArrayList<>();
                for (int i = 0; i < times.size(); i++) {
                    JsonArray v = values.get(i).getAsJsonArray();
                    // Elements 3, 7 and 11 carry only the translation, so a joint's rotation and
                    // scale in the file are lost, unlike Epic Fight's loader, which keeps the
                    // whole transform.
                    Vec3f t = v.size() == 3 ? new Vec3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat())
                            : new Vec3f(v.get(3).getAsFloat(), v.get(7).getAsFloat(), v.get(11).getAsFloat());
                    keys.add(new Keyframe(times.get(i).getAsFloat(), JointTransform.translation(t)));
                }
                clip.addJointTransform(joint.get("name").getAsString(), new TransformSheet(keys));
            }
            return clip;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read animation " + at, e);
        }
    }
}
