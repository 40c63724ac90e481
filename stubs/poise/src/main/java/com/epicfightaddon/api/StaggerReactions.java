// Stand-in for Poise & Stance's StaggerReactions (the add-on isn't available here): keeps the reaction staged per target.
package com.epicfightaddon.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class StaggerReactions {
    private static final Map<LivingEntity, Staged> STAGED = Collections.synchronizedMap(new WeakHashMap<>());

    private StaggerReactions() {
    }

    /** A named reaction (none, short, medium, long, knockdown, minimum, blowaway) and where the hit came from. */
    public record Staged(String reaction, Vec3 origin) {
    }

    /** Stages the reaction for the target's next poise hit; a null reaction clears it. */
    public static void stage(LivingEntity target, String reaction, Vec3 origin) {
        if (reaction == null) STAGED.remove(target);
        else STAGED.put(target, new Staged(reaction, origin));
    }

    /** The reaction staged for the target, or null. */
    public static Staged staged(LivingEntity target) {
        return STAGED.get(target);
    }
}
