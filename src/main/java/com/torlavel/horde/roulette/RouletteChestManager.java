package com.torlavel.horde.roulette;

import com.torlavel.config.RulesConfig;
import com.torlavel.horde.benediction.BlessingLuck;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.rift.RiftChestIslet;
import com.torlavel.horde.rift.TitanChest;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.RouletteSummaryPacket;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.PacketDistributor;

/**
 * Coffres à roulette en jeu : ouverture avec une clé (main, sac à clés ou tirage gratuit),
 * tirage au poids de la table du coffre, animation au fil des ticks serveur
 * ({@link RouletteChestBlockEntity#startAnim}, {@link RouletteAnim}), remise du butin, particules
 * du style ({@code idle}, {@code spin}, {@code reveal}) et récap des ouvertures en nombre.
 */
public final class RouletteChestManager {

    private RouletteChestManager() {}

    private static final Random RNG = new Random();

    /** Coffres posés par le jeu : position → config et style (particules au repos). */
    private record Idle(ServerLevel level, RouletteChestConfig cfg, RouletteStyle style) {}
    private static final Map<BlockPos, Idle> IDLE = new ConcurrentHashMap<>();

    /** Un tirage en cours sur un coffre. */
    private static final class Spin {
        ServerLevel level;
        BlockPos pos;
        UUID player;
        RouletteChestConfig cfg;
        RouletteStyle style;
        RouletteAnim.Timeline tl;
        long start;
        int opens;
        final List<RouletteReward> rolled = new ArrayList<>();
        final List<ItemStack> stacks = new ArrayList<>();
        int best;
        boolean opened, given;
    }
    private static final Map<BlockPos, Spin> SPINS = new ConcurrentHashMap<>();

    // ───────────────────────── aspect ─────────────────────────

    /** Couleur d'accent du coffre : "#RRGGBB" de la config, sinon dérivée du nom. */
    public static int colorFor(RouletteChestConfig cfg) {
        return RouletteColors.parseHex(cfg.color(), RouletteKeyItem.colorForName(cfg.chestName()));
    }

    /** Style complet : aspect personnalisé par-dessus les défauts de la couleur. */
    public static RouletteStyle styleFor(RouletteChestConfig cfg) {
        return RouletteStyle.resolve(cfg.custom(), colorFor(cfg));
    }

    /** Couleur RVB d'une rareté. */
    public static int rarityColor(RouletteReward.Rarity r) {
        return switch (r) {
            case COMMON -> 0xC8C8C8;
            case UNCOMMON -> 0x55D055;
            case RARE -> 0x4FA3FF;
            case EPIC -> 0xB061FF;
            case LEGENDARY -> 0xFFAA00;
        };
    }

    private static String code(RouletteReward.Rarity r) {
        return switch (r) {
            case COMMON -> "§f";
            case UNCOMMON -> "§a";
            case RARE -> "§9";
            case EPIC -> "§5";
            case LEGENDARY -> "§6";
        };
    }

    // ───────────────────────── items ─────────────────────────

    /** L'item du coffre, à son nom et à son aspect ; posé, il reprend cette config. */
    public static ItemStack createChestItem(RouletteChestConfig cfg) {
        ItemStack st = new ItemStack((ItemLike) ModBlocks.ROULETTE_CHEST.get());
        st.m_41714_(Component.m_237113_(cfg.chestName()));
        int color = colorFor(cfg);
        String style = styleFor(cfg).toJson();
        CompoundTag t = st.m_41784_();
        // Read by the item renderer.
        t.m_128405_("rouletteColor", color);
        t.m_128359_("rouletteStyle", style);
        // Loaded into the block entity when the item is placed.
        CompoundTag be = new CompoundTag();
        be.m_128405_("RouletteColor", color);
        be.m_128359_("RouletteStyle", style);
        t.m_128365_("BlockEntityTag", be);
        return st;
    }

    /** Une clé de ce coffre. */
    public static ItemStack createKeyItem(RouletteChestConfig cfg) {
        ItemStack s = new ItemStack((ItemLike) ModItems.ROULETTE_KEY.get());
        RouletteStyle style = styleFor(cfg);
        CompoundTag t = s.m_41784_();
        t.m_128405_("rouletteKey", 1);
        t.m_128359_("rouletteKeyName", cfg.keyName());
        t.m_128359_("rouletteChestName", cfg.chestName());
        t.m_128359_("rouletteConfigKey", cfg.configKey());
        t.m_128359_("rouletteKeyHead", style.keyHead);
        t.m_128359_("rouletteKeyBit", style.keyBit);
        t.m_128405_("rouletteKeyColor", style.keyColor >= 0 ? style.keyColor : style.accent);
        return s;
    }

