package com.torlavel.horde.skill;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** Effets de sable des compétences et événements du désert. */
public final class SandFx {

    private SandFx() {}

    /** Poussière de sable (particule de bloc qui retombe). */
    public static final BlockParticleOption SAND = new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());

    /**
     * Le joueur est-il protégé du sable par {@code id} : l'objet porté (armure ou mains) ou l'effet
     * actif de cet identifiant ?
     */
    public static boolean immune(ServerPlayer p, String id) {
        if (p == null || id == null || id.isBlank()) return false;
        ResourceLocation key = ResourceLocation.m_135820_(id.trim());
        if (key == null) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack st = p.m_6844_(slot);
            if (!st.m_41619_() && key.equals(ForgeRegistries.ITEMS.getKey(st.m_41720_()))) return true;
        }
        MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(key);
        return fx != null && p.m_21023_(fx);
    }
}
