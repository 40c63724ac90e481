// Stand-in for NeoForge's AttachmentType (the game isn't available here): a per-holder value made from a default
// supplier on first access; all here are serializable: saved/loaded through INBTSerializable and copied to a cloned player.
package net.neoforged.neoforge.attachment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentType<T> {
    /**
     * Values sit in this static map keyed by holder identity, where NeoForge keeps them inside
     * each holder.
     */
    private static final Map<IAttachmentHolder, Map<AttachmentType<?>, Object>> STORE = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Supplier<T> defaultValue;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        defaultValue = builder.defaultValue;
        copyOnDeath = builder.copyOnDeath;
    }

    /**
     * Only serializable types can be built here; NeoForge also has builder() for values that are
     * never saved.
     */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }

    private static Map<AttachmentType<?>, Object> values(IAttachmentHolder holder) {
        return STORE.computeIfAbsent(holder, h -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    static <T> T getData(IAttachmentHolder holder, AttachmentType<T> type) {
        return (T) values(holder).computeIfAbsent(type, t -> type.defaultValue.get());
    }

    /** Host-internal: the holder's serializable attachments, keyed by attachment id. */
    public static CompoundTag serializeAttachments(IAttachmentHolder holder, HolderLookup.Provider provider) {
        CompoundTag out = new CompoundTag();
        values(holder).forEach((type, value) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id != null) out.put(id.toString(), ((INBTSerializable<?>) value).serializeNBT(provider));
        });
        return out;
    }

    /** Host-internal: loads what serializeAttachments wrote into fresh values on the holder. */
    @SuppressWarnings("unchecked")
    public static void deserializeAttachments(IAttachmentHolder holder, HolderLookup.Provider provider, CompoundTag tag) {
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (!tag.contains(id.toString())) continue;
            Object value = type.defaultValue.get();
            ((INBTSerializable<Tag>) value).deserializeNBT(provider, tag.get(id.toString()));
            values(holder).put(type, value);
        }
    }

    /**
     * Host-internal: when a player entity is replaced (respawn, return from the End), its serializable
     * attachments are copied to the new one; after a death only those built with copyOnDeath().
     */
    @SuppressWarnings("unchecked")
    public static void copyAttachments(IAttachmentHolder from, IAttachmentHolder to, boolean death, HolderLookup.Provider provider) {
        Map<AttachmentType<?>, Object> source = new LinkedHashMap<>(values(from));
        source.forEach((type, value) -> {
            if (death && !type.copyOnDeath) return;
            Object copy = type.defaultValue.get();
            ((INBTSerializable<Tag>) copy).deserializeNBT(provider, ((INBTSerializable<Tag>) value).serializeNBT(provider));
            values(to).put(type, copy);
        });
    }
}
