// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

/** The hand and armor slots of a living entity. */
public enum EquipmentSlot {
    MAINHAND(0, "mainhand"), OFFHAND(1, "offhand"), FEET(0, "feet"), LEGS(1, "legs"), CHEST(2, "chest"), HEAD(3, "head");

    private final int index;
    private final String name;

    EquipmentSlot(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** The slot's index within its kind (hands 0-1, armor feet 0 to head 3). */
    public int m_20749_() {
        return index;
    }

    public String m_20751_() {
        return name;
    }
}
