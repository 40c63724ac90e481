/*
 * Limits how much impact share one caster can deal to one target with one spell in one level
 * during the profile's rolling tick window, so the shares granted inside a window add up to at
 * most 1. claim both records and returns the granted share; clear and remove drop stored windows.
 */
package com.bk.spellcraft.compat.irons;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Bounded rolling budget of impact shares per level, caster, target and spell. */
public final class IronHitBudget {
  /**
   * A window is kept for each distinct combination of these four values.
   */
  private record Key(String level, UUID caster, UUID target, String spell) {}
  private record Hit(long tick, double share) {}

  private static final class Window {
    final ArrayDeque<Hit> hits = new ArrayDeque<>();
    /**
     * Tick of the most recent claim, used to prune idle keys and to detect the clock going
     * backwards.
     */
    long last;
  }

  private final Map<Key, Window> windows = new HashMap<>();

  public double claim(String level, UUID caster, UUID target, String spell, long tick,
                      IronCombatProfiles.Profile profile) {
    // Once 4096 keys exist, drops keys idle for more than 200 ticks and keys whose last tick is
    // ahead of the current tick.
    if (windows.size() >= 4096) {
      windows.entrySet().removeIf(e -> tick - e.getValue().last > 200 || tick < e.getValue().last);
    }
    Key key = new Key(level, caster, target, spell);
    Window window = windows.get(key);
    if (window == null) {
      // If pruning freed nothing, new keys get no share and nothing is stored for them.
      if (windows.size() >= 4096) return 0;
      window = new Window();
      windows.put(key, window);
    }
    // The game time went backwards, so the old history no longer lines up and is discarded.
    if (tick < window.last) window.hits.clear();
    window.last = tick;
    // With windowTicks 10, a hit at tick 100 expires at tick 110.
    while (!window.hits.isEmpty() && tick - window.hits.peekFirst().tick >= profile.windowTicks()) {
      window.hits.removeFirst();
    }
    double used = window.hits.stream().mapToDouble(Hit::share).sum();
    // Example: profile share 0.4 with 0.8 already used gives min(0.4, 0.2) = 0.2; the next claim
    // in that window gets 0.
    double share = Math.min(profile.share(), Math.max(0, 1 - used));
    if (share < 1.0e-9) return 0;
    window.hits.addLast(new Hit(tick, share));
    return share;
  }

  public void clear() { windows.clear(); }

  public void remove(UUID entity) {
    // Removes every window in which the entity is either caster or target.
    windows.keySet().removeIf(k -> k.caster.equals(entity) || k.target.equals(entity));
  }
}
