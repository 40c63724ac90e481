// Stand-in for Epic Fight's WeaponInnateSkill (Epic Fight isn't available here): a weapon's own skill.
package yesman.epicfight.skill.weaponinnate;

import java.util.function.Function;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillCategories;

public class WeaponInnateSkill extends Skill {
    public WeaponInnateSkill(Skill.Builder<? extends Skill> builder) { super(builder); }

    public static <T extends Skill> Builder<T> createWeaponInnateBuilder(Function<Builder<?>, T> constructor) {
        return new Builder<>(constructor);
    }

    public static class Builder<T extends Skill> extends Skill.Builder<T> {
        public Builder(Function<Builder<?>, T> constructor) {
            super(b -> constructor.apply((Builder<?>) b), SkillCategories.WEAPON_INNATE);
        }

        @Override public Builder<T> setActivateType(ActivateType activateType) { super.setActivateType(activateType); return this; }
        @Override public Builder<T> setResource(Resource resource) { super.setResource(resource); return this; }
    }
}
