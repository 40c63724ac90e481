// Stand-in for Minecraft's LongTag (the game isn't available here): an immutable long value.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Every call allocates a new tag here, while the game's valueOf hands out cached instances for
     * small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return 4; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "L"; }
}
