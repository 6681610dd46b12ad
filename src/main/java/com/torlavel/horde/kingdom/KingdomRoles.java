package com.torlavel.horde.kingdom;

import com.torlavel.horde.kingdom.vocation.Vocations;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Rôles du royaume : chaque joueur de la partie tient une vocation, et chaque vocation a au plus
 * un porteur. À l'entrée dans le royaume, un joueur reçoit la vocation où il est le plus avancé
 * (niveau, puis XP) parmi celles encore libres.
 */
public final class KingdomRoles {

    private KingdomRoles() {}

    /** Les vocations ; l'ordre est celui de la grille de l'écran des vocations. */
    public enum Role {
        ARCANIST("arcanist", Items.f_42584_),
        MINER("miner", Items.f_42385_),
        BUILDER("builder", Items.f_42386_),
        COMMANDER("commander", Items.f_42383_),
        QUARTERMASTER("quartermaster", Items.f_42616_),
        ALCHEMIST("alchemist", Items.f_42736_),
        BOUNTY_HUNTER("bounty_hunter", Items.f_42717_),
        AUGUR("augur", Items.f_42545_),
        SCAVENGER("scavenger", Items.f_42411_);

        public final String id;
        public final Item icon;

        Role(String id, Item icon) {
            this.id = id;
            this.icon = icon;
        }

        public static Role byId(String id) {
            if (id == null) return null;
            for (Role r : values()) if (r.id.equalsIgnoreCase(id.trim())) return r;
            return null;
        }
    }

    /** Joueur → rôle tenu pendant la partie. */
    private static final Map<UUID, Role> ROLES = new HashMap<>();
    private static boolean on;

    /** Les rôles sont-ils en jeu (royaume actif) ? */
    public static boolean active() {
        return on && KingdomManager.isActive();
    }

    /** Rôle du joueur dans la partie, ou null. */
    public static Role of(Player p) {
        return p == null || !on ? null : ROLES.get(p.m_20148_());
    }

    public static boolean has(Player p, Role r) {
        return r != null && active() && of(p) == r;
    }

    /** Porteur en ligne du rôle, ou null. */
    public static ServerPlayer holder(MinecraftServer server, Role r) {
        if (server == null || r == null || !on) return null;
        for (Map.Entry<UUID, Role> en : ROLES.entrySet()) {
            if (en.getValue() != r) continue;
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p != null) return p;
        }
        return null;
    }

    /** Le rôle a-t-il un porteur en ligne dans le royaume ? */
    public static boolean present(Role r) {
        if (!active() || KingdomManager.level() == null) return false;
        return holder(KingdomManager.level().m_7654_(), r) != null;
    }

    /** Début de partie : rôles vidés puis attribués aux joueurs présents. */
    static void begin(List<ServerPlayer> players) {
        ROLES.clear();
        on = true;
        assign(players);
    }

    /** Attribue une vocation libre à chaque joueur qui n'en a pas encore. */
    static void assign(List<ServerPlayer> players) {
        if (!on) return;
        List<ServerPlayer> todo = new ArrayList<>();
        for (ServerPlayer p : players) if (!p.m_5833_() && !ROLES.containsKey(p.m_20148_())) todo.add(p);
        // Les plus avancés choisissent d'abord.
        todo.sort(Comparator.comparingInt((ServerPlayer p) -> bestLevel(p)).reversed());
        for (ServerPlayer p : todo) {
            Role pick = null;
            for (Role r : ranked(p)) if (!ROLES.containsValue(r)) { pick = r; break; }
            if (pick == null) continue; // toutes les vocations sont prises
            ROLES.put(p.m_20148_(), pick);
            EventFeedPacket.toPlayer(p, WSLang.c("kingdom.role.assigned", Vocations.roleName(pick)),
                    BuiltInRegistries.f_257033_.m_7981_(pick.icon).toString(), 0xFFFFE27A, true);
        }
    }

    private static int bestLevel(ServerPlayer p) {
        int best = 0;
        for (Role r : Role.values()) best = Math.max(best, Vocations.level(p, r));
        return best;
    }

    /** Vocations du joueur, de la plus avancée à la moins avancée (niveau, puis XP, puis ordre). */
    private static List<Role> ranked(ServerPlayer p) {
        Map<Role, Long> xp = new EnumMap<>(Role.class);
        for (Role r : Role.values()) xp.put(r, Vocations.xp(p, r));
        List<Role> out = new ArrayList<>(List.of(Role.values()));
        out.sort(Comparator.comparingInt((Role r) -> Vocations.level(p, r)).reversed()
                .thenComparing(Comparator.comparingLong((Role r) -> xp.get(r)).reversed()));
        return out;
    }

    static void clear() {
        ROLES.clear();
        on = false;
    }

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        for (Map.Entry<UUID, Role> en : ROLES.entrySet()) t.m_128359_(en.getKey().toString(), en.getValue().id);
        return t;
    }

    static void load(CompoundTag t) {
        ROLES.clear();
        on = true;
        for (String k : t.m_128431_()) {
            Role r = Role.byId(t.m_128461_(k));
            try {
                if (r != null) ROLES.put(UUID.fromString(k), r);
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
