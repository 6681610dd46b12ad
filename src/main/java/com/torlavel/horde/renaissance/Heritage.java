package com.torlavel.horde.renaissance;

import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.HeritageSyncPacket;
import com.torlavel.network.NetworkHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Héritage : progression permanente du joueur. Les Points de Renaissance investis (vocations,
 * nœuds) font monter son rang (un titre) ; trois branches de nœuds donnent des effets durables.
 * Données dans {@code PlayerPersisted.ws_heritage} (conservées à la mort), partagées avec
 * {@link RiftLegacy} et {@link PlayerTitles}.
 */
public final class Heritage {

    private Heritage() {}

    /** Les trois branches ; l'ordre fixe l'index des nœuds envoyés au client. */
    public enum Branch {
        SURVIVOR("survivor"), LORD("lord"), SCHOLAR("scholar");

        public final String id;

        Branch(String id) { this.id = id; }
    }

    /** Nœuds par branche. */
    public static final int MAX_NODE = 10;
    /** PR investis requis pour chaque rang (1..5). */
    public static final int[] RANK_AT = {50, 200, 500, 1000, 2000};
    /** Coût en PR du nœud n+1 : {@code NODE_COST × (n + 1)}. */
    public static final int NODE_COST = 25;

    // ---- copie client (HeritageSyncPacket) ----
    public static int CLIENT_RANK = 0;
    public static int[] CLIENT_NODES = new int[3];
    public static int CLIENT_INVESTED = 0;
    public static boolean CLIENT_WON = false;

    /** Compound persistant de l'héritage du joueur (créé au besoin, rattaché à ses données). */
    public static CompoundTag data(Player p) {
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag d = persisted.m_128469_("ws_heritage");
        persisted.m_128365_("ws_heritage", d);
        root.m_128365_("PlayerPersisted", persisted);
        return d;
    }

    public static int invested(Player p) {
        return data(p).m_128451_("invested");
    }

    /** Rang = nombre de paliers de {@link #RANK_AT} atteints par les PR investis. */
    public static int rank(Player p) {
        int inv = invested(p), r = 0;
        for (int at : RANK_AT) if (inv >= at) r++;
        return r;
    }

    public static String titleKey(int rank) {
        return "heritage.title." + Math.max(1, rank);
    }

    public static int node(Player p, Branch b) {
        return Math.max(0, Math.min(MAX_NODE, data(p).m_128451_("node_" + b.id)));
    }

    /** Le joueur a-t-il atteint le nœud {@code n} de la branche ? */
    public static boolean has(Player p, Branch b, int n) {
        return p != null && node(p, b) >= n;
    }

    /** Un joueur en ligne (hors spectateurs) porte-t-il le nœud {@code n} de la branche ? */
    public static boolean anyone(MinecraftServer s, Branch b, int n) {
        if (s == null) return false;
        for (ServerPlayer p : s.m_6846_().m_11314_()) if (!p.m_5833_() && has(p, b, n)) return true;
        return false;
    }

    /** Compte des PR investis ; un nouveau rang est annoncé et le titre rafraîchi. */
    public static void addInvested(Player p, int n) {
        if (p == null || n <= 0) return;
        int before = rank(p);
        CompoundTag d = data(p);
        d.m_128405_("invested", d.m_128451_("invested") + n);
        if (!(p instanceof ServerPlayer sp)) return;
        int after = rank(sp);
        if (after > before) {
            sp.m_213846_(Component.m_237113_(WSLang.t("heritage.rank_up", WSLang.t(titleKey(after)))));
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1f, 1f);
            sp.refreshDisplayName();
            sp.refreshTabListName();
        }
        sync(sp);
    }

    /** Grave le nœud suivant d'une branche contre des PR. */
    public static boolean buy(ServerPlayer p, Branch b) {
        int n = node(p, b);
        if (n >= MAX_NODE) return false;
        int cost = NODE_COST * (n + 1);
        if (RenaissanceStore.getPoints(p) < cost) {
            p.m_213846_(Component.m_237113_(WSLang.t("heritage.not_enough", cost, RenaissanceStore.getPoints(p))));
            return false;
        }
        RenaissanceStore.addPoints(p, -cost);
        data(p).m_128405_("node_" + b.id, n + 1);
        p.m_213846_(Component.m_237113_(WSLang.t("heritage.bought", WSLang.t("heritage.branch." + b.id), n + 1)));
        addInvested(p, cost);
        return true;
    }

    // ---- effets ----

    /** Multiplicateur personnel des PR : +2 % par rang, +3 % par nœud d'Érudit. */
    public static double prMultiplier(Player p) {
        if (p == null) return 1.0;
        return 1.0 + 0.02 * rank(p) + 0.03 * node(p, Branch.SCHOLAR);
    }

    /** Délai de réapparition : 1 s de moins aux nœuds 2, 4 et 6 du Survivant (1 s au minimum). */
    public static int respawnSeconds(Player p, int base) {
        int n = p == null ? 0 : node(p, Branch.SURVIVOR);
        int cut = (n >= 2 ? 1 : 0) + (n >= 4 ? 1 : 0) + (n >= 6 ? 1 : 0);
        return Math.max(1, base - cut);
    }

    /** Réapparition (Faille) : Survivant 3 = régénération, Survivant 5 = résistance. */
    public static void onRevive(ServerPlayer p) {
        if (p == null) return;
        if (has(p, Branch.SURVIVOR, 3)) p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
        if (has(p, Branch.SURVIVOR, 5)) p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0));
    }

    /** Début de vague : Survivant 1 soigne 4 PV ; Seigneur 1 verse 5 pièces au trésor du royaume. */
    public static void onWaveStart(MinecraftServer server) {
        if (server == null) return;
        int lords = 0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            if (has(p, Branch.SURVIVOR, 1)) p.m_5634_(4f);
            if (has(p, Branch.LORD, 1)) lords++;
        }
        if (lords > 0 && KingdomTreasury.active())
            KingdomTreasury.reward(KingdomTreasury.Res.MONEY, 5 * lords, "heritage.reason.lord");
    }

    /** Envoie au joueur son rang, ses nœuds, ses PR investis et son Panthéon. */
    public static void sync(ServerPlayer p) {
        if (p == null || NetworkHandler.CHANNEL == null) return;
        int[] nodes = new int[3];
        for (Branch b : Branch.values()) nodes[b.ordinal()] = node(p, b);
        boolean won = PlayerStats.snapshotOf(p).getOrDefault("hordes_won", 0L) > 0;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new HeritageSyncPacket(rank(p), nodes, invested(p), won, RiftLegacy.state(p)));
    }

    @Mod.EventBusSubscriber(modid = "torlavel")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            if (e.getEntity() instanceof ServerPlayer p) sync(p);
        }

        /** Préfixe « [Titre] » du nom affiché (PlayerTitles). */
        @SubscribeEvent
        public static void onNameFormat(PlayerEvent.NameFormat e) {
            String pre = PlayerTitles.prefix(e.getEntity());
            if (!pre.isEmpty()) e.setDisplayname(Component.m_237113_(pre).m_7220_(e.getDisplayname()));
        }

        @SubscribeEvent
        public static void onTabListNameFormat(PlayerEvent.TabListNameFormat e) {
            String pre = PlayerTitles.prefix(e.getEntity());
            if (!pre.isEmpty()) e.setDisplayName(Component.m_237113_(pre).m_7220_(e.getEntity().m_7755_()));
        }
    }
}
