// Stand-in for Epic Fight's ValidatePlayerModelEvent (Epic Fight isn't available here).
package yesman.epicfight.api.client.event.types.render;

import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

public class ValidatePlayerModelEvent {
    private final AbstractClientPlayerPatch<?> playerPatch;

    public ValidatePlayerModelEvent(AbstractClientPlayerPatch<?> playerPatch) { this.playerPatch = playerPatch; }

    public AbstractClientPlayerPatch<?> getPlayerPatch() { return playerPatch; }
}
