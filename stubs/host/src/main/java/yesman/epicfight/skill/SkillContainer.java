// Stand-in for Epic Fight's SkillContainer (Epic Fight isn't available here): a player's slot with its skill.
package yesman.epicfight.skill;

import javax.annotation.Nullable;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillContainer {
    private final PlayerPatch<?> executor;
    private final SkillSlots slot;
    private final SkillDataManager dataManager = new SkillDataManager();
    @Nullable private Skill skill;

    public SkillContainer(PlayerPatch<?> executor, SkillSlots slot, @Nullable Skill skill) {
        this.executor = executor;
        this.slot = slot;
        this.skill = skill;
    }

    @Nullable public Skill getSkill() { return skill; }
    /** Host: equips a skill in this slot. */
    public void setSkill(@Nullable Skill skill) { this.skill = skill; }
    public SkillDataManager getDataManager() { return dataManager; }
    public PlayerPatch<?> getExecutor() { return executor; }
    public SkillSlots getSlot() { return slot; }
}
