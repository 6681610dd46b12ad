/*
 * Adds alignment and upgrade details to item tooltips. This happens only for stacks that have both
 * an alignment and at least one applied upgrade, and any other stack is left as it is.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.shrine.ShrineGear;
import com.torlavel.shrine.ShrineUpgrades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 神装 tooltip（client）：已镀阵营且带升华的装备，物品名前加阵营标记并染色，
 *  名称下方追加阵营、槽位占用与升华列表。 */
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
public final class ShrineGearTooltips {
    private ShrineGearTooltips() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack();
        String align = ShrineGear.alignOf(st);
        if (align == null) return;
        List<ShrineGear.Applied> ups = ShrineGear.upgradesOf(st);
        if (ups.isEmpty()) return;
        // Only the exact string "consecrated" gets the gold styling, and any other alignment gets
        // purple.
        boolean cons = "consecrated".equals(align);
        List<Component> tip = e.getToolTip();
        // 物品名染阵营色（✦/☠）
        if (!tip.isEmpty()) {
            tip.set(0, Component.m_237113_(cons ? "✦ " : "☠ ").m_7220_(tip.get(0).m_6881_()
                    .m_130940_(cons ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE))
                    .m_130940_(cons ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        }
        // New lines go right under the name, or at index 0 if the tooltip is empty. at++ keeps
        // them in the order they are added.
        int at = Math.min(1, tip.size());
        tip.add(at++, Component.m_237113_((cons ? "§6" : "§5") + WSLang.t("shrine.align." + align)
                + " §7(" + ups.size() + "/" + ShrineUpgrades.maxSlots() + ")"));
        for (ShrineGear.Applied a : ups) {
            ShrineUpgrades.Def d = ShrineUpgrades.get(a.id());
            if (d == null) continue;
            tip.add(at++, Component.m_237113_((cons ? "§e" : "§d") + " " + WSLang.t("shrine.up." + a.id())
                    + " §7" + ShrineGear.roman(a.tier())));
            for (String line : ShrineGear.effectLines(d, a.tier())) {
                // Effect lines are indented beneath their upgrade heading.
                tip.add(at++, Component.m_237113_("   " + line));
            }
        }
    }
}
