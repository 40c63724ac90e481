// Stand-in for Epic Fight's Skill (Epic Fight isn't available here): a skill with its id and category, built
// from a Builder; isExecutableState and execute decide and run a cast (see PlayerPatch.castSkill).
package yesman.epicfight.skill;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class Skill {
    public enum ActivateType { ONE_SHOT, HELD }
    public enum Resource { NONE }

    protected final ResourceLocation registryName;
    protected final SkillCategory category;
    protected final ActivateType activateType;
    protected final Resource resource;

    public Skill(Builder<? extends Skill> builder) {
        registryName = builder.registryName;
        category = builder.category;
        activateType = builder.activateType;
        resource = builder.resource;
    }

    public SkillCategory getCategory() { return category; }
    public ResourceLocation getRegistryName() { return registryName; }
    public ActivateType getActivateType() { return activateType; }

    /** Whether the executor's state lets this skill run now. */
    public boolean isExecutableState(PlayerPatch<?> executor) {
        return !executor.isStunned() && executor.getEntityState().canUseSkill();
    }

    /** Runs the cast; nothing by default (the host has no effect to play for generic skills). */
    public void execute(SkillContainer container) {}

    @Override public String toString() { return String.valueOf(registryName); }

    public static class Builder<T extends Skill> {
        private final Function<? super Builder<T>, T> constructor;
        protected ResourceLocation registryName;
        protected SkillCategory category;
        protected ActivateType activateType = ActivateType.ONE_SHOT;
        protected Resource resource = Resource.NONE;

        public Builder(Function<? super Builder<T>, T> constructor, SkillCategory category) {
            this.constructor = constructor;
            this.category = category;
        }

        public Builder<T> setCategory(SkillCategory category) { this.category = category; return this; }
        public Builder<T> setActivateType(ActivateType activateType) { this.activateType = activateType; return this; }
        public Builder<T> setResource(Resource resource) { this.resource = resource; return this; }

        public T build(ResourceLocation registryName) {
            this.registryName = registryName;
            return constructor.apply(this);
        }
    }
}
