// Stand-in for NeoForge's IAttachmentHolder (the game isn't available here): entities implement it to carry
// attachments; the values live in AttachmentType's per-holder store.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    /** The holder's value, created from the type's default on first access. */
    default <T> T getData(Supplier<AttachmentType<T>> type) { return AttachmentType.getData(this, type.get()); }
}
