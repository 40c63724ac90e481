// Stand-in for Epic Fight's EpicFightSkillDataKeys (Epic Fight isn't available here).
package yesman.epicfight.registry.entries;

import yesman.epicfight.skill.SkillDataKey;

public class EpicFightSkillDataKeys {
    public static final SkillDataKey<Integer> COMBO_COUNTER = new SkillDataKey<>(0);
}
