package com.torlavel.altar;

import com.torlavel.horde.HordeManager;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Défense du monolithe pendant une horde : l'autel de la partie a des points de vie (si la
 * défense de la horde est activée, cf. {@link AltarRecipes.Defense}). Chaque seconde, les monstres
 * à portée le frappent ; le Titan et les autres effets passent par {@link #externalHit}. Trois
 * améliorations s'achètent avec la monnaie en main sur l'autel : 0 rempart (+25 % de vie max par
 * niveau), 1 blindage (−15 % de dégâts par niveau), 2 épines (2 dégâts renvoyés par niveau).
 * S'il tombe, la partie est perdue.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class AltarDefense {
    private AltarDefense() {}

    public static final int TRACKS = 3, MAX_LEVEL = 3;
    private static final float HP_PER_LEVEL = 0.25f, ARMOR_PER_LEVEL = 0.15f, THORNS_PER_LEVEL = 2f;

    // Session (any horde started at an altar) and its defense (only when enabled).
    private static String horde;
    private static String dim;
    private static BlockPos pos;
    private static boolean active;
    private static AltarRecipes.Defense cfg;
    private static float hp, maxHp, baseMax;
    private static final int[] LEVELS = new int[TRACKS];
    private static ServerBossEvent bar;
    private static long lastFx;

    // ----- cycle -----

    /**
     * Début de horde à l'autel {@code pos} de {@code dim} : l'autel passe ACTIVE et, si la horde
     * a une défense activée, le monolithe prend toute sa vie.
     */
    public static void onHordeStart(MinecraftServer server, String hordeName, String dimension, BlockPos at) {
        clear(server);
        if (dimension == null || at == null) return;
        horde = hordeName;
        dim = dimension;
        pos = at.m_7949_();
        setLink(server, AltarBlock.Link.ACTIVE);
        AltarRecipes.Defense d = AltarRecipes.getDefense(hordeName);
        if (d == null || !d.enabled || d.maxHealth <= 0f) return;
        cfg = d;
        active = true;
        baseMax = maxHp = hp = d.maxHealth;
        bar = new ServerBossEvent(Component.m_237113_(WSLang.t("altar.defense.bar", WSLang.t(hordeName == null ? "" : hordeName))),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.m_142711_(1f);
        ServerLevel l = level(server);
        if (l != null) updateBar(l);
    }

    /** Fin de horde : la défense s'arrête et l'autel redevient lié (ou libre s'il n'est pas enregistré). */
    public static void onHordeEnd(MinecraftServer server, boolean victory) {
        if (pos == null) return;
        ServerLevel l = level(server);
        if (active && victory && l != null) {
            l.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.6,
                    pos.m_123343_() + 0.5, 30, 0.4, 0.8, 0.4, 0.05);
        }
        clear(server);
    }

    /** Oublie la session ; l'autel quitte l'état ACTIVE. */
    private static void clear(MinecraftServer server) {
        if (pos != null && server != null) {
            AltarStore.AltarEntry e = AltarStore.get(dim, pos);
            setLink(server, e != null ? AltarBlock.Link.BOUND : AltarBlock.Link.FREE);
        }
        if (bar != null) bar.m_7706_();
        bar = null;
        active = false;
        cfg = null;
        horde = null;
        dim = null;
        pos = null;
        hp = maxHp = baseMax = 0f;
        java.util.Arrays.fill(LEVELS, 0);
    }

    // ----- lecture -----

    /** Une défense de monolithe est-elle en cours ? */
    public static boolean isActive() { return active; }

    /** La défense en cours est-elle celle de l'autel {@code at} de {@code dimension} ? */
    public static boolean isActiveAt(String dimension, BlockPos at) {
        return active && dim != null && dim.equals(dimension) && at != null && at.equals(pos);
    }

    /** Autel de la horde en cours, ou null. */
    public static BlockPos sessionPos() { return pos; }

    public static float monolithMaxHp() { return active ? maxHp : 0f; }

    /** {vie, vie max, niveau 0, niveau 1, niveau 2}, ou null sans défense. */
    public static float[] snapshot() {
        if (!active) return null;
        return new float[]{hp, maxHp, LEVELS[0], LEVELS[1], LEVELS[2]};
    }

    /** Reprise d'une sauvegarde : vie, vie max et niveaux (cf. {@link #snapshot}). */
    public static void restore(float life, float max, int[] levels) {
        if (!active) return;
        if (levels != null)
            for (int i = 0; i < TRACKS && i < levels.length; i++) LEVELS[i] = Math.max(0, Math.min(MAX_LEVEL, levels[i]));
        if (max > 0f) {
            maxHp = max;
            baseMax = max / (1f + HP_PER_LEVEL * LEVELS[0]);
        }
        hp = Math.max(0f, Math.min(maxHp, life));
        if (bar != null) bar.m_142711_(progress());
    }

    // ----- vie -----

    public static void healMonolith(float amount) {
        if (!active || amount <= 0f) return;
        hp = Math.min(maxHp, hp + amount);
        if (bar != null) bar.m_142711_(progress());
    }

    /** Coup porté au monolithe de l'extérieur (Titan, sorts) ; ignoré hors de la dimension de la partie. */
    public static void externalHit(ServerLevel level, double damage) {
        if (!active || level == null || !level.m_46472_().m_135782_().toString().equals(dim)) return;
        hit(level, (float) damage);
    }

    private static void hit(ServerLevel l, float damage) {
        if (!active || damage <= 0f) return;
        float dealt = damage * Math.max(0f, 1f - ARMOR_PER_LEVEL * LEVELS[1]);
        hp = Math.max(0f, hp - dealt);
        if (bar != null) bar.m_142711_(progress());
        long now = l.m_46467_();
        // Feedback at most twice a second.
        if (now - lastFx >= 10) {
            lastFx = now;
            l.m_8767_(ParticleTypes.f_123812_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                    1, 0.3, 0.5, 0.3, 0);
            l.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.8f, 0.7f);
        }
        if (hp <= 0f) fall(l);
    }

    /** Le monolithe tombe : défaite (la faille la prend en charge si elle est en combat). */
    private static void fall(ServerLevel l) {
        BlockPos at = pos;
        active = false;
        if (bar != null) bar.m_7706_();
        bar = null;
        l.m_8767_(ParticleTypes.f_123810_, at.m_123341_() + 0.5, at.m_123342_() + 1.5, at.m_123343_() + 0.5,
                60, 0.6, 1.0, 0.6, 0.08);
        l.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.BLOCKS, 2f, 0.5f);
        Component msg = WSLang.c("altar.defense.fallen");
        for (ServerPlayer p : l.m_6907_()) p.m_213846_(msg);
        if (RiftManager.monolithFell(l)) return;
        RenaissanceRewards.markDefeat();
        MinecraftServer server = l.m_7654_();
        // The stop runs on the server thread after this tick, as for the endless defeat.
        DelayedActionScheduler.schedule(server, 1, () -> {
            if (HordeManager.get().isRunning()) HordeManager.get().stop();
        }, "monolith fallen");
    }

    private static float progress() {
        return maxHp <= 0f ? 0f : Math.max(0f, Math.min(1f, hp / maxHp));
    }

    // ----- monnaie et améliorations -----

    /** Monnaie des achats de la partie (celle de la défense, sinon l'émeraude). */
    public static Item currencyItem() {
        if (cfg != null && cfg.currency != null && !cfg.currency.isBlank()) {
            ResourceLocation id = ResourceLocation.m_135820_(cfg.currency.trim());
            Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (it != null && it != Items.f_41852_) return it;
        }
        return Items.f_42616_;
    }

    /**
     * Paie {@code cost} : sur le trésor du royaume s'il est actif et suffit, sinon avec la monnaie
     * de l'inventaire. Faux (et message) si le joueur n'a pas de quoi.
     */
    public static boolean trySpend(ServerPlayer p, int cost) {
        if (cost <= 0) return true;
        if (KingdomTreasury.active() && KingdomTreasury.has(KingdomTreasury.Res.MONEY, cost)) {
            KingdomTreasury.spend(KingdomTreasury.Res.MONEY, cost);
            return true;
        }
        Item cur = currencyItem();
        int have = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(cur)) have += s.m_41613_();
        }
        if (have < cost) {
            p.m_5661_(WSLang.c("altar.defense.poor", cost, new ItemStack(cur).m_41786_().getString()), true);
            return false;
        }
        int left = cost;
        for (int i = 0; i < p.m_150109_().m_6643_() && left > 0; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_150930_(cur)) continue;
            int n = Math.min(left, s.m_41613_());
            s.m_41774_(n);
            left -= n;
        }
        return true;
    }

    /** Achète le niveau suivant de l'amélioration la moins avancée (rempart d'abord à égalité). */
    static void upgrade(ServerPlayer p) {
        if (!active) return;
        int k = -1;
        for (int i = 0; i < TRACKS; i++)
            if (LEVELS[i] < MAX_LEVEL && (k < 0 || LEVELS[i] < LEVELS[k])) k = i;
        if (k < 0) {
            p.m_5661_(WSLang.c("altar.defense.maxed"), true);
            return;
        }
        int cost = Math.max(1, cfg.upgradeCost) * (LEVELS[k] + 1);
        if (!trySpend(p, cost)) return;
        LEVELS[k]++;
        if (k == 0) { // the extra max health is also granted as health
            float old = maxHp;
            maxHp = baseMax * (1f + HP_PER_LEVEL * LEVELS[0]);
            hp = Math.min(maxHp, hp + (maxHp - old));
            if (bar != null) bar.m_142711_(progress());
        }
        p.m_9236_().m_5594_(null, pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 1f, 1.2f);
        p.m_5661_(WSLang.c("altar.defense.upgraded", WSLang.t("altar.defense.track." + k), LEVELS[k]), true);
    }

    /** Vie et niveaux du monolithe dans la barre d'action. */
    static void status(ServerPlayer p) {
        if (!active) return;
        p.m_5661_(WSLang.c("altar.defense.status", Math.round(hp), Math.round(maxHp),
                LEVELS[0], LEVELS[1], LEVELS[2]), true);
    }

    // ----- tick -----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (!active || e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 20 != 0) return;
        ServerLevel l = level(e.getServer());
        if (l == null || !l.m_46749_(pos)) return;
        if (cfg.regenPerSecond > 0f) healMonolith(cfg.regenPerSecond);
        double r = Math.max(1.0, cfg.radius);
        float total = 0f;
        for (Mob m : l.m_6443_(Mob.class, new AABB(pos).m_82363_(0, 2, 0).m_82400_(r),
                x -> x instanceof Enemy && x.m_6084_())) {
            AttributeInstance atk = m.m_21051_(Attributes.f_22281_);
            float d = atk != null ? (float) atk.m_22135_() : 0f;
            total += d > 0f ? d : cfg.hitDamage;
            if (LEVELS[2] > 0) m.m_6469_(l.m_269111_().m_269425_(), THORNS_PER_LEVEL * LEVELS[2]);
        }
        if (total > 0f) hit(l, total);
        if (active) updateBar(l);
    }

    /** La barre suit les joueurs de la dimension à 128 blocs ou moins de l'autel. */
    private static void updateBar(ServerLevel l) {
        if (bar == null) return;
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 1.0, cz = pos.m_123343_() + 0.5;
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_()))
            if (p.m_9236_() != l || p.m_20275_(cx, cy, cz) > 128 * 128) bar.m_6539_(p);
        for (ServerPlayer p : l.m_6907_())
            if (p.m_20275_(cx, cy, cz) <= 128 * 128 && !bar.m_8324_().contains(p)) bar.m_6543_(p);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // No level is touched here: the state is just forgotten.
        if (bar != null) bar.m_7706_();
        bar = null;
        active = false;
        cfg = null;
        horde = dim = null;
        pos = null;
        java.util.Arrays.fill(LEVELS, 0);
    }

    // ----- outils -----

    private static ServerLevel level(MinecraftServer server) {
        if (server == null || dim == null) return null;
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static void setLink(MinecraftServer server, AltarBlock.Link link) {
        ServerLevel l = level(server);
        if (l == null || pos == null || !l.m_46749_(pos)) return;
        BlockState s = l.m_8055_(pos);
        if (s.m_60734_() instanceof AltarBlock && s.m_61138_(AltarBlock.LINK) && s.m_61143_(AltarBlock.LINK) != link)
            l.m_7731_(pos, s.m_61124_(AltarBlock.LINK, link), 3);
    }
}
