// Stand-in for Armaments' StatusBuildup (the add-on isn't available here): per-target status meters that keep what is added.
package com.er.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class StatusBuildup {
    private static final Map<LivingEntity, Map<StatusType, Float>> METERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final List<Added> ADDED = new ArrayList<>();

    private StatusBuildup() {
    }

    /** One addition as received; force is the caller's last flag. */
    public record Added(LivingEntity target, LivingEntity source, StatusType type, float amount, boolean force) {
    }

    public static void add(LivingEntity target, LivingEntity source, StatusType type, float amount, boolean force) {
        synchronized (METERS) {
            METERS.computeIfAbsent(target, t -> new EnumMap<>(StatusType.class)).merge(type, amount, Float::sum);
        }
        synchronized (ADDED) {
            ADDED.add(new Added(target, source, type, amount, force));
        }
    }

    /** The target's current buildup of the status. */
    public static float buildup(LivingEntity target, StatusType type) {
        synchronized (METERS) {
            Map<StatusType, Float> meter = METERS.get(target);
            return meter == null ? 0.0F : meter.getOrDefault(type, 0.0F);
        }
    }

    /** Every addition so far, oldest first. */
    public static List<Added> added() {
        synchronized (ADDED) {
            return List.copyOf(ADDED);
        }
    }
}
