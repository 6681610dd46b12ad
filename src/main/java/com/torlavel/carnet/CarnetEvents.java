package com.torlavel.carnet;

import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.LegendaryRelicItem;
import com.torlavel.item.RelicEffects;
import com.torlavel.item.RelicEquip;
import com.torlavel.item.RelicItem;
import com.torlavel.network.CarnetPacket;
import com.torlavel.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Évènements du Carnet du Survivant : remise à la première connexion (avec
 * instantané des stats de base) et suivi de l'équipement de reliques.
 */
public class CarnetEvents {

    /** Stat posée quand une relique est équipée. */
    public static final String RELIC_STAT = "relic_equipped";

    /** Le joueur porte-t-il le Carnet. */
    public static boolean hasCarnet(ServerPlayer player) {
        // True if any stack of the inventory is the notebook.
        return player.m_150109_().m_216874_(s -> s.m_150930_(ModItems.SURVIVOR_NOTEBOOK.get()));
    }

    /** Remet un Carnet vierge au joueur (inventaire plein → au pied). */
    public static void giveCarnet(ServerPlayer player) {
        var book = new ItemStack(ModItems.SURVIVOR_NOTEBOOK.get());
        // If the inventory refuses the book, it is dropped at the player's feet.
        if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
    }

    /** Première connexion : carnet donné + base snapshotée. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
        // With auto-give off, no entry is created at login.
        if (!CarnetConfig.autoGive()) return;
        var data = CarnetData.get(player.m_20194_());
        var st = data.getOrCreate(player.m_20148_());
        // The flag makes the gift once only; it is set before the book is handed over.
        if (st.given) return;
        st.given = true;
        // Stats at hand-over form the baseline, so objectives count progress made from this moment
        // on.
        st.base.putAll(PlayerStats.snapshotOf(player));
        data.m_77762_();
        giveCarnet(player);
        player.m_213846_(Component.m_237113_(WSLang.t("carnet.welcome")));
    }

    /** Toutes les 100 ticks, tant que l'objectif « relic » n'est pas coché :
     *  relève si une relique est équipée. */
    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        // Every 100 ticks by the player's own tick count; spectators are skipped.
        if (player.f_19797_ % 100 != 0 || player.m_5833_()) return;
        var data = CarnetData.get(player.m_20194_());
        var st = data.find(player.m_20148_());
        // Stops once "relic" is done, and never runs for players who never received the notebook.
        if (st == null || !st.given || st.done.contains("relic")) return;
        if (anyRelicEquipped(player)) PlayerStats.max(player, RELIC_STAT, 1);
    }

    /** Vrai si une relique est équipée (Curios) ; sans Curios, d'après RelicEquip. */
    private static boolean anyRelicEquipped(ServerPlayer player) {
        if (!RelicEffects.curiosAvailable())
            return !RelicEquip.list(player).isEmpty();
        // With Curios, the whole item registry is scanned on each check for relic items.
        for (var item : ForgeRegistries.ITEMS) {
            if ((item instanceof RelicItem
                    || item instanceof LegendaryRelicItem)
                    && RelicEffects.hasRelic(player, item)) return true;
        }
        return false;
    }

    /** Ouvre le Carnet, en le donnant d'abord si le joueur ne l'a pas. */
    public static void open(ServerPlayer player) {
        // Guarantees the player holds a notebook before the screen opens.
        if (!hasCarnet(player)) giveCarnet(player);
        CarnetPacket.openFor(player);
    }

}
