package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective bridge to the addon's stagger-reaction API. It maps Epic Spellcraft's source stagger
 * levels to named reactions and stages them on a target; without the API, callers keep their
 * short/long fallback.
 */
public final class SpellStaggerReactions {

    private SpellStaggerReactions() {
    }

    /** The reaction name for a source level, or {@code null} when only the fallback applies. */
    public static String reaction(int sourceLevel) {
        // Levels 4 to 6, 9 and any other unmapped level give null, and stage forwards that null
        // just as clear does.
        return switch (sourceLevel) {
            case 0 -> "none";
            case 1 -> "short";
            case 2 -> "medium";
            case 3 -> "long";
            case 7 -> "knockdown";
            case 8 -> "minimum";
            case 10 -> "blowaway";
            default -> null;
        };
    }

    /**
     * Whether the fallback should use the long stagger: levels 0, 1, 2 and 8 stay short, 3, 7
     * and 10 go long, and any other level keeps {@code legacyFallback}.
     */
    public static boolean longFallback(int sourceLevel, boolean legacyFallback) {
        // This mirrors reaction: the levels named none, short, medium and minimum stay short,
        // while long, knockdown and blowaway go long.
        return switch (sourceLevel) {
            case 0, 1, 2, 8 -> false;
            case 3, 7, 10 -> true;
            default -> legacyFallback;
        };
    }

    // -- reflective bridge ------------------------------------------------------------
    // Resolved once; a failure latches the bridge off rather than retrying on every call.

    private static boolean checked;
    private static Method stageMethod;

    private static boolean available() {
        if (!checked) {
            // This flag is set before the lookup, so a failed lookup is never retried.
            checked = true;
            try {
                // Passing false loads the class without running its static initializer.
                Class<?> api = Class.forName("com.epicfightaddon.api.StaggerReactions", false, SpellStaggerReactions.class.getClassLoader());
                stageMethod = api.getMethod("stage", LivingEntity.class, String.class, Vec3.class);
            } catch (ReflectiveOperationException | LinkageError | SecurityException error) {
                failed(error);
            }
        }
        return stageMethod != null;
    }

    private static void failed(Throwable error) {
        // Clearing the method makes both stage and clear inert for the rest of the run after any
        // failure.
        stageMethod = null;
        SpellCraftMod.LOGGER.warn("Poise reaction API unavailable; spell poise/stance damage keeps its short/long fallback ({})", error.toString());
    }

    /** Stage the source reaction; {@code false} means no API, a client-side target, or a failed call. */
    static boolean stage(LivingEntity target, int sourceLevel, Vec3 origin) {
        // A client-side target returns false without resolving the API.
        if (target == null || target.level().isClientSide || !available()) return false;
        return invoke(target, reaction(sourceLevel), origin);
    }

    /** Drop any staged reaction. */
    static void clear(LivingEntity target) {
        // Clear never triggers the lookup; it acts only once stage has resolved the method.
        if (stageMethod != null) invoke(target, null, null);
    }

    private static boolean invoke(LivingEntity target, String reaction, Vec3 origin) {
        try {
            stageMethod.invoke(null, target, reaction, origin);
            return true;
        } catch (ReflectiveOperationException | LinkageError | SecurityException error) {
            failed(error);
            return false;
        }
    }
}
