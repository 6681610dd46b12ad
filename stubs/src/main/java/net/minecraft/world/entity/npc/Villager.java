// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    private int xp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData m_7141_() {
        return data;
    }

    /**
     * Unlike Minecraft, keeps the offers when the profession changes.
     */
    public void m_34375_(VillagerData value) {
        data = value;
    }

    public int m_7809_() {
        return xp;
    }

    public void m_35546_(int value) {
        xp = value;
    }
}
