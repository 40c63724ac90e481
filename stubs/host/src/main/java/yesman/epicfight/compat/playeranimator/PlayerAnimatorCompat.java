// Stand-in for Epic Fight's PlayerAnimatorCompat (Epic Fight isn't available here): loaded only with PlayerAnimator
// installed (EpicFightHost.clientSetup); its render hook hands a player's model to PlayerAnimator. Drawing is inert, so
// the hook counts the times it ran.
package yesman.epicfight.compat.playeranimator;

import yesman.epicfight.EpicFightHost;
import yesman.epicfight.api.client.event.types.render.ValidatePlayerModelEvent;

public class PlayerAnimatorCompat {
    private static int rendered;

    /** Listens to the model checks of players about to be drawn. */
    public static void register() {
        EpicFightHost.VALIDATE_PLAYER_MODEL.registerEvent(new PlayerAnimatorCompat()::renderEvent, "epicfight:player_animator");
    }

    public void renderEvent(ValidatePlayerModelEvent event) {
        rendered++;
    }

    /** How many times the render hook ran. */
    public static int rendered() { return rendered; }
}
