package com.torlavel.client.armor;

import com.torlavel.item.RiftArmor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client edge of the {@link RiftArmor}: model cache per (slot, tier, branch) and
 * the textures for the item's tier and branch.
 */
@OnlyIn(Dist.CLIENT)
public final class RiftArmorClient {

    /**
     * Key is slot/tier/branch, e.g. HEAD/2/BLESSED. The map grows with each combination seen until
     * the model set changes.
     */
    private static final Map<String, HumanoidModel<LivingEntity>> MODELS = new HashMap<>();
    private static EntityModelSet lastSet;

    private RiftArmorClient() {
    }

    /** Model branch for the branch read on the stack; any other one uses BASE. */
    static RiftArmorModel.Branch branch(ItemStack st) {
        return switch (RiftArmor.branch(st)) {
            case BLESSED -> RiftArmorModel.Branch.BLESSED;
            case CORRUPTED -> RiftArmorModel.Branch.CORRUPTED;
            // Any branch other than BLESSED or CORRUPTED renders as BASE.
            default -> RiftArmorModel.Branch.BASE;
        };
    }

    /**
     * Model for {@code slot} at the item's tier AND branch, cached per
     * (slot, tier, branch) and rebuilt if the entity model set is reloaded.
     */
    public static HumanoidModel<?> model(EquipmentSlot slot, HumanoidModel<?> original,
                                         ItemStack stack) {
        EntityModelSet set = Minecraft.m_91087_().m_167973_();
        // A reloaded model set drops every cached model, since those were baked from the old
        // layers.
        if (set != lastSet) {
            MODELS.clear();
            lastSet = set;
        }
        int tier = RiftArmor.tier(stack);
        RiftArmorModel.Branch branch = branch(stack);
        String key = slot.name() + "/" + tier + "/" + branch.name();
        // The lambda uses the captured slot, tier and branch rather than k. This is consistent
        // because the key encodes all three.
        HumanoidModel<LivingEntity> m = MODELS.computeIfAbsent(key,
                k -> ArmorFlattener.dual(() -> new RiftArmorModel(
                        set.m_171103_(RiftArmorModel.LAYER)).forStage(slot, tier, branch)));
        // Re-posed from original on every call, because cached models are shared by every wearer.
        ((HumanoidModel<LivingEntity>) original).m_102872_(m);
        return m;
    }

    /** Base texture for the item's tier AND branch. */
    public static String texture(ItemStack stack) {
        return RiftArmorModel.texture(RiftArmor.tier(stack), branch(stack)).toString();
    }

    /** Emissive texture for the item's tier and branch. */
    public static ResourceLocation glow(ItemStack stack) {
        return RiftArmorModel.glowTexture(RiftArmor.tier(stack), branch(stack));
    }

    /** The client's local player. */
    public static Player localPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }
}
