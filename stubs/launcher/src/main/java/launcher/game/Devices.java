// Stand-in for the game's keyboard and mouse (there is no window here): the keys and buttons the session holds down,
// as GLFW would report them (the game loader routes GLFW's glfwGetKey / glfwGetMouseButton here).
package launcher.game;

import java.util.HashSet;
import java.util.Set;

public final class Devices {
    static final Set<Integer> KEYS = new HashSet<>(), BUTTONS = new HashSet<>();

    private Devices() {}

    public static int glfwGetKey(long window, int key) { return KEYS.contains(key) ? 1 : 0; }

    public static int glfwGetMouseButton(long window, int button) { return BUTTONS.contains(button) ? 1 : 0; }
}
