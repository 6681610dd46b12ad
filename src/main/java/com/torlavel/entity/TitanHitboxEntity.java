/*
 * A physics-free proxy entity whose hits count against the titan. On the server each hit is passed
 * to RiftManager.hurtTitan, whose result becomes this entity's own result, and every 20 ticks it
 * removes itself once RiftManager.titanAlive() returns false. It defines no synced data and reads
 * or writes nothing in NBT, and clients receive it through the Forge spawning packet.
 */
package com.torlavel.entity;

import com.torlavel.horde.rift.RiftManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * Titanın vuruş kutusu: aldığı hasarı {@link RiftManager} üzerinden titana iletir,
 * titan artık yaşamıyorsa kendini kaldırır. Kaydedilmez ve itilmez.
 */
public class TitanHitboxEntity extends Entity {
    public TitanHitboxEntity(EntityType<? extends TitanHitboxEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public boolean m_6087_() {
        // Stays targetable for hits until it is removed.
        return !this.m_213877_();
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false on the client so damage is forwarded only once, on the server.
        if (this.m_9236_().f_46443_) return false;
        return RiftManager.hurtTitan(source, amount);
    }

    @Override
    public void m_8119_() {
        // Sunucuda saniyede bir: titan öldüyse vuruş kutusunu kaldır.
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0 && !RiftManager.titanAlive()) this.m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
