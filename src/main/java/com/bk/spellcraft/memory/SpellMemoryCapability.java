/*
 * Registers the serializable "spell_memory" player attachment under bks_spellcraft and gives other
 * code an accessor for it. The attachment exists only once ATTACHMENTS is registered with the mod
 * event bus.
 */
package com.bk.spellcraft.memory;

/** Spell knowledge as a player <em>attachment</em>. */
public final class SpellMemoryCapability {

    private SpellMemoryCapability() {
    }

    public static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENTS =
            net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, "bks_spellcraft");

    /**
     * Built without copy-on-death, so carrying memory over death relies on the clone handler in
     * MemoryEvents.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<net.neoforged.neoforge.attachment.AttachmentType<?>, net.neoforged.neoforge.attachment.AttachmentType<SpellMemory>> SPELL_MEMORY =
            ATTACHMENTS.register("spell_memory",
                    () -> net.neoforged.neoforge.attachment.AttachmentType.serializable(SpellMemory::new).build());

    public static SpellMemory of(net.minecraft.world.entity.player.Player player) {
        // getData creates and attaches a fresh SpellMemory the first time a player has none.
        return player.getData(SPELL_MEMORY);
    }
}