    /** Vrai si la pile est une clé qui ouvre ce coffre (même nom de coffre). */
    public static boolean keyMatches(ItemStack stack, RouletteChestConfig cfg) {
        if (cfg == null || stack == null || !KeyPouch.isKey(stack)) return false;
        String chest = stack.m_41783_().m_128461_("rouletteChestName");
        return chest.trim().equalsIgnoreCase(cfg.chestName().trim());
    }

    // ───────────────────────── registre des coffres posés ─────────────────────────

    /** Déclare un coffre posé par le jeu : sa config et ses particules au repos. */
    public static void registerIdle(BlockPos pos, RouletteChestConfig cfg, ServerLevel level) {
        if (pos == null || cfg == null || level == null) return;
        IDLE.put(pos.m_7949_(), new Idle(level, cfg, styleFor(cfg)));
    }

    public static void unregister(BlockPos pos) {
        if (pos != null) IDLE.remove(pos.m_7949_());
    }

    /** Config du coffre déclaré en {@code pos}, ou null. */
    public static RouletteChestConfig getConfigAt(BlockPos pos) {
        Idle i = pos == null ? null : IDLE.get(pos.m_7949_());
        return i == null ? null : i.cfg();
    }

    /** Vrai pendant un tirage sur ce coffre. */
    public static boolean isBusy(BlockPos pos) {
        return pos != null && SPINS.containsKey(pos.m_7949_());
    }

    /** Config d'un coffre du monde : celle déclarée, sinon celle de son nom. */
    private static RouletteChestConfig configOf(ServerLevel l, BlockPos pos) {
        RouletteChestConfig cfg = getConfigAt(pos);
        if (cfg == null && l.m_7702_(pos) instanceof RouletteChestBlockEntity be && be.m_7770_() != null)
            cfg = RouletteChestRegistry.getByChestName(be.m_7770_().getString());
        return cfg;
    }

    // ───────────────────────── ouverture ─────────────────────────

    /**
     * Tente d'ouvrir le coffre en {@code pos} : un tirage gratuit, sinon la clé tenue, sinon une clé
     * du sac. Accroupi (et si {@link RulesConfig#keyPouchBulk()}), toutes les clés trouvées sont
     * utilisées d'un coup. {@code cfg} null = config du coffre en place.
     */
    public static void tryOpenChest(ServerPlayer sp, ServerLevel l, BlockPos pos, RouletteChestConfig cfg,
                                    ItemStack held) {
        BlockPos at = pos.m_7949_();
        if (cfg == null) cfg = configOf(l, at);
        if (cfg == null) { say(sp, "roulette.unknown"); return; }
        if (isBusy(at)) { say(sp, "roulette.busy"); return; }
        if (RiftChestIslet.locked(at)) { say(sp, "roulette.locked"); return; }
        if (total(cfg.rewards()) <= 0) { say(sp, "roulette.empty", cfg.chestName()); return; }

        boolean bulk = sp.m_6144_() && RulesConfig.keyPouchBulk();
        int keys;
        if (RiftChestIslet.takeFreeDraw(sp, cfg, at)) {
            keys = 1;
        } else if (held != null && keyMatches(held, cfg)) {
            keys = bulk ? held.m_41613_() : 1;
            held.m_41774_(keys);
        } else {
            keys = KeyPouch.take(sp, cfg, bulk, true);
        }
        if (keys <= 0) {
            // Holding a key for another chest gets its own message.
            if (held != null && KeyPouch.isKey(held))
                say(sp, "roulette.wrong_key", held.m_41783_().m_128461_("rouletteChestName"), cfg.chestName());
            else
                say(sp, "roulette.need_key", cfg.keyName());
            return;
        }
        start(sp, l, at, cfg, keys);
    }

    private static double total(List<RouletteReward> pool) {
        double t = 0;
        for (RouletteReward r : pool) if (r.chance() > 0) t += r.chance();
        return t;
    }

    /** Tirage au poids ; null si aucun poids positif. */
    private static RouletteReward roll(List<RouletteReward> pool) {
        double t = total(pool);
        if (t <= 0) return null;
        double x = RNG.nextDouble() * t;
        for (RouletteReward r : pool) {
            if (r.chance() <= 0) continue;
            x -= r.chance();
            if (x < 0) return r;
        }
        // Rounding can leave x at the very end; the last weighted entry takes it.
        for (int i = pool.size() - 1; i >= 0; i--) if (pool.get(i).chance() > 0) return pool.get(i);
        return null;
    }

