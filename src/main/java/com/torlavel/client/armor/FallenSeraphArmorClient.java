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
 * Client edge of the <b>Fallen Seraph</b> armor: one {@link ArmorFlattener#dual}
 * model per slot, rebuilt when the entity model set changes.
 */
@OnlyIn(Dist.CLIENT)
public final class FallenSeraphArmorClient {

    private static final Map<EquipmentSlot, HumanoidModel<LivingEntity>> MODELS =
            new EnumMap<>(EquipmentSlot.class);

    private static EntityModelSet lastSet;

    private FallenSeraphArmorClient() {
    }

    /** Lazily built: 1 model per slot, posed like {@code original}. */
    public static HumanoidModel<?> model(EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet set = Minecraft.m_91087_().m_167973_();
        // Compared by identity: a new model set drops models baked from the old layers.
        if (set != lastSet) {
            MODELS.clear();
            lastSet = set;
        }
        // One model per slot, built once per model set.
        HumanoidModel<LivingEntity> m = MODELS.computeIfAbsent(slot,
                s -> ArmorFlattener.dual(() -> new FallenSeraphArmorModel(
                        set.m_171103_(SeraphArmorModel.LAYER)).forSlot(s)));
        // Re-posed from original on every call, because one cached model serves every wearer.
        ((HumanoidModel<LivingEntity>) original).m_102872_(m);
        return m;
    }
}
