/*
 * Maps a flat index onto an EpicFight client animator's layers, so callers can loop 0..COUNT-1
 * over every layer. Index 0 is the base layer, and index i is the base layer's layer for the
 * (i-1)th priority.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.spell.Spell;

import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.animation.Layer;

/** Fixed layer order: the base layer first, then one layer per priority. */
final class CastVisualLayers {
    private static final Layer.Priority[] PRIORITIES = Layer.Priority.values();
    static final Spell.CastHand[] HANDS = Spell.CastHand.values();
    static final boolean[] BOTH_SIZES = {false, true};
    static final boolean[] BOTH_HANDS = {true, false};
    /**
     * COUNT is one more than the number of priorities because slot 0 is taken by the base layer.
     */
    static final int COUNT = PRIORITIES.length + 1;

    private CastVisualLayers() {}

    static Layer at(ClientAnimator animator, int index) {
        return index == 0 ? animator.baseLayer
                : animator.baseLayer.getLayer(PRIORITIES[index - 1]);
    }
}
