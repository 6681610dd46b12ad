/*
 * Supplies the Seraph armor model for each equipment slot, building each one through
 * ArmorFlattener.dual from SeraphArmorModel's layer. Every call copies the caller's pose onto the
 * returned model.
 */
package com.torlavel.client.armor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Glue between Forge (lazily rebuilt model per slot) and the model
 * {@link SeraphArmorModel}.
 */
@OnlyIn(Dist.CLIENT)
public final class SeraphArmorClient {

    private static final Map<EquipmentSlot, HumanoidModel<LivingEntity>> MODELS =
            new EnumMap<>(EquipmentSlot.class);

    private static EntityModelSet lastSet;

    private SeraphArmorClient() {
    }

    /** Lazily built: 1 model per slot, posed like {@code original}. */
    public static HumanoidModel<?> model(EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet set = Minecraft.m_91087_().m_167973_();
        // Compared by reference: any different set object clears every cached model, so later
        // calls rebuild from the new set.
        if (set != lastSet) {
            MODELS.clear();
            lastSet = set;
        }
        // Builds a model only on a slot's first request after a clear.
        HumanoidModel<LivingEntity> m = MODELS.computeIfAbsent(slot,
                s -> ArmorFlattener.dual(() -> new SeraphArmorModel(
                        set.m_171103_(SeraphArmorModel.LAYER)).forSlot(s)));
        ((HumanoidModel<LivingEntity>) original).m_102872_(m);
        return m;
    }
}
