// Stand-in for Epic Fight's EpicFightKeyMappings (Epic Fight isn't available here): the mappings the mod reads,
// plus the battle-mode key for the host.
package yesman.epicfight.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public class EpicFightKeyMappings {
    public static final KeyMapping SWITCH_MODE = new KeyMapping("key.epicfight.switch_mode", GLFW.GLFW_KEY_R, "key.epicfight.combat");
    public static final KeyMapping WEAPON_INNATE_SKILL =
            new KeyMapping("key.epicfight.weapon_innate_skill", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.epicfight.combat");
    public static final KeyMapping SKILL_EDIT = new KeyMapping("key.epicfight.skill_gui", GLFW.GLFW_KEY_K, "key.epicfight.gui");
}
