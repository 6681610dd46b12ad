package com.torlavel.client.roulette;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.horde.roulette.RouletteKeyItem;
import com.torlavel.horde.roulette.RouletteStyle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rendu 3D du coffre Roulette en INVENTAIRE. Utilise le meme
 * {@link RouletteChestRenderer} que le bloc, avec le style (couleur + symboles)
 * porte par l'objet.
 */
@OnlyIn(Dist.CLIENT)
public class RouletteChestBewlr extends BlockEntityWithoutLevelRenderer {

    /**
     * Created on first get(); the constructor reads from the running Minecraft client, so it must
     * not run earlier.
     */
    private static RouletteChestBewlr instance;
    /** Styles deja decodes, indexes par JSON ou par couleur. */
    private final Map<String, RouletteStyle> cache = new HashMap<>();

    private RouletteChestBewlr() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static RouletteChestBewlr get() {
        if (instance == null) instance = new RouletteChestBewlr();
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // Uses the current level's game time, or 0 when no level is loaded, e.g. on the title
        // screen.
        RouletteChestRenderer.renderChest(styleOf(stack), pose, buffers, light, overlay,
                0f, Minecraft.m_91087_().f_91073_ == null ? 0f
                        : Minecraft.m_91087_().f_91073_.m_46467_());
    }

    private RouletteStyle styleOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Style complet en NBT ; sinon style par defaut d'une couleur (NBT ou
        // derivee du nom de l'objet).
        if (tag != null && tag.m_128441_("rouletteStyle")) {
            String json = tag.m_128461_("rouletteStyle");
            // Past 64 entries the whole cache is dropped instead of evicting single entries;
            // styles are decoded again on demand.
            if (cache.size() > 64) cache.clear(); // bornage du cache
            // Keyed by the raw JSON text, so identical strings share one decoded style.
            return cache.computeIfAbsent(json, RouletteStyle::fromJson);
        }
        // An unnamed stack derives its colour from the empty string.
        int accent = (tag != null && tag.m_128441_("rouletteColor"))
                ? tag.m_128451_("rouletteColor")
                : RouletteKeyItem.colorForName(stack.m_41788_() ? stack.m_41786_().getString() : "");
        // The "#" prefix keeps colour keys apart from JSON keys in the shared map.
        return cache.computeIfAbsent("#" + accent,
                k -> RouletteStyle.defaults(accent));
    }
}
