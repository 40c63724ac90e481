// Stand-in for Minecraft's SynchedEntityData (the game isn't available here): per-entity values by accessor id, with
// change tracking (dirty flags, packDirty/assignValues) and change notices to the owner.
package net.minecraft.network.syncher;

import java.util.*;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Object owner;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object owner, DataItem<?>[] items) { this.owner = owner; this.items = items; }

    /** Ids count up per class, continuing after the nearest superclass that defined any. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(clazz)) id = LAST_ID.get(clazz) + 1;
        else {
            int base = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass())
                if (LAST_ID.containsKey(c)) { base = LAST_ID.get(c); break; }
            id = base + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown synced data id " + accessor.id() + " for " + owner);
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }
    public boolean isDirty() { return dirty; }
    public boolean isDefault(EntityDataAccessor<?> accessor) { DataItem<?> i = item(accessor); return Objects.equals(i.value, i.initial); }

    /** The values changed since the last call (null when none), clearing their dirty flags. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) if (i != null && i.dirty) { i.dirty = false; out.add(i.pack()); }
        dirty = false;
        return out;
    }
    /** The values that differ from their defaults (null when none), e.g. for a new watcher. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) if (i != null && !Objects.equals(i.value, i.initial)) out.add(i.pack());
        return out.isEmpty() ? null : out;
    }
    /** Applies values packed on the other side, telling the owner about each. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
    }
    private <T> void assign(DataValue<T> v) {
        // Unlike the game, this never checks that the packed serializer matches the item's, which
        // the game answers with IllegalStateException. It also never sends the owner a notice for
        // the whole list after the loop.
        @SuppressWarnings("unchecked") DataItem<T> item = (DataItem<T>) items[v.id()];
        item.value = v.serializer().copy(v.value());
        if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final Object owner;
        private final List<DataItem<?>> items = new ArrayList<>();

        /** The owner (the entity) is told of changes when it is a SyncedDataHolder. */
        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            while (items.size() <= id) items.add(null);
            if (items.get(id) != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items.set(id, new DataItem<>(accessor, value));
            return this;
        }
        /**
         * Gaps stay null here, whereas the game's build throws IllegalStateException for any id
         * registered for the class but never defined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(owner, items.toArray(new DataItem<?>[0])); }
    }
}
