package com.torlavel.craft;

import com.torlavel.client.CraftClient;
import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Pièces d'équipement craftées :
 *
 * - DawnBlade (aube consacrée) : brille la nuit.
 * - TaintScythe (faux profanée) : chaque swing est signalé à CraftEquipEvents.
 * - MarkedArrow (flèche marquée) : le projectile porte son type en NBT.
 * - CraftTotem (sceaux) : totem non empilable.
 */
public final class CraftGearItems {
    private CraftGearItems() {}

    /**
     * Translation key "craft.item.<id>"; each "\n" starts a new tooltip line.
     */
    private static void tooltip(String id, List<Component> tip) {
        for (String line : WSLang.t("craft.item." + id).split("\n"))
            tip.add(Component.m_237113_(line));
    }

    /** Alignement fixe (la pièce n'en accepte qu'un). */
    public interface FixedAlign { String align(); }

    /** Épée d'aube consacrée. */
    public static class DawnBlade extends SwordItem implements FixedAlign {
        /**
         * Both weapons share the netherite tier. The scythe adds one damage point (4 vs 3) and
         * trades speed for it (-2.6 vs -2.4).
         */
        public DawnBlade(Properties props) { super(Tiers.NETHERITE, 3, -2.4f, props); }
        @Override public String align() { return "consecrated"; }
        /** Brille de nuit (côté client uniquement). */
        @Override
        public boolean m_5812_(ItemStack stack) { return FMLEnvironment.dist.isClient() && CraftClient.isNight(); }
        @Override
        public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) { tooltip("dawn_blade", tip); }
    }

    /** Faux profanée : chaque swing est transmis à CraftEquipEvents. */
    public static class TaintScythe extends SwordItem implements FixedAlign {
        public TaintScythe(Properties props) { super(Tiers.NETHERITE, 4, -2.6f, props); }
        @Override public String align() { return "profaned"; }
        /** Signale le swing côté serveur, sans bloquer l'animation. */
        @Override public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
            // Only server players reach CraftEquipEvents, so the client-side swing does nothing
            // here. Returning false leaves the normal swing handling in place.
            if (entity instanceof ServerPlayer sp) CraftEquipEvents.onScytheSwing(sp);
            return false;
        }
        @Override
        public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) { tooltip("taint_scythe", tip); }
    }

    /** Flèche marquée : son type est écrit dans le NBT du projectile (ws_arrow). */
    public static class MarkedArrow extends ArrowItem {
        private final String kind;
        public MarkedArrow(String kind, Properties props) { super(props); this.kind = kind; }
        /** Tag le projectile à la création. */
        @Override public AbstractArrow m_6394_(Level level, ItemStack ammo, LivingEntity shooter) {
            // Always a plain Arrow, whatever the ammo stack holds. Only the "ws_arrow" entry in
            // persistent data carries the kind, for handlers that read it later.
            AbstractArrow arrow = new Arrow(level, shooter);
            arrow.getPersistentData().m_128359_("ws_arrow", kind);
            return arrow;
        }
        @Override
        public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) {
            // The tooltip key is built from kind, as "craft.item.<kind>_arrow".
            tooltip(kind + "_arrow", tip);
        }
    }

    /** Totem de sceau, non empilable. */
    public static class CraftTotem extends Item {
        private final String id;
        /**
         * id only selects the tooltip key.
         */
        public CraftTotem(String id, Properties props) { super(props.m_41487_(1)); this.id = id; }
        @Override
        public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) { tooltip(id, tip); }
    }
}
