package com.torlavel.fusion;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.ConquestIrons;
import com.torlavel.registry.ModItems;
import com.torlavel.warforge.WarForge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * <b>Intégration Curios</b> du Fusion Furnace, isolée pour ne pas charger
 * {@code top.theillusivec4.curios.*} quand l'API est absente.
 * <ul>
 *   <li> <b>Reliques réelles</b> : une fusionnée n'est équipable que dans le slot
 *        de ses composants, jamais dans le slot caché.
 *   <li> <b>Attributs</b> : on relit les modificateurs des deux composants via
 *        l'API et on les cumule depuis la fusionnée.
 *   <li> <b>Slot caché « fusion »</b> : reçoit une représentation des composants,
 *        n'applique aucun attribut et ne se déséquipe pas.
 * </ul>
 */
public final class FusionCurios {

    /**
     * Identifier of the hidden slot. Fused relics are refused there, its stacks apply no
     * attributes, and it cannot be unequipped.
     */
    public static final String PHANTOM = "fusion";
    private static final String GENERIC = "curio";

    private FusionCurios() {}

    /** Enregistre la relique fusionnée auprès de Curios et les écouteurs d'événements. */
    public static void init() {
        // Relique fusionnée : refusée dans "fusion", sinon limitée au slot de ses composants.
        CuriosApi.registerCurio(ModItems.FUSED_RELIC.get(), new ICurioItem() {
            @Override public boolean canEquip(SlotContext ctx, ItemStack st) {
                String s = FusedRelic.slot(st);
                // An empty component slot means any slot except the hidden one accepts the fused
                // relic.
                return !PHANTOM.equals(ctx.identifier()) && (s.isEmpty() || s.equals(ctx.identifier()));
            }
        });
        MinecraftForge.EVENT_BUS.register(FusionCurios.class);
        TorlaVelMod.LOGGER.info("[Fusion] Intégration Curios active (slot caché « {} »).", PHANTOM);
    }

    /* ---- 1) Équipement : une fusionnée ne tient QUE dans le slot de ses composants ---- */

    @SubscribeEvent
    public static void onEquip(CurioEquipEvent e) {
        String id = e.getSlotContext().identifier();
        ItemStack st = e.getStack();
        if (!FusedRelic.isFused(st)) return;
        String s = FusedRelic.slot(st);
        // This repeats the canEquip rule at event level, so the equip is refused even if the item
        // check is skipped.
        if (PHANTOM.equals(id) || (!s.isEmpty() && !s.equals(id))) e.setResult(Event.Result.DENY);
    }

    /* ---- 2) Attributs : cumul des composants d'une relique fusionnée ------------------ */

    @SubscribeEvent
    public static void onAttributes(CurioAttributeModifierEvent e) {
        String id = e.getSlotContext().identifier();
        if (PHANTOM.equals(id)) {                                  // slot caché : jamais d'attributs
            // Clearing keeps the component copies placed here by reconcile from adding their own
            // stats.
            e.clearModifiers();
            return;
        }
        ItemStack st = e.getItemStack();
        if (!FusedRelic.isFused(st)) return;                       // relique normale : géré par Curios
        String s = FusedRelic.slot(st);
        // In a slot other than its components' slot, the fused relic keeps whatever modifiers
        // Curios already gave it.
        if (!s.isEmpty() && !s.equals(id)) return;                 // (refus géré dans onEquip)

        // CUMUL par couple (attribut, opération) : on relit TOUS les modificateurs de
        // chaque composant via l'API puis on les additionne en un seul modificateur.
        ItemStack[] comps = { FusedRelic.shape(st), FusedRelic.colours(st) };
        // Entries are keyed by attribute id and operation and kept in first-seen order. For
        // example, +2 ADDITION armor on the shape and +3 on the colours become one +5 modifier.
        Map<String, Object[]> total = new LinkedHashMap<>(); // key -> [attr, op, montant]
        for (int i = 0; i < 2; i++) {
            if (comps[i].isEmpty()) continue;
            // Each component gets its own name-based UUID built from the event UUID and its index.
            // The same slot then reads the same modifiers every time, and the two reads never
            // share an id.
            UUID u = UUID.nameUUIDFromBytes((e.getUuid() + "|" + "ws_fusion" + "|" + i).getBytes(StandardCharsets.UTF_8));
            try {
                for (var m : CuriosApi.getAttributeModifiers(e.getSlotContext(), u, comps[i]).entries()) {
                    AttributeModifier mod = m.getValue();
                    String key = BuiltInRegistries.ATTRIBUTE.getKey(m.getKey()) + "|"
                            + mod.getOperation().name();
                    Object[] rec = total.computeIfAbsent(key, k -> new Object[]{ m.getKey(), mod.getOperation(), 0.0 });
                    rec[2] = (double) rec[2] + mod.getAmount();
                }
            } catch (Exception ex) {
                // If one component fails, only its share is dropped. The other component's
                // modifiers are still summed.
                TorlaVelMod.LOGGER.debug("[Fusion] attributs de {} illisibles : {}", comps[i], ex.toString());
            }
        }
        for (Map.Entry<String, Object[]> en : total.entrySet()) {
            Object[] r = en.getValue();
            // The UUID depends only on the event UUID and the attribute|operation key. Recomputing
            // it therefore replaces the earlier summed modifier instead of stacking a new one.
            UUID u = UUID.nameUUIDFromBytes((e.getUuid() + "|" + "ws_fusion" + "|" + en.getKey()).getBytes(StandardCharsets.UTF_8));
            e.addModifier((Attribute) r[0],
                    new AttributeModifier(u, "ws_fusion", (double) r[2],
                            (AttributeModifier.Operation) r[1]));
        }
    }

