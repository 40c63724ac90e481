// Stand-in for Epic Fight's GuardSkill (Epic Fight isn't available here): the guard; the mod's mixin targets
// isExecutableState.
package yesman.epicfight.skill.guard;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class GuardSkill extends Skill {
    public GuardSkill(Builder<? extends Skill> builder) { super(builder); }

    @Override
    public boolean isExecutableState(PlayerPatch<?> executor) { return super.isExecutableState(executor); }
}
