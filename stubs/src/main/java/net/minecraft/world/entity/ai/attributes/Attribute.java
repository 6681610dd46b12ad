// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double m_22082_() {
        return defaultValue;
    }

    public String m_22087_() {
        return descriptionId;
    }

    /** The same as m_22087_, under the name some callers use. */
    public String getDescriptionId() {
        return descriptionId;
    }

    /** Whether clients are told the value: nothing is synced here. */
    public Attribute m_22084_(boolean value) {
        return this;
    }

    /** Keeps a computed value within the attribute's bounds. */
    public double m_6740_(double value) {
        return value;
    }
}
