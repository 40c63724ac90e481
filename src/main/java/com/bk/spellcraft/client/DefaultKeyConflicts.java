/*
 * Detects when the casting-mode key and Epic Fight's skill-edit key both sit on their default
 * plain K binding, moves skill-edit to Shift+K and tells the player. The check runs at most once,
 * on the first call that finds a player. reservedSkillMenuChord then lets input code tell a
 * Shift+K press meant for the moved skill-edit binding apart from a casting-mode press.
 */
package com.bk.spellcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

import yesman.epicfight.client.input.EpicFightKeyMappings;

final class DefaultKeyConflicts {
    private static boolean checked;

    private DefaultKeyConflicts() {}

    /**
     * Acts only when both bindings are still default and plain K, so a binding the player chose is
     * never changed; resetMapping rebuilds the key lookup after the change.
     */
    static void resolve(Minecraft mc) {
        if (checked || mc.player == null) {
            return;
        }
        checked = true;
        KeyMapping skill = EpicFightKeyMappings.SKILL_EDIT;
        if (!(SpellKeys.CASTING_MODE.isDefault()
                && skill.isDefault()
                && plainK(SpellKeys.CASTING_MODE)
                && plainK(skill))) {
            return;
        }
        skill.setKeyModifierAndCode(KeyModifier.SHIFT, skill.getKey());
        KeyMapping.resetMapping();
        mc.player.displayClientMessage(
                Component.translatable("message.bks_spellcraft.default_key_conflict"), false);
    }

    /**
     * True only while Shift is held and skill-edit is Shift plus the same key that casting mode
     * uses as plain K.
     */
    static boolean reservedSkillMenuChord() {
        KeyMapping skill = EpicFightKeyMappings.SKILL_EDIT;
        return plainK(SpellKeys.CASTING_MODE)
                && Screen.hasShiftDown()
                && skill.getKeyModifier() == KeyModifier.SHIFT
                && skill.getKey().equals(SpellKeys.CASTING_MODE.getKey());
    }

    /**
     * Plain means a keyboard K with no modifier.
     */
    private static boolean plainK(KeyMapping key) {
        return key.getKey().getType() == InputConstants.Type.KEYSYM
                && key.getKey().getValue() == GLFW.GLFW_KEY_K
                && key.getKeyModifier() == KeyModifier.NONE;
    }
}
