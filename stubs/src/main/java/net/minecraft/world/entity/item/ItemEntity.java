// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

/** A stack lying in the world: it ages and, unless told otherwise, vanishes after 6000 ticks. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        item = stack;
    }

    public int m_32059_() {
        return age;
    }

    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    public void m_32010_(int ticks) {
        pickupDelay = ticks;
    }

    public void m_32060_() {
        pickupDelay = 0;
    }

    public void m_149678_() {
        unlimitedLifetime = true;
    }

    /** A player touches the stack: once its delay is over, the pickup event (cancel: it stays), then the inventory. */
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || m_213877_() || pickupDelay > 0) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        int n = item.m_41613_();
        if (n > 0 && player.m_150109_().m_36054_(item)) player.m_7938_(this, n - item.m_41613_());
        if (item.m_41619_()) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!unlimitedLifetime) age++;
        if (item.m_41619_() || age >= LIFETIME) m_146870_();
    }
}