    private static void start(ServerPlayer sp, ServerLevel l, BlockPos at, RouletteChestConfig cfg, int keys) {
        // Luck blessings, then the Titan gauge, reweight the table for this player.
        List<RouletteReward> pool = TitanChest.adjust(cfg, BlessingLuck.adjustRoulette(cfg.rewards(), sp), sp);
        Spin s = new Spin();
        s.level = l;
        s.pos = at;
        s.player = sp.m_20148_();
        s.cfg = cfg;
        s.style = styleFor(cfg);
        s.opens = keys;
        for (int k = 0; k < keys; k++) {
            RouletteReward r = roll(pool);
            if (r == null) continue;
            int qty = r.minQty() + RNG.nextInt(r.maxQty() - r.minQty() + 1);
            s.rolled.add(r);
            s.stacks.add(LootItems.resolve(r.item(), qty));
        }
        TitanChest.onDraw(sp, cfg, s.rolled, keys, at);
        // Best draw: rarest, then largest stack.
        for (int i = 1; i < s.rolled.size(); i++) {
            int c = s.rolled.get(i).rarity().compareTo(s.rolled.get(s.best).rarity());
            if (c > 0 || c == 0 && s.stacks.get(i).m_41613_() > s.stacks.get(s.best).m_41613_()) s.best = i;
        }
        int give = cfg.animationDurationSeconds() * 20;
        s.tl = RouletteAnim.of(give);
        s.start = l.m_46467_();
        SPINS.put(at, s);
        ItemStack shown = s.stacks.isEmpty() ? ItemStack.f_41583_ : s.stacks.get(s.best).m_41777_();
        int accent = s.rolled.isEmpty() ? s.style.accent : rarityColor(s.rolled.get(s.best).rarity());
        if (l.m_7702_(at) instanceof RouletteChestBlockEntity be) be.startAnim(s.start, give, accent, shown);
        l.m_5594_(null, at, SoundEvents.f_11749_, SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    /** Avance les tirages en cours et les particules au repos ; appelé à chaque tick serveur. */
    static void tick() {
        for (Spin s : SPINS.values()) {
            long t = s.level.m_46467_() - s.start;
            Vec3 c = front(s.level, s.pos);
            if (t < s.tl.stop() && c != null)
                RouletteParticles.emit(s.level, c.f_82479_, c.f_82480_, c.f_82481_, s.style.fx.get("spin"), s.style.accent, t);
            if (!s.opened && t >= s.tl.stop()) {
                s.opened = true;
                setOpen(s.level, s.pos, true);
            }
            if (!s.given && t >= s.tl.give()) {
                s.given = true;
                give(s, c);
            }
            if (t >= s.tl.give() + RouletteAnim.CLOSE_AFTER) {
                SPINS.remove(s.pos);
                setOpen(s.level, s.pos, false);
                if (s.level.m_7702_(s.pos) instanceof RouletteChestBlockEntity be) be.clearAnim();
                if (s.opens > 1) summary(s);
            }
        }
        for (Map.Entry<BlockPos, Idle> e : IDLE.entrySet()) {
            Idle i = e.getValue();
            BlockPos p = e.getKey();
            if (SPINS.containsKey(p) || !i.level().m_46749_(p)) continue;
            // A chest broken or replaced is forgotten.
            if (!(i.level().m_8055_(p).m_60734_() instanceof RouletteChestBlock)) { IDLE.remove(p); continue; }
            Vec3 c = front(i.level(), p);
            RouletteParticles.emit(i.level(), c.f_82479_, c.f_82480_, c.f_82481_, i.style().fx.get("idle"),
                    i.style().accent, i.level().m_46467_());
        }
    }

    private static Vec3 front(ServerLevel l, BlockPos pos) {
        BlockState st = l.m_8055_(pos);
        Direction f = st.m_61138_(RouletteChestBlock.FACING) ? st.m_61143_(RouletteChestBlock.FACING) : Direction.NORTH;
        return RouletteParticles.frontMedallion(pos, f);
    }

    private static void setOpen(ServerLevel l, BlockPos pos, boolean open) {
        BlockState st = l.m_8055_(pos);
        if (st.m_60734_() instanceof RouletteChestBlock && st.m_61143_(RouletteChestBlock.OPEN) != open)
            l.m_7731_(pos, st.m_61124_(RouletteChestBlock.OPEN, open), 3);
    }

    /** Remise du butin : au joueur s'il est là, sinon au pied du coffre. */
    private static void give(Spin s, Vec3 c) {
        ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(s.player);
        for (int i = 0; i < s.stacks.size(); i++) {
            ItemStack st = s.stacks.get(i);
            if (st.m_41619_()) continue;
            RouletteReward r = s.rolled.get(i);
            String name = r.displayName().isBlank() ? st.m_41786_().getString() : r.displayName();
            int qty = st.m_41613_();
            if (p != null) {
                ItemHandlerHelper.giveItemToPlayer(p, st.m_41777_());
                if (s.opens == 1)
                    p.m_213846_(Component.m_237113_(WSLang.t("roulette.won", code(r.rarity()) + qty + "× " + name, s.cfg.chestName())));
            } else {
                ItemEntity drop = new ItemEntity(s.level, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, st.m_41777_());
                s.level.m_7967_(drop);
            }
        }
        if (s.rolled.isEmpty()) return;
        RouletteReward best = s.rolled.get(s.best);
        RouletteParticles.burst(s.level, c.f_82479_, c.f_82480_, c.f_82481_, s.style.fx.get("reveal"),
                rarityColor(best.rarity()), 24);
        s.level.m_8767_(ParticleTypes.f_123810_, s.pos.m_123341_() + 0.5, s.pos.m_123342_() + 1.0,
                s.pos.m_123343_() + 0.5, 10 + 8 * best.rarity().ordinal(), 0.3, 0.4, 0.3, 0.05);
        s.level.m_5594_(null, s.pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 1.0F,
                0.8F + 0.1F * best.rarity().ordinal());
    }

    /** Récap des ouvertures en nombre : quantités cumulées par item et rareté. */
    private static void summary(Spin s) {
        ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(s.player);
        if (p == null) return;
        Map<String, RouletteSummaryPacket.Entry> acc = new LinkedHashMap<>();
        for (int i = 0; i < s.stacks.size(); i++) {
            ItemStack st = s.stacks.get(i);
            if (st.m_41619_()) continue;
            RouletteReward r = s.rolled.get(i);
            String name = r.displayName().isBlank() ? st.m_41786_().getString() : r.displayName();
            String k = LootItems.idOf(st) + "|" + name + "|" + r.rarity().ordinal();
            RouletteSummaryPacket.Entry old = acc.get(k);
            ItemStack icon = st.m_41777_();
            icon.m_41764_(1);
            acc.put(k, new RouletteSummaryPacket.Entry(icon, name,
                    (old == null ? 0 : old.qty()) + st.m_41613_(), r.rarity().ordinal()));
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new RouletteSummaryPacket(s.cfg.chestName(), s.opens, new ArrayList<>(acc.values())));
    }

    // ───────────────────────── aperçu ─────────────────────────

    /** Aperçu du butin dans le chat : chaque récompense, sa quantité et sa chance pour ce joueur. */
    public static void showLoot(ServerPlayer sp, RouletteChestConfig cfg) {
        List<RouletteReward> pool = new ArrayList<>(
                TitanChest.adjust(cfg, BlessingLuck.adjustRoulette(cfg.rewards(), sp), sp));
        double t = total(pool);
        sp.m_213846_(Component.m_237113_("§6[" + cfg.chestName() + "] §7" + WSLang.t("roulette.loot_title")));
        if (t <= 0) {
            sp.m_213846_(Component.m_237113_("§8" + WSLang.t("roulette.empty", cfg.chestName())));
            return;
        }
        pool.removeIf(r -> r.chance() <= 0);
        pool.sort(Comparator.comparing((RouletteReward r) -> r.rarity()).reversed()
                .thenComparing(Comparator.comparingDouble((RouletteReward r) -> r.chance()).reversed()));
        for (RouletteReward r : pool) {
            String name = r.displayName();
            if (name.isBlank()) {
                ItemStack st = LootItems.resolve(r.item(), 1);
                name = st.m_41619_() ? r.item() : st.m_41786_().getString();
            }
            String qty = r.minQty() == r.maxQty() ? "×" + r.minQty() : "×" + r.minQty() + "-" + r.maxQty();
            sp.m_213846_(Component.m_237113_(" " + code(r.rarity()) + "• " + name + " §7" + qty
                    + String.format(java.util.Locale.ROOT, " §8(%.1f %%)", 100.0 * r.chance() / t)));
        }
    }

    private static void say(ServerPlayer sp, String key, Object... args) {
        sp.m_5661_(Component.m_237113_(WSLang.t(key, args)), true);
    }

    /** Clic droit, tick serveur et arrêt du serveur (à inscrire sur le bus Forge). */
    public static class Events {
        /** Clic droit (main) sur un coffre à roulette : tentative d'ouverture ; le bloc, lui, ne fait que consommer le clic. */
        @SubscribeEvent
        public void onRightClick(PlayerInteractEvent.RightClickBlock e) {
            if (e.getHand() != InteractionHand.MAIN_HAND || !(e.getEntity() instanceof ServerPlayer sp)
                    || !(e.getLevel() instanceof ServerLevel l) || !(l.m_8055_(e.getPos()).m_60734_() instanceof RouletteChestBlock)) return;
            tryOpenChest(sp, l, e.getPos(), null, e.getItemStack());
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent e) {
            if (e.phase == TickEvent.Phase.END) tick();
        }

        /** Les niveaux ferment : tirages et coffres déclarés sont oubliés. */
        @SubscribeEvent
        public void onServerStopping(ServerStoppingEvent e) {
            SPINS.clear();
            IDLE.clear();
        }
    }
}
