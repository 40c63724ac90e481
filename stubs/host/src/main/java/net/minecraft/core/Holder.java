// Stand-in for Minecraft's Holder (the game isn't available here): a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** Equal when the values are the same object, so holders work as map keys. */
    record Direct<T>(T value) implements Holder<T> {
        /**
         * The game's Direct keeps the record's own equals, which compares values with equals
         * rather than by identity.
         */
        @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.value() == value; }
        @Override public int hashCode() { return System.identityHashCode(value); }
    }
}
