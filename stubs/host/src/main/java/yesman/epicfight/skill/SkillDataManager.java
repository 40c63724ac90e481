// Stand-in for Epic Fight's SkillDataManager (Epic Fight isn't available here): a container's data values.
package yesman.epicfight.skill;

import java.util.HashMap;
import java.util.Map;

public class SkillDataManager {
    private final Map<SkillDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getDataValue(SkillDataKey<T> key) {
        return data.containsKey(key) ? (T) data.get(key) : key.defaultValue();
    }

    public <T> void setData(SkillDataKey<T> key, T value) { data.put(key, value); }
}
