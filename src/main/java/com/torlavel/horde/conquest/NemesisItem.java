/*
 * Defines the two Nemesis reward items. A Kind fixed at construction sets each one's stack size,
 * rarity, glint, display name and tooltip. The scrap and trophy factories build stacks holding a
 * compound under NBT, and the display name and tooltip read it back. The name uses that compound's
 * name entry; a trophy's tooltip uses rank, n and affixes. A stack without that data keeps the
 * registered item name and shows only the generic lines.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Nemesis rewards. {@link Kind#SCRAP} is the rare tier, stacking to 16; {@link Kind#TROPHY} is the
 * single, epic, glinting tier. Both are fire-resistant and carry the Nemesis's data under {@link #NBT}.
 */
public class NemesisItem extends Item
{
    public static final String NBT = "WSNemesis";

    public enum Kind { TROPHY, SCRAP }

    private final Kind kind;

    public NemesisItem(Kind kind)
    {
        // A trophy stacks to 1 with EPIC rarity, and a scrap stacks to 16 with RARE rarity.
        super(new Item.Properties().m_41487_(kind == Kind.TROPHY ? 1 : 16)
                .m_41497_(kind == Kind.TROPHY ? Rarity.EPIC : Rarity.RARE)
                .m_41486_());
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    /** A {@link Kind#SCRAP} stack naming a Nemesis. */
    static ItemStack scrap(String name)
    {
        ItemStack stack = new ItemStack((ItemLike) ModItems.NEMESIS_SCRAP.get());
        CompoundTag tag = new CompoundTag();
        // A scrap stores only the name, which is all its display name needs; its tooltip never
        // reads the compound.
        tag.m_128359_("name", name);
        stack.m_41784_().m_128365_(NBT, tag);
        return stack;
    }

    /** A {@link Kind#TROPHY} stack carrying a copy of the given Nemesis data. */
    static ItemStack trophy(CompoundTag info)
    {
        ItemStack stack = new ItemStack((ItemLike) ModItems.NEMESIS_TROPHY.get());
        // Whatever keys info holds go with the trophy: name drives the display name, while rank, n
        // and affixes feed the tooltip.
        stack.m_41784_().m_128365_(NBT, info.m_6426_());
        return stack;
    }

    private static String nemesisName(ItemStack stack)
    {
        // The stored name is read only when the stack has a tag that contains the NBT compound.
        return (stack.m_41782_() && stack.m_41783_().m_128441_(NBT)) ? stack.m_41783_().m_128469_(NBT).m_128461_("name") : "";
    }

    @Override
    public Component m_7626_(ItemStack stack)
    {
        String name = nemesisName(stack);
        // A stack with no stored name, or an empty one, keeps the item's normal registered name.
        if (name.isEmpty()) return super.m_7626_(stack);
        // The name is inserted into a kind-specific translation, either trophy_of or scrap_of.
        return Component.m_237113_(WSLang.t(kind == Kind.TROPHY ? "item.nemesis.trophy_of" : "item.nemesis.scrap_of", name));
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return kind == Kind.TROPHY; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag)
    {
        // An untagged stack gets an empty compound, so the lookups below find nothing and only the
        // description line shows.
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_128469_(NBT) : new CompoundTag();
        if (kind == Kind.SCRAP)
        {
            tip.add(WSLang.c("item.nemesis.scrap_desc").m_6881_().m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        // The rank line appears only when a rank is stored, and it shows rank together with the
        // stored n value.
        if (tag.m_128441_("rank"))
            tip.add(WSLang.c("item.nemesis.trophy_rank", tag.m_128451_("rank"), tag.m_128451_("n"))
                    .m_6881_().m_130940_(ChatFormatting.DARK_RED));
        // Type 8 selects string entries. Each entry is translated as boss.affix.<entry> and joined
        // with commas, so two affixes read "A, B" in one line.
        ListTag affixes = tag.m_128437_("affixes", 8);
        if (!affixes.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < affixes.size(); i++) sb.append(i > 0 ? ", " : "").append(WSLang.t("boss.affix." + affixes.m_128778_(i)));
            tip.add(WSLang.c("item.nemesis.trophy_affixes", sb.toString()).m_6881_().m_130940_(ChatFormatting.GRAY));
        }
        // For trophies, the description line always comes last, after any rank and affix lines.
        tip.add(WSLang.c("item.nemesis.trophy_desc").m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }
}
