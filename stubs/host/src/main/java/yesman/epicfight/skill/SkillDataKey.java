// Stand-in for Epic Fight's SkillDataKey (Epic Fight isn't available here): a typed key with a default value.
package yesman.epicfight.skill;

public class SkillDataKey<T> {
    private final T defaultValue;

    public SkillDataKey(T defaultValue) { this.defaultValue = defaultValue; }

    public T defaultValue() { return defaultValue; }
}
