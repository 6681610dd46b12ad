package com.torlavel.client;

import com.torlavel.fusion.FusedRelic;
import com.torlavel.fusion.FusionCurios;
import com.torlavel.fusion.FusionRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Tooltip d'une relique fusionnee : la ligne de slot Curios est remplacee par
 * le nom du slot de la relique.
 *
 * Priorite LOWEST : passe apres les autres ecouteurs, pour trouver la ligne de slot.
 */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FusedRelicTooltip {

    private FusedRelicTooltip() {}

    /**
     * Lignes de tooltip de {@code c} sans nom, id, mod, numero de slot ni ligne NBT,
     * et sans les jets de bonus places sous un en-tete de modificateurs.
     */
    public static List<Component> componentLines(ItemStack c, TooltipFlag flag) {
        List<Component> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        List<Component> all;
        try {
            // Any exception while building the tooltip yields an empty list.
            all = c.m_41651_(mc.f_91074_, TooltipFlag.f_256752_);
        } catch (Exception ex) {
            return out;
        }
        String id = BuiltInRegistries.f_257033_.m_7981_(c.m_41720_()).toString();
        // The text before ':' in the registry id is the mod id. An unknown mod gives "", which
        // only matches lines already skipped as empty.
        String modName = ModList.get().getModContainerById(id.substring(0, id.indexOf(':')))
                .map(m -> m.getModInfo().getDisplayName()).orElse("");
        // Null when the key is missing, in which case slot lines are kept.
        String slotHead = I18n.m_118936_("curios.tooltip.slot")
                ? I18n.m_118938_("curios.tooltip.slot", new Object[0]) : null;
        Set<String> heads = new HashSet<>();
        if (FusionRules.curios()) {
            for (String k : FusionCurios.modifierHeaders())
                if (I18n.m_118936_(k)) heads.add(I18n.m_118938_(k));
        }
        boolean inMods = false;
        for (int i = 1; i < all.size(); i++) {     // 0 = nom (retire)
            String s = all.get(i).getString().trim();
            // Once a modifier header is seen, every later bonus-looking line is dropped.
            if (heads.contains(s)) inMods = true;   // les lignes suivantes sont des modificateurs
            else if (inMods && isBonus(s)) continue; // jet de bonus
            else if (s.isEmpty() || s.equals(id) || s.equals(modName)) continue;  // ligne vide, id, mod
            else if (s.startsWith("NBT:")) continue;                               // ligne advanced
            else if (slotHead != null && s.startsWith(slotHead)) continue;         // ligne de slot
            else out.add(all.get(i));
        }
        // Trailing blank lines left by the filtering are trimmed.
        while (!out.isEmpty() && out.get(out.size() - 1).getString().isBlank())
            out.remove(out.size() - 1);
        return out;
    }

    /** Ligne de jet de bonus "+12%" / "−8%" : signe facultatif suivi d'un chiffre. */
    private static boolean isBonus(String s) {
        int i = 0;
        // Accepts '+', '-' or the Unicode minus. "+12%" and "8" match; "+" and "Armor" do not.
        if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-' || s.charAt(i) == '\u2212')) i++;
        return i < s.length() && Character.isDigit(s.charAt(i));
    }


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent e) {
        if (!FusedRelic.isFused(e.getItemStack())) return;
        // Ligne de slot : libelle en or, nom du slot de la relique en jaune.
        if (!I18n.m_118936_("curios.tooltip.slot")) return;
        String head = I18n.m_118938_("curios.tooltip.slot");
        List<Component> lines = e.getToolTip();
        for (int i = 0; i < lines.size(); i++) {
            // Only the first line starting with the slot label is replaced.
            if (lines.get(i).getString().startsWith(head)) {
                lines.set(i, Component.m_237113_(head + " ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(FusedRelic.slotName(FusedRelic.slot(e.getItemStack())))
                                .m_130940_(ChatFormatting.YELLOW)));
                break;
            }
        }
    }
}
