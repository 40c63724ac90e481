// Stand-in for Epic Fight's SkillSlots (Epic Fight isn't available here): one container per slot on a player.
package yesman.epicfight.skill;

public enum SkillSlots {
    COMBO_ATTACKS(SkillCategories.BASIC_ATTACK), DODGE(SkillCategories.DODGE), GUARD(SkillCategories.GUARD),
    WEAPON_INNATE(SkillCategories.WEAPON_INNATE), MOVER(SkillCategories.MOVER), IDENTITY(SkillCategories.IDENTITY);

    private final SkillCategory category;

    SkillSlots(SkillCategory category) { this.category = category; }

    public SkillCategory category() { return category; }
}
