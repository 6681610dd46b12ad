package com.torlavel.horde.roulette;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Clé d'un coffre à roulette. Ce qu'elle ouvre est écrit dans son NBT ({@code rouletteKey = 1},
 * {@code rouletteKeyName}, {@code rouletteChestName}, aspect {@code rouletteKeyHead/Bit/Color}) ;
 * voir {@link RouletteChestManager#createKeyItem}.
 */
public class RouletteKeyItem extends Item {

    public RouletteKeyItem(Item.Properties props) {
        super(props);
    }

    /**
     * Couleur stable tirée d'un nom (même nom → même couleur), vive et claire. Un nom vide donne
     * le vert par défaut 0x3DDC84.
     */
    public static int colorForName(String name) {
        if (name == null || name.isBlank()) return 0x3DDC84;
        // The hue comes from the name's hash; saturation 0.65 and value 0.95 keep it readable.
        float h = Math.floorMod(name.trim().hashCode(), 360) / 360f;
        return hsv(h, 0.65f, 0.95f);
    }

    private static int hsv(float h, float s, float v) {
        int i = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    /** Nom de la clé écrit dans son NBT, sinon le nom de l'item. */
    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        if (t != null && !t.m_128461_("rouletteKeyName").isBlank())
            return Component.m_237113_(t.m_128461_("rouletteKeyName"));
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        CompoundTag t = stack.m_41783_();
        if (t != null && !t.m_128461_("rouletteChestName").isBlank())
            tip.add(Component.m_237113_("§7" + WSLang.t("roulette.key_opens", t.m_128461_("rouletteChestName"))));
    }
}
