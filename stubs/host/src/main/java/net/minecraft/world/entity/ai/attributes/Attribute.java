// Stand-in for Minecraft's Attribute (the game isn't available here): description id, default value, sanitising.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }

    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    /**
     * This is ignored here; in the game it marks whether the attribute is sent to clients.
     */
    public Attribute setSyncable(boolean syncable) { return this; }
    public double sanitizeValue(double value) { return value; }
    @Override public String toString() { return descriptionId; }
}
