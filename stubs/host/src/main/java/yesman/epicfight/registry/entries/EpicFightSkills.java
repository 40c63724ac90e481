// Stand-in for Epic Fight's EpicFightSkills (Epic Fight isn't available here): the innate skills the mod names,
// plus the basic attack, guard and roll that every player patch starts with.
package yesman.epicfight.registry.entries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.skill.BasicAttack;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillCategories;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.skill.weaponinnate.WeaponInnateSkill;

public class EpicFightSkills {
    /**
     * Each supplier returns one skill built when this class loads, with no registry lookup, unlike
     * Epic Fight, where these entries are registry holders.
     */
    public static final Supplier<Skill> SWEEPING_EDGE = innate("sweeping_edge");
    public static final Supplier<Skill> DANCING_EDGE = innate("dancing_edge");
    public static final Supplier<Skill> STEEL_WHIRLWIND = innate("steel_whirlwind");
    public static final Supplier<Skill> BASIC_ATTACK =
            of(new Skill.Builder<BasicAttack>(BasicAttack::new, SkillCategories.BASIC_ATTACK).build(id("basic_attack")));
    public static final Supplier<Skill> GUARD = of(new Skill.Builder<GuardSkill>(GuardSkill::new, SkillCategories.GUARD).build(id("guard")));
    public static final Supplier<Skill> ROLL = of(new Skill.Builder<Skill>(Skill::new, SkillCategories.DODGE).build(id("roll")));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("epicfight", path); }
    private static Supplier<Skill> of(Skill skill) { return () -> skill; }
    private static Supplier<Skill> innate(String path) {
        return of(WeaponInnateSkill.createWeaponInnateBuilder(WeaponInnateSkill::new).build(id(path)));
    }
}
