/*
 * Implements an item that carries two other item stacks, a shape and a colours component, as whole
 * saved stacks inside its WSFusion tag, together with a slot id string. create writes that
 * compound, and data reads it back. shape, colours, slot and isFused all depend on data returning
 * null when the tag is absent, so a plain stack of this item reads as having empty components. The
 * display name is built by fusedName from the two component names. The tooltip inlines each
 * component's own lines beneath a header.
 */
package com.torlavel.fusion;

import com.torlavel.client.FusedRelicRenderer;
import com.torlavel.client.FusedRelicTooltip;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

/**
 * The fused relic. Holds a Shape component and a Colours component; both are
 * real items stored whole in NBT, so either can be separated out again intact.
 */
public class FusedRelic extends Item {

    public static final String TAG = "WSFusion";

    public FusedRelic(Properties props) {
        // Every relic gets rarity EPIC, whatever properties are passed in.
        super(props.m_41487_(1).m_41497_(Rarity.EPIC));
    }

    public static ItemStack create(Item fusedItem, ItemStack shape, ItemStack colours, String slot) {
        ItemStack s = new ItemStack(fusedItem);
        CompoundTag t = new CompoundTag();
        // Each component is saved as a single-count copy, so fusing a stack of several items keeps
        // only one in the relic; the caller's stack is not shrunk here.
        t.m_128365_("shape", shape.m_255036_(1).m_41739_(new CompoundTag()));
        t.m_128365_("colours", colours.m_255036_(1).m_41739_(new CompoundTag()));
        // A null slot is stored as the empty string, which slot() also returns for a relic without
        // fusion data.
        t.m_128359_("slot", slot == null ? "" : slot);
        s.m_41784_().m_128365_(TAG, t);
        return s;
    }

    private static CompoundTag data(ItemStack s) {
        // Returns the WSFusion compound or null; every reader below treats null as not fused
        // rather than creating the tag.
        return s.m_41783_() != null && s.m_41783_().m_128441_(TAG) ? s.m_41783_().m_128469_(TAG) : null;
    }

    public static boolean isFused(ItemStack s) {
        // Both the item type and the presence of the compound are required, so a fused-relic stack
        // without data is not fused.
        return s.m_41720_() instanceof FusedRelic && data(s) != null;
    }

    public static ItemStack shape(ItemStack s) {
        CompoundTag t = data(s);
        // Without fusion data the empty stack is returned.
        return t == null ? ItemStack.f_41583_ : ItemStack.m_41712_(t.m_128469_("shape"));
    }

    public static ItemStack colours(ItemStack s) {
        CompoundTag t = data(s);
        return t == null ? ItemStack.f_41583_ : ItemStack.m_41712_(t.m_128469_("colours"));
    }

    public static String slot(ItemStack s) {
        CompoundTag t = data(s);
        return t == null ? "" : t.m_128461_("slot");
    }

