package com.bk.spellcraft.client;

/** Lets a Spellcraft sprite be marked visible for upload culling. */
public interface SpellSpriteUploadAccess {
    /**
     * Marks this sprite as drawn so its animated uploads continue.
     */
    void bks$markSpellSpriteVisible();
}
