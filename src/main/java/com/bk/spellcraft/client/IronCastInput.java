/*
 * Finds the Iron's Spellbooks cast key mapping and its boolean consume method by reflection, and
 * invokes consume when a key or mouse button matching that mapping arrives. The lookup runs once;
 * if the mod is absent the mapping stays null. Any reflective or invocation failure clears both
 * handles and logs a warning, so every later call does nothing.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;

final class IronCastInput {
    /**
     * Set before the lookup runs, so a failed or absent lookup is never retried.
     */
    private static boolean probed;
    private static KeyMapping cast;
    private static Method consume;

    private IronCastInput() {
    }

    /**
     * Consumes the cast press only when the key and scan code match the mapping; otherwise the
     * input is left alone.
     */
    static void claimKey(int key, int scanCode) {
        KeyMapping mapping = mapping();
        if (mapping != null && mapping.matches(key, scanCode)) {
            consumePress(mapping);
        }
    }

    static void claimMouse(int button) {
        KeyMapping mapping = mapping();
        if (mapping != null && mapping.matchesMouse(button)) {
            consumePress(mapping);
        }
    }

    private static KeyMapping mapping() {
        if (probed) {
            return cast;
        }
        probed = true;
        try {
            Class<?> keys = Class.forName(
                "io.redspace.ironsspellbooks.player.KeyMappings",
                false,
                IronCastInput.class.getClassLoader());
            // Read as a static field, hence the null receiver.
            Object value = keys.getField("SPELLBOOK_CAST_ACTIVE_KEYMAP").get(null);
            if (!(value instanceof KeyMapping mapping)) {
                throw new IllegalStateException("Unknown Iron cast mapping type");
            }
            Method method = value.getClass().getMethod("consume");
            // A consume method that does not return boolean is treated as a different API and
            // disables the feature.
            if (method.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("Iron consume must return boolean");
            }
            consume = method;
            cast = mapping;
        } catch (ClassNotFoundException absent) {
            // Iron's Spellbooks is not installed.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
        return cast;
    }

    private static void consumePress(KeyMapping mapping) {
        try {
            consume.invoke(mapping);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            // Errors other than LinkageError thrown by consume are rethrown; anything else it
            // throws disables the feature.
            if (cause instanceof Error error && !(error instanceof LinkageError)) {
                throw error;
            }
            disable(cause == null ? failure : cause);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    /**
     * Clears both handles while probed stays true, so mapping() returns null for the rest of the
     * session.
     */
    private static void disable(Throwable failure) {
        cast = null;
        consume = null;
        SpellCraftMod.LOGGER.warn("Iron cast input ownership unavailable: {}", failure.toString());
    }
}
