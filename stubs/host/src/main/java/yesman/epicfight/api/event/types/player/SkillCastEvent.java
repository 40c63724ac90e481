// Stand-in for Epic Fight's SkillCastEvent (Epic Fight isn't available here): fired when a player casts the
// skill of a container (see PlayerPatch.castSkill); listeners may cancel it.
package yesman.epicfight.api.event.types.player;

import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillCastEvent {
    private final PlayerPatch<?> playerPatch;
    private final SkillContainer skillContainer;
    private final boolean executable;
    private boolean canceled;

    public SkillCastEvent(PlayerPatch<?> playerPatch, SkillContainer skillContainer, boolean executable) {
        this.playerPatch = playerPatch;
        this.skillContainer = skillContainer;
        this.executable = executable;
    }

    public PlayerPatch<?> getPlayerPatch() { return playerPatch; }
    public SkillContainer getSkillContainer() { return skillContainer; }
    public boolean isExecutable() { return executable; }
    public void cancel() { canceled = true; }
    public boolean isCanceled() { return canceled; }
}
