/*
 * Keeps the team's shared stock of five resources for one game in an EnumMap, with an on flag that
 * begin and load set and clear unsets. While the flag is off, reads return 0 and gains are
 * ignored. reward adds a gain, posts it through EventFeedPacket.toAll and KingdomTuto, then pushes
 * the balance line to action bars. save and load store one int per resource id.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Trésor commun du royaume : pièces, bois, pierre, fer et essence, partagés par toute l'équipe le
 * temps d'une partie. Les joueurs du royaume voient le solde sur leur barre d'action.
 */
public final class KingdomTreasury {

    private KingdomTreasury() {}

    /**
     * id builds both the lang key kingdom.res.<id> and the NBT key. color prefixes the shown text,
     * and icon is the item id sent with the feed entry.
     */
    public enum Res {
        MONEY("money", "§6", "minecraft:emerald"),
        WOOD("wood", "§e", "minecraft:oak_log"),
        STONE("stone", "§7", "minecraft:cobblestone"),
        IRON("iron", "§f", "minecraft:iron_ingot"),
        ESSENCE("essence", "§d", "minecraft:echo_shard");

        public final String id;
        public final String color;
        public final String icon;

        Res(String id, String color, String icon) {
            this.id = id;
            this.color = color;
            this.icon = icon;
        }
    }

    private static final Map<Res, Integer> STOCK = new EnumMap<>(Res.class);
    private static boolean on;

    public static boolean active() {
        return on;
    }

    static void begin() {
        STOCK.clear();
        on = true;
    }

    static void clear() {
        STOCK.clear();
        on = false;
    }

    public static int get(Res r) {
        return on ? STOCK.getOrDefault(r, 0) : 0;
    }

    public static boolean has(Res r, int n) {
        return on && get(r) >= n;
    }

    public static void add(Res r, int n) {
        if (!on || n <= 0) return;
        STOCK.merge(r, n, Integer::sum);
    }

    /** Retire {@code n} si le stock suffit ; faux sinon (rien n'est retiré). */
    public static boolean spend(Res r, int n) {
        // A non-positive amount succeeds before the on check, so spend(WOOD, 0) is true even with
        // the treasury off.
        if (n <= 0) return true;
        if (!has(r, n)) return false;
        // With a stock of 30, spending 12 passes the has check and stores 18.
        STOCK.put(r, get(r) - n);
        return true;
    }

    /** Gain annoncé à l'équipe avec sa raison (clé de langue), puis solde rafraîchi. */
    public static void reward(Res r, int n, String reasonKey) {
        if (!on || n <= 0) return;
        add(r, n);
        ServerLevel l = KingdomManager.level();
        MinecraftServer server = l == null ? null : l.m_7654_();
        // The stock has already grown here. Without a kingdom level or server the gain is kept,
        // but nothing is announced and no balance is pushed.
        if (server == null) return;
        // The amount gets the resource's color and a plus sign, and is followed by the resource
        // name and the translated reason.
        EventFeedPacket.toAll(server, Component.m_237113_(WSLang.t("kingdom.treasury.gain", r.color + "+" + n,
                WSLang.t("kingdom.res." + r.id), WSLang.t(reasonKey))), r.icon, 0xFFFFD34D, false);
        KingdomTuto.tipAll("treasury");
        sync(server);
    }

    /** Ligne de solde, ex. « §6💰 120 §e🪵 30 … ». */
    public static String line() {
        StringBuilder sb = new StringBuilder();
        for (Res r : Res.values()) {
            // All five resources appear in enum order, two spaces apart, with zeros included.
            // While the treasury is off, every value reads 0.
            if (sb.length() > 0) sb.append("  ");
            sb.append(r.color).append(WSLang.t("kingdom.res." + r.id)).append(' ').append(get(r));
        }
        return sb.toString();
    }

    /** Affiche le solde aux joueurs du niveau du royaume. */
    public static void sync(MinecraftServer server) {
        if (!on || server == null) return;
        ServerLevel l = KingdomManager.level();
        Component c = Component.m_237113_(line());
        // With no kingdom level, every online player gets the line. Otherwise only players in that
        // level get it, shown on the action bar rather than in chat.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (l == null || p.m_9236_() == l) p.m_5661_(c, true);
    }

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        for (Res r : Res.values()) t.m_128405_(r.id, get(r));
        return t;
    }

    static void load(CompoundTag t) {
        STOCK.clear();
        on = true;
        // Only positive values are restored, so missing or non-positive keys stay at the default
        // 0. load also turns the treasury on.
        for (Res r : Res.values()) if (t.m_128451_(r.id) > 0) STOCK.put(r, t.m_128451_(r.id));
    }
}
