package com.torlavel.item;

import com.torlavel.client.RelicClient;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Relique : un objet unique qui se porte dans un emplacement ({@code slot} : ring, necklace,
 * charm, belt, head…), dans Curios quand il est chargé, sinon en l'utilisant en main
 * ({@link RelicEquip}). Ses effets sont appliqués par {@link RelicEffects} et {@link RelicSets}.
 *
 * <p>Info-bulle : type de relique, citation, niveau, lignes d'effet au niveau de l'exemplaire
 * ({@code {V}} = valeur de son effet propre), détails des sous-classes, emplacement et ensemble.
 * Chaque ligne d'effet est une clé de langue (ou un texte).
 */
public class RelicItem extends Item {

    private final String name;
    private final String slot;
    private final String lore;
    private final String[] blocks;

    public RelicItem(Rarity rarity, String name, String slot, String lore, String... blocks) {
        super(new Item.Properties().m_41487_(1).m_41497_(rarity));
        this.name = name == null ? "" : name;
        this.slot = slot == null ? "" : slot;
        this.lore = lore == null ? "" : lore;
        this.blocks = blocks == null ? new String[0] : blocks.clone();
    }

    /** Libellé du type de relique (ex. « Relique de la Faille »). */
    public String relicName() { return name; }

    /** Emplacement où elle se porte. */
    public String slot() { return slot; }

    /** Lignes d'effet au niveau {@code tier}. */
    public List<String> effectTexts(int tier) {
        List<String> out = new ArrayList<>();
        String v = RelicEffects.bonusText(this, tier);
        for (String b : blocks) {
            if (b == null || b.isEmpty()) continue;
            for (String line : WSLang.t(b).split("\n")) out.add(line.replace("{V}", v));
        }
        return out;
    }

    /** Lignes propres aux sous-classes (rien ici). */
    protected void appendDetails(ItemStack stack, List<Component> tip) {
    }

    /** Maj enfoncée (côté client ; toujours faux ailleurs). */
    protected boolean shiftDown() {
        Boolean b = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> RelicClient::shift);
        return b != null && b;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Une relique de niveau supérieur à 1 brille.
        return RelicEffects.levelOf(stack) > 1;
    }

    /** Sans Curios : utiliser la relique l'équipe ; accroupi, on retire celles de son emplacement. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Accroupi : rend les reliques de cet emplacement (aussi celles gardées d'avant Curios).
        if (player.m_6144_()) {
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            if (RelicEquip.unequipSlot(player, slot) == 0)
                player.m_5661_(Component.m_237113_(WSLang.t("relic.equip.none")), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        if (RelicEffects.curiosAvailable()) return InteractionResultHolder.m_19098_(stack);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        ItemStack back = RelicEquip.equip(player, stack);
        player.m_21008_(hand, back);
        return InteractionResultHolder.m_19090_(back);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        if (!name.isEmpty()) tip.add(Component.m_237113_(WSLang.t(name)).m_130940_(ChatFormatting.DARK_PURPLE));
        if (!lore.isEmpty())
            tip.add(Component.m_237113_("« " + WSLang.t(lore) + " »").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        int lvl = Math.max(1, RelicEffects.levelOf(stack));
        tip.add(Component.m_237113_(WSLang.t("relic.level", RelicEffects.roman(lvl))).m_130940_(ChatFormatting.GOLD));
        for (String line : effectTexts(lvl)) tip.add(Component.m_237113_(" " + line).m_130940_(ChatFormatting.BLUE));
        appendDetails(stack, tip);
        if (!slot.isEmpty())
            tip.add(Component.m_237113_(WSLang.t("relic.slot", WSLang.t("relic.slot." + slot))).m_130940_(ChatFormatting.DARK_GRAY));
        // Ensemble : reliques portées / total et paliers (lectures du joueur local).
        RelicSets.Family fam = RelicSets.Family.of(this);
        if (fam != null) {
            Integer n = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> RelicClient.count(fam));
            int worn = n == null ? 0 : n;
            tip.add(Component.m_237113_(WSLang.t("relic.set", fam.displayName(), worn, fam.items().size()))
                    .m_130940_(ChatFormatting.AQUA));
            for (int t : fam.tiers())
                tip.add(Component.m_237113_("  (" + t + ") " + WSLang.t("set." + fam.id + "." + t))
                        .m_130940_(worn >= t ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        Boolean on = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> RelicClient.equipped(this));
        if (on != null && on)
            tip.add(Component.m_237113_(WSLang.t("relic.equipped_tip")).m_130940_(ChatFormatting.GREEN));
        else if (!RelicEffects.curiosAvailable())
            tip.add(Component.m_237113_(WSLang.t("relic.equip.hint")).m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
