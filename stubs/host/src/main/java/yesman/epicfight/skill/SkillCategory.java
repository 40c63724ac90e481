// Stand-in for Epic Fight's SkillCategory (Epic Fight isn't available here).
package yesman.epicfight.skill;

public interface SkillCategory {}