    /* ---- 3) Forge : le livre de sort forgé applique SES propres stats (pas un cumul) ---- */

    @SubscribeEvent
    public static void onForgedBook(CurioAttributeModifierEvent e) {
        ItemStack st = e.getItemStack();
        // This is a separate listener on the same event. It adds to the event's modifiers and
        // never clears them.
        if (PHANTOM.equals(e.getSlotContext().identifier())) return;            // le slot caché n'applique rien
        if (WarForge.kind(st) != WarForge.Kind.SPELLBOOK) return;
        CompoundTag forge = WarForge.data(st);
        for (String[] s : WarForge.BOOK_STATS) {
            double v = forge.getDouble(s[0]);
            // Zero or absent values are skipped, as are attribute names that give no attribute.
            if (v == 0) continue;
            var attr = ConquestIrons.attribute(s[1]);
            if (attr == null) continue;
            // One stable UUID per stat key and slot, so re-evaluating the book does not duplicate
            // its modifiers.
            UUID u = UUID.nameUUIDFromBytes((e.getUuid() + "|" + "ws_warforge" + "|" + s[0]).getBytes(StandardCharsets.UTF_8));
            e.addModifier(attr, new AttributeModifier(u, "ws_warforge_" + s[0], v,
                    "add".equals(s[2]) ? AttributeModifier.Operation.ADDITION
                                       : AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    /* ---- 4) Slots où une base est équipable (pour ANNONCER la fusion) ----------------- */

    /** Clés d'en-tête d'info-bulle « curios.modifiers.&lt;slot&gt; » de tous les slots
     *  connus côté client, plus celle du slot générique « curio ». */
    public static Set<String> modifierHeaders() {
        Set<String> out = new HashSet<>();
        // Slots are read with the client flag set, matching the client-side tooltip.
        for (String id : CuriosApi.getSlots(true).keySet()) out.add("curios.modifiers." + id);
        out.add("curios.modifiers.curio");
        return out;
    }

    /** Stats Curios d'un stack pour un slot donné (générique si absent), sous forme de
     *  composants « +x Nom ». */
    public static List<Component> describe(
            ItemStack comp, String slot, Player who) {
        List<Component> out = new ArrayList<>();
        if (comp.isEmpty()) return out;
        try {
            // The context uses index 0, not cosmetic, visible. An empty or null slot falls back to
            // the generic "curio" slot.
            SlotContext ctx = new SlotContext(slot == null || slot.isEmpty() ? GENERIC : slot, who, 0, false, true);
            var mods = CuriosApi.getAttributeModifiers(ctx,
                    UUID.nameUUIDFromBytes("ws_fusion_tip".getBytes()), comp);
            for (var entry : mods.entries()) {
                AttributeModifier m = entry.getValue();
                double v = m.getAmount();
                String n = Component.translatable(entry.getKey().getDescriptionId()).getString();
                String num;
                if (m.getOperation() == AttributeModifier.Operation.ADDITION) {
                    // Whole amounts drop their decimals and others get two: 3.0 shows "+3", 2.5
                    // shows "+2.50". Negative amounts keep their own minus sign.
                    num = (v >= 0 ? "+" : "") + (v == Math.rint(v)
                            ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v));
                } else {
                    // Multiplicative amounts are shown as percentages: 0.15 shows "+15%", -0.1
                    // shows "-10%".
                    num = (v >= 0 ? "+" : "") + Math.round(v * 100) + "%";
                }
                out.add(Component.literal(num + " " + n));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Les slots réels (hors fantôme) où {@code st} est équipable. */
    public static Set<String> slots(ItemStack st, boolean client) {
        Set<String> out = new HashSet<>(CuriosApi.getItemStackSlots(st, client).keySet());
        // The result is a fresh set, so removing the hidden slot does not touch what Curios
        // returned.
        out.remove(PHANTOM);
        return out;
    }

    /** Le premier slot commun à {@code a} et {@code b} (ordre alphabétique, hors slot
     *  générique), ou {@code null} si aucun. */
    public static String commonSlot(ItemStack a, ItemStack b, boolean client) {
        Set<String> sa = slots(a, client);
        Set<String> sb = slots(b, client);
        sa.retainAll(sb);
        // The generic slot never counts as common. Sorting makes the choice stable: {"ring",
        // "necklace"} gives "necklace".
        sa.remove(GENERIC);
        if (sa.isEmpty()) return null;
        List<String> l = new ArrayList<>(sa);
        l.sort(String::compareTo);
        return l.get(0);
    }

    /* ---- 5) Représenter les fusionnées DANS le slot caché « fusion » ------------------ */

    private record Comp(ItemStack fused, boolean shape) {}

    /** Remplit le slot fantôme avec une représentation (forme + couleur) de chaque
     *  fusionnée équipée, et vide les emplacements en trop. */
    public static void reconcile(Player p) {
        CuriosApi.getCuriosInventory(p).ifPresent(handler -> {
            var phOpt = handler.getStacksHandler(PHANTOM);
            if (phOpt.isEmpty()) return;                            // slot caché absent

            // Each fused relic takes two hidden slots, shape first and then colours. Entries
            // beyond the hidden slot's size are not shown.
            List<Comp> want = new ArrayList<>();
            for (var en : handler.getCurios().entrySet()) {
                if (PHANTOM.equals(en.getKey())) continue;
                IDynamicStackHandler stacks = en.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack st = stacks.getStackInSlot(i);
                    if (!FusedRelic.isFused(st)) continue;
                    want.add(new Comp(st, true));
                    want.add(new Comp(st, false));
                }
            }

            IDynamicStackHandler ph = phOpt.get().getStacks();
            for (int i = 0; i < ph.getSlots(); i++) {
                ItemStack cur = ph.getStackInSlot(i);
                // Hidden slots past the wanted entries are emptied, which removes copies of relics
                // no longer equipped.
                if (i >= want.size()) {
                    if (!cur.isEmpty()) ph.setStackInSlot(i, ItemStack.EMPTY);   // fusionnée retirée
                } else {
                    Comp c = want.get(i);
                    ItemStack target = c.shape() ? FusedRelic.shape(c.fused()) : FusedRelic.colours(c.fused());
                    // N'écrit QUE si l'item change.
                    if (cur.isEmpty() || cur.getItem() != target.getItem())
                        ph.setStackInSlot(i, target.copy());
                }
            }
        });
    }

    /** Resynchronise le slot fantôme toutes les 10 ticks, quand une fusionnée change
     *  dans un slot non‑fantôme, à la connexion et au respawn. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        // Server side only, once every 10 ticks at the end of the player tick.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && p.tickCount % 10 == 0) reconcile(p);
    }

    @SubscribeEvent
    public static void onChange(CurioChangeEvent e) {
        // Changes inside the hidden slot are ignored. Writes made by reconcile therefore never
        // trigger it again.
        if (!PHANTOM.equals(e.getIdentifier()) && e.getEntity() instanceof ServerPlayer p
                && (FusedRelic.isFused(e.getFrom()) || FusedRelic.isFused(e.getTo()))) reconcile(p);
    }

    @SubscribeEvent
    public static void onUnequip(CurioUnequipEvent e) {   // le slot fantôme ne se dé/équipe jamais à la main
        if (PHANTOM.equals(e.getSlotContext().identifier())) e.setResult(Event.Result.DENY);
    }

    /**
     * The hidden slot is rebuilt when the player joins and again after respawn.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e)    { reconcile(e.getEntity()); }
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e)    { reconcile(e.getEntity()); }
}
