// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/** A player's hunger: food level, saturation, and the slow natural healing a full bar gives. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    private float exhaustionLevel;
    private int tickTimer;

    /** Eats: nutrition adds to the food level (up to 20), saturation by nutrition x modifier x 2. */
    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(nutrition + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2f, foodLevel);
    }

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38705_(int value) {
        foodLevel = value;
    }

    public float m_38722_() {
        return saturationLevel;
    }

    public void m_38717_(float value) {
        saturationLevel = value;
    }

    public boolean m_38721_() {
        return foodLevel < 20;
    }

    public void m_38703_(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40f);
    }

    /**
     * One tick: every 4 points of exhaustion take 1 saturation, else 1 food; with 18 food or more,
     * a hurt player heals 1 every 80 ticks (for 6 exhaustion).
     */
    public void m_38710_(Player player) {
        if (exhaustionLevel > 4f) {
            exhaustionLevel -= 4f;
            if (saturationLevel > 0f) saturationLevel = Math.max(saturationLevel - 1f, 0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        if (foodLevel >= 18 && player.m_21223_() > 0f && player.m_21223_() < player.m_21233_()) {
            if (++tickTimer >= 80) {
                player.m_5634_(1f);
                m_38703_(6f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
