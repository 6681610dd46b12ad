/*
 * Draws a full-bright glow pass over the armor worn by humanoid entities. addLayers attaches one
 * layer to each player-skin renderer and to the armor stand renderer, but only where the
 * renderer's model is a HumanoidModel. Each frame, the layer checks the four armor slots. For each
 * slot it picks a model and a glow texture based on the worn item's class, then draws that model
 * with maximum light and no overlay.
 */
package com.torlavel.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.item.FallenSeraphArmorItem;
import com.torlavel.item.RiftArmorItem;
import com.torlavel.item.SeraphArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Full-bright glow over Seraph, Fallen Seraph and Rift armor pieces,
 *  drawn on top of the base armor pass. */
@OnlyIn(Dist.CLIENT)
public class SeraphGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    private static final ResourceLocation SERAPH_GLOW = new ResourceLocation(
        "torlavel", "textures/models/armor/seraph_armor_glow.png");
    private static final ResourceLocation FALLEN_GLOW = FallenSeraphArmorModel.GLOW;

    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public SeraphGlowLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light,
                        T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Nothing is drawn when the entity check fails or when calledByEpicFight reports true, so
        // none of the slots get a glow in that frame.
        if (entity.m_20145_() || ArmorFlattener.calledByEpicFight()) return;
        for (EquipmentSlot slot : SLOTS) {
            Item item = entity.m_6844_(slot).m_41720_();
            HumanoidModel<?> model;
            ResourceLocation tex;
            // Fallen Seraph is tested before Seraph, so an item that passes both instanceof checks
            // gets the fallen model and texture.
            if (item instanceof FallenSeraphArmorItem) {
                model = FallenSeraphArmorClient.model(slot, m_117386_());
                tex = FALLEN_GLOW;
            } else if (item instanceof SeraphArmorItem) {
                model = SeraphArmorClient.model(slot, m_117386_());
                tex = SERAPH_GLOW;
            } else if (item instanceof RiftArmorItem) {
                // Rift pieces pick their glow per stack; no texture means no glow.
                ItemStack stack = entity.m_6844_(slot);
                tex = RiftArmorClient.glow(stack);
                // The stack's glow lookup runs before the model lookup, so a stack without a glow
                // texture never asks for a model.
                if (tex == null) continue;
                model = RiftArmorClient.model(slot, m_117386_(), stack);
            } else continue;
            // 15728880 is 0xF000F0, which sets block and sky light both to 15, so world lighting
            // does not affect the glow. The four 1.0 multipliers leave the texture's colour and
            // alpha unchanged.
            model.m_7695_(ps,
                buffers.m_6299_(RenderType.m_110488_(tex)),
                15728880, OverlayTexture.f_118083_,
                1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /** Attaches the glow to every humanoid renderer, armor stands included. */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            LivingEntityRenderer r = event.getSkin(skin);
            // The layer's type bound needs a HumanoidModel parent, which is why this check comes
            // before the raw cast.
            if (r != null && r.m_7200_() instanceof HumanoidModel) {
                r.m_115326_(new SeraphGlowLayer<>((RenderLayerParent) r));
            }
        }
        // Player skins come from getSkins, while the armor stand renderer is fetched by entity
        // type and gets the same model check.
        LivingEntityRenderer stand = event.getRenderer(EntityType.f_20529_);
        if (stand != null && stand.m_7200_() instanceof HumanoidModel) {
            stand.m_115326_(new SeraphGlowLayer<>((RenderLayerParent) stand));
        }
    }
}
