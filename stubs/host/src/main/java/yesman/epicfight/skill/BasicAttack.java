// Stand-in for Epic Fight's basic attack (Epic Fight isn't available here): plays the next step of the held
// weapon's combo (the chain, then the dash attack while sprinting and the air attack while airborne, as the
// last two entries) and keeps the step in COMBO_COUNTER.
package yesman.epicfight.skill;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.registry.entries.EpicFightSkillDataKeys;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class BasicAttack extends Skill {
    public BasicAttack(Builder<? extends Skill> builder) { super(builder); }

    @Override
    public boolean isExecutableState(PlayerPatch<?> executor) {
        return !executor.isStunned() && executor.getEntityState().canBasicAttack();
    }

    @Override
    public void execute(SkillContainer container) {
        PlayerPatch<?> patch = container.getExecutor();
        Player player = patch.getOriginal();
        List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo =
                EpicFightCapabilities.getItemStackCapability(player.getMainHandItem()).getAutoAttackMotion(patch);
        if (combo.isEmpty()) return;
        int size = combo.size(), chain = size > 2 ? size - 2 : size;
        int counter = Math.max(0, container.getDataManager().getDataValue(EpicFightSkillDataKeys.COMBO_COUNTER)) % chain;
        AnimationManager.AnimationAccessor<? extends AttackAnimation> clip;
        if (size > 2 && !player.onGround()) clip = combo.get(size - 1);
        else if (size > 2 && player.isSprinting()) clip = combo.get(size - 2);
        else {
            clip = combo.get(counter);
            container.getDataManager().setData(EpicFightSkillDataKeys.COMBO_COUNTER, (counter + 1) % chain);
        }
        patch.resetActionTick();
        patch.playAnimationSynchronized(clip, 0.0F);
    }
}
