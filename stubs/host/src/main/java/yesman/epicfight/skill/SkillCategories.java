// Stand-in for Epic Fight's SkillCategories (Epic Fight isn't available here): the categories the mod names.
package yesman.epicfight.skill;

public enum SkillCategories implements SkillCategory {
    BASIC_ATTACK, DODGE, GUARD, WEAPON_INNATE, MOVER, IDENTITY
}
