// Stand-in for Epic Fight's StateSpectrum (Epic Fight isn't available here): time windows of an animation, each
// with state values; the last window that holds a time and sets a factor decides it.
package yesman.epicfight.api.animation.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StateSpectrum {
    public static class Blueprint {
        private record TimePair(float start, float end, Map<EntityState.StateFactor<?>, Object> states) {}
        private final List<TimePair> pairs = new ArrayList<>();

        /** Opens a window [start, end); following addState calls go into it. */
        public Blueprint newTimePair(float start, float end) {
            pairs.add(new TimePair(start, end, new LinkedHashMap<>()));
            return this;
        }

        /** Sets the state in the last window (a whole-length window is opened when there is none). */
        public <T> Blueprint addState(EntityState.StateFactor<T> factor, T value) {
            if (pairs.isEmpty()) newTimePair(0, Float.MAX_VALUE);
            pairs.get(pairs.size() - 1).states().put(factor, value);
            return this;
        }

        /** Removes the factor from every window opened so far. */
        public Blueprint removeState(EntityState.StateFactor<?> factor) {
            pairs.forEach(p -> p.states().remove(factor));
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getState(EntityState.StateFactor<T> factor, float time) {
            for (int i = pairs.size() - 1; i >= 0; i--) {
                TimePair p = pairs.get(i);
                if (time >= p.start() && time < p.end() && p.states().containsKey(factor)) return (T) p.states().get(factor);
            }
            return factor.defaultValue();
        }
    }
}