    public static void setComponent(ItemStack fused, boolean shape, ItemStack comp) {
        CompoundTag t = data(fused);
        // Does nothing on a stack without fusion data; otherwise overwrites the chosen component
        // with a single-count copy.
        if (t != null) t.m_128365_(shape ? "shape" : "colours", comp.m_255036_(1).m_41739_(new CompoundTag()));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        ItemStack a = shape(stack), b = colours(stack);
        // If either component is missing, the item's plain name is shown instead of a fused one.
        if (a.m_41619_() || b.m_41619_()) return super.m_7626_(stack);
        return Component.m_237113_(fusedName(a.m_41786_().getString(), b.m_41786_().getString()))
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    // ---------------- name algorithm ----------------

    private record Parts(String head, String link, String qual, boolean of) {}
    /**
     * Matches head, link word and qualifier, where the link is of, de, du or des in any case; the
     * lazy first group splits at the first link, so 'Ring of Fire of Dawn' gives head 'Ring' and
     * qualifier 'Fire of Dawn'.
     */
    private static final Pattern OF = Pattern.compile("(?i)^(.+?)\\s+(of|de|du|des)\\s+(.+)$");

    private static Parts parse(String raw) {
        // Strips section-sign formatting codes first, so colour codes never reach the split.
        String s = raw.replaceAll("§.", "").trim();
        Matcher m = OF.matcher(s);
        if (m.matches()) return new Parts(m.group(1), m.group(2), m.group(3), true);
        int sp = s.lastIndexOf(' ');
        // Without a link word, the last word is the head and everything before it is the
        // qualifier: 'Ancient Golden Ring' gives head 'Ring' and qualifier 'Ancient Golden'; a
        // single word has an empty qualifier.
        return sp < 0 ? new Parts(s, "", "", false)
                : new Parts(s.substring(sp + 1), "", s.substring(0, sp), false);
    }

    /**
     * Reduces a phrase to one key word: the last word, minus a trailing possessive 's, minus
     * anything up to an inner hyphen, so 'Storm-Dragon's' becomes 'Dragon'.
     */
    private static String core(String n) {
        String s = n.trim();
        int sp = s.lastIndexOf(' ');
        if (sp >= 0) s = s.substring(sp + 1);
        s = s.replaceAll("['’]s$", "");
        int dash = s.lastIndexOf('-');
        if (dash > 0 && dash < s.length() - 1) s = s.substring(dash + 1);
        return s;
    }

    private static boolean vowel(char c) {
        return "aeiouyAEIOUYéèêàâîôû".indexOf(c) >= 0;
    }

    /**
     * Cuts m after its first vowel-then-consonant boundary at index 3 or later and appends g from
     * its first such boundary at index 2 or later; returns null if either has none, or if g's tail
     * is shorter than four letters or has no vowel. For 'Obsidian' and 'Emerald' the cut is 4
     * ('Obsi') and the keep is 3 ('rald'), giving 'Obsirald'.
     */
    private static String portmanteau(String m, String g) {
        int cut = -1, keep = -1;
        for (int i = 3; i < m.length() - 1; i++)
            if (vowel(m.charAt(i - 1)) && !vowel(m.charAt(i))) { cut = i; break; }
        for (int i = 2; i < g.length() - 2; i++)
            if (vowel(g.charAt(i - 1)) && !vowel(g.charAt(i))) { keep = i; break; }
        if (cut < 0 || keep < 0) return null;
        String tail = g.substring(keep);
        boolean hasV = false;
        for (char ch : tail.toCharArray()) if (vowel(ch)) { hasV = true; break; }
        return (tail.length() >= 4 && hasV) ? m.substring(0, cut) + tail.toLowerCase(Locale.ROOT) : null;
    }

    public static String fusedName(String aName, String bName) {
        Parts a = parse(aName), b = parse(bName);
        // bLast keys on B's qualifier when it has one, so 'Emerald Amulet' contributes 'Emerald',
        // not 'Amulet'; bFirst is the key word of the qualifier's first word.
        String bLast = core(!b.qual().isEmpty() ? b.qual() : b.head());
        String bFirst = core(!b.qual().isEmpty() ? b.qual().split(" ")[0] : b.head());
        String fallback = aName.replaceAll("§.", "").trim() + " + " + bName.replaceAll("§.", "").trim();
        String aBag = (aName + " " + a.head()).toLowerCase(Locale.ROOT);
        // Guards against repeats: 'Emerald Ring' with 'Emerald Amulet' finds 'emerald' in A and
        // falls back to 'Emerald Ring + Emerald Amulet'.
        if (bLast.isEmpty() || aBag.contains(bLast.toLowerCase(Locale.ROOT))) return fallback;
        String out;
        String ofWord = WSLang.t("fusion.name.of");
        String andWord = WSLang.t("fusion.name.and");
        if (a.of()) {
            String[] w = a.qual().split(" ");
            // One qualifier word: 'Ring of Fire' with 'Emerald Amulet' gives 'Ring of Fire', the
            // fusion.name.and word, then 'Emerald'; longer qualifiers swap their last word for
            // bLast instead.
            if (w.length == 1) out = a.head() + " " + a.link() + " " + w[0] + " " + andWord + " " + bLast;
            else { w[w.length - 1] = bLast; out = a.head() + " " + a.link() + " " + String.join(" ", w); }
        } else if (a.qual().isEmpty()) {
            // A single-word A takes bLast as a prefix: 'Ring' with 'Emerald Amulet' gives 'Emerald
            // Ring'.
            out = bLast + " " + a.head();
        } else {
            String[] w = a.qual().split(" ");
            if (w.length == 1) {
                String m = portmanteau(w[0], bLast);
                // A portmanteau of qualifier and bLast is preferred, so 'Obsidian Ring' gives
                // 'Obsirald Ring'; when none forms, 'Golden Ring' gives 'Golden Ring', the
                // fusion.name.of word, then 'Emerald'.
                out = m != null ? m + " " + a.head() : w[0] + " " + a.head() + " " + ofWord + " " + bLast;
            } else {
                // With a multi-word qualifier only the first word is replaced: by bFirst, unless A
                // already contains it, then by bLast.
                w[0] = aBag.contains(bFirst.toLowerCase(Locale.ROOT)) ? bLast : bFirst;
                out = String.join(" ", w) + " " + a.head();
            }
        }
        return out.equalsIgnoreCase(aName) ? fallback : out;
    }

    /**
     * The relic never shows the enchantment glint.
     */
    @Override
    public boolean m_5812_(ItemStack stack) { return false; }

    // ---------------- tooltip: both real components, inlined ----------------

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // The tooltip lists the slot header, then each present component's block, then two fixed
        // dark-gray notes; an absent component adds nothing.
        ItemStack a = shape(stack), b = colours(stack);
        tip.add(Component.m_237113_(WSLang.t("fusion.tip.slot", slotName(slot(stack)))).m_130940_(ChatFormatting.GOLD));
        component(a, slot(stack), level, tip, flag, ChatFormatting.AQUA);
        component(b, slot(stack), level, tip, flag, ChatFormatting.LIGHT_PURPLE);
        tip.add(Component.m_237113_(WSLang.t("fusion.tip.unique")).m_130940_(ChatFormatting.DARK_GRAY));
        tip.add(Component.m_237113_(WSLang.t("fusion.tip.separable")).m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void component(ItemStack comp, String slot, Level level, List<Component> tip, TooltipFlag flag,
                                  ChatFormatting col) {
        if (comp.m_41619_()) return;
        tip.add(Component.m_237113_("◆ ")
                .m_130940_(col).m_7220_(comp.m_41786_().m_6881_().m_130940_(col)));
        List<Component> sub = new ArrayList<>();
        // Curio slot effects come first, and only when FusionRules.curios() allows them.
        if (FusionRules.curios()) sub.addAll(FusionCurios.describe(comp, slot, null));
        // On a client-side level the component lines come from FusedRelicTooltip through
        // DistExecutor, which keeps that client class off the server; with no level, or on the
        // server, desc is null.
        List<Component> desc = level != null && level.f_46443_
                ? DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> FusedRelicTooltip.componentLines(comp, flag))
                : null;
        if (desc != null) {
            sub.addAll(desc);
        } else {
            // The fallback asks the component's own item for its hover text; any exception is
            // dropped, so one failing component does not abort the whole tooltip.
            try { comp.m_41720_().m_7373_(comp, level, sub, flag); } catch (Exception ignored) {}
        }
        // Each line is indented by two spaces and copied before restyling; only lines without
        // their own colour take the component's colour.
        for (Component l : sub) tip.add(Component.m_237113_("  ").m_7220_(
                l.m_6881_().m_130938_(st -> st.m_131135_() == null ? st.m_131140_(col) : st)));
    }

    public static String slotName(String id) {
        if (id == null || id.isEmpty()) return "?";
        String k = "curios.identifier." + id;
        String t = Component.m_237115_(k).getString();
        // An untranslated key comes back unchanged, so the id is shown capitalised instead: 'ring'
        // becomes 'Ring'.
        return t.equals(k) ? Character.toUpperCase(id.charAt(0)) + id.substring(1) : t;
    }

    // ---------------- render ----------------

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Supplies the renderer returned by FusedRelicRenderer.get() as the item's custom renderer
        // on the client.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return FusedRelicRenderer.get();
            }
        });
    }
}
