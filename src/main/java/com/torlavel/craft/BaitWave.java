/*
 * Spawns a wave of tagged hostile mobs around a bait totem when a configured percentage roll
 * succeeds, then tracks each one until it dies or despawns. tryTrigger chooses mob types from the
 * weighted waveMobs pool and places each mob with findSpot. It records every spawned mob in the
 * SEEN and LEVELS maps, both keyed by mob UUID. onBaitTick reads and prunes those maps, and
 * onBaitStop empties them. onBaitDrops relies only on TAG to pick which deaths may drop a taint
 * fragment.
 */
package com.torlavel.craft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.bossrush.BossRush;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 诱魂图腾放置后召来的一波怪物。
 * <p>
 * 怪物在图腾周围 rIn~rOut 的环内、能站得住的位置生成，并以最近的附近玩家为目标。
 * <p>
 * 32 格内长时间没有玩家就自动消失。每只怪带 {@link #TAG} 标签，掉落事件据此按小概率掉碎片。
 */
public class BaitWave {

    /** 怪物身上的标签，掉落事件靠它识别"这只是诱魂图腾刷出来的"。 */
    public static final String TAG = "ws_bait_wave";

    /**
     * Key of the config block that every setting in this class is read from.
     */
    private static final String BAIT_TOTEM = "bait_totem";

    /** 是否有尸潮 / 王国 / 裂隙 / Boss 连战正在进行 */
    private static boolean inGame() {
        // Any one of the four modes being active is enough to block a wave unless waveInGame is
        // set.
        return HordeManager.get().isRunning()
                || KingdomManager.isActive()
                || RiftManager.isActive()
                || BossRush.active();
    }

    /** 上次附近有玩家时该怪的游戏时间（UUID → gameTime），用来判断是不是该消失了。 */
    private static final Map<UUID, Long> SEEN = new HashMap<>();
    /** 该怪所在维度，找实体时直接在这里找。 */
    private static final Map<UUID, ServerLevel> LEVELS = new HashMap<>();

    /**
     * 诱魂图腾放下那一下掷一次：中了就在它附近刷一波。返回是否真刷出了怪。
     */
    public static boolean tryTrigger(ServerLevel level, BlockPos pos) {
        // The chance is a percentage, so 25 means roughly one placement in four triggers a wave; 0
        // or less disables waves.
        double chance = CraftConfig.blockNum(BAIT_TOTEM, "waveChance", 25);
        if (chance <= 0 || level.f_46441_.m_188500_() * 100 >= chance) return false;
        // 游戏模式进行中不刷怪，除非配置了 waveInGame
        if (inGame() && !HordeJson.bool(CraftConfig.block(BAIT_TOTEM), "waveInGame", false)) return false;

        // An empty pool stops the wave before any players are gathered or mobs are created, and it
        // also keeps pick from being called with a total of zero.
        List<Entry> mobs = mobs();
        if (mobs.isEmpty()) return false;
        int total = mobs.stream().mapToInt(Entry::weight).sum();

        // Only non-spectating players within this radius of the totem's centre count toward the
        // wave size, get targeted and receive the message.
        double radius = CraftConfig.blockNum(BAIT_TOTEM, "radius", 64);
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5) <= radius * radius) near.add(p);
        }

        RandomSource rnd = level.f_46441_;
        int wMin = (int) Math.max(0, CraftConfig.blockNum(BAIT_TOTEM, "waveMin", 6));
        int wMax = (int) Math.max(wMin, CraftConfig.blockNum(BAIT_TOTEM, "waveMax", 10));
        // With the defaults of 6 and 10 and three nearby players, the count is 6 plus a roll from
        // m_188503_(5), plus 1 times 2 for the extra players.
        int count = wMin + rnd.m_188503_(wMax - wMin + 1)
                + (int) CraftConfig.blockNum(BAIT_TOTEM, "wavePerExtraPlayer", 1) * Math.max(0, near.size() - 1);
        // The inner radius is at least 2 and the outer radius is at least rIn + 1, so a config of
        // 1 and 1 gives a ring from 2 to 3.
        double rIn = Math.max(2, CraftConfig.blockNum(BAIT_TOTEM, "waveRingMin", 16));
        double rOut = Math.max(rIn + 1, CraftConfig.blockNum(BAIT_TOTEM, "waveRingMax", 28));

        long now = level.m_46467_();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            BlockPos spot = findSpot(level, pos, rIn, rOut, rnd);
            // A slot whose spot search fails is skipped and not retried, so fewer mobs than count
            // may appear.
            if (spot == null) continue;
            EntityType<?> type = pick(mobs, total, rnd);
            Entity ent = type.m_20615_(level);
            // Entity types that do not produce a Mob are discarded, so they never enter the world
            // or the tracking maps.
            if (!(ent instanceof Mob mob)) {
                if (ent != null) ent.m_146870_();
                continue;
            }
            mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, rnd.m_188501_() * 360F, 0F);
            // Spawn initialisation runs with the local difficulty at the chosen spot and the EVENT
            // spawn reason.
            mob.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
            // Without this tag, onBaitDrops would ignore the mob when it dies.
            mob.m_20049_(TAG);
            ServerPlayer target = nearest(near, spot);
            // When no player is near, the mob is still spawned, but without a target.
            if (target != null) mob.m_6710_(target);
            level.m_7967_(mob);
            // 出生时冒一点粒子，让人注意到
            level.m_8767_(ParticleTypes.f_123746_, spot.m_123341_() + 0.5, spot.m_123342_() + 0.5, spot.m_123343_() + 0.5, 8, 0.3, 0.5, 0.3, 0.02);
            // The despawn timer starts at spawn time, so a mob with no one nearby can be removed
            // once waveDespawnSeconds have passed.
            SEEN.put(mob.m_20148_(), now);
            LEVELS.put(mob.m_20148_(), level);
            spawned++;
        }
        // When every spot search failed, no sound, particles or message are produced.
        if (spawned == 0) return false;

        level.m_5594_(null, pos, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.7F, 0.8F);
        level.m_8767_(ParticleTypes.f_123745_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.5, pos.m_123343_() + 0.5, 40, 0.4, 0.8, 0.4, 0.05);
        for (ServerPlayer p : near) {
            // The message is passed the number of mobs actually placed, which can be lower than
            // count.
            EventFeedPacket.toPlayer(p, Component.m_237113_(WSLang.t("craft.block.bait_wave", spawned)),
                    "☠", 0xFFFF6A6A, true);
        }
        return true;
    }

    /** 配置里填的刷怪权重池（跳过实体不存在的）。 */
    private static List<Entry> mobs() {
        List<Entry> list = new ArrayList<>();
        JsonObject def = CraftConfig.block(BAIT_TOTEM);
        // A missing waveMobs key, or one that is not an array, gives an empty pool and so no wave.
        if (!def.has("waveMobs") || !def.get("waveMobs").isJsonArray()) return list;
        for (JsonElement el : def.getAsJsonArray("waveMobs")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            ResourceLocation id = ResourceLocation.m_135820_(HordeJson.str(o, "id", ""));
            int weight = HordeJson.num(o, "weight", 1);
            // Entries are dropped when the id is null, the weight is zero or negative, or the
            // entity type is not registered.
            if (id == null || weight <= 0 || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
            list.add(new Entry(ForgeRegistries.ENTITY_TYPES.getValue(id), weight));
        }
        return list;
    }

    /**
     * Weighted pick: each entry's weight is subtracted from r until r goes negative. With weights
     * 3 and 1, an r of 2 ends at -1 on the first entry, and an r of 3 goes to 0 and then -1,
     * choosing the second.
     */
    private static EntityType<?> pick(List<Entry> mobs, int total, RandomSource rnd) {
        int r = rnd.m_188503_(total);
        for (Entry e : mobs) {
            r -= e.weight;
            if (r < 0) return e.type;
        }
        // Reached only if subtracting every weight still leaves r non-negative.
        return mobs.get(0).type;
    }

    /** 候选玩家里离该格最近的一个，没有则 null。 */
    private static ServerPlayer nearest(List<ServerPlayer> players, BlockPos at) {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            // Distance is measured to the block corner, not its centre, and a tie keeps the player
            // found first.
            double d = p.m_20275_(at.m_123341_(), at.m_123342_(), at.m_123343_());
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** 找离图腾 {@code rIn~rOut} 环内、能站得住的一格（图腾高度 ±8 内找地面）。 */
    private static BlockPos findSpot(ServerLevel level, BlockPos c, double rIn, double rOut, RandomSource rnd) {
        // Twelve random tries are made at a point in the ring; the angle and radius are rolled
        // again on each try.
        for (int attempt = 0; attempt < 12; attempt++) {
            double a = rnd.m_188500_() * Math.PI * 2;
            double r = rIn + rnd.m_188500_() * (rOut - rIn);
            int x = c.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = c.m_123343_() + (int) Math.round(Math.sin(a) * r);
            if (!level.m_46805_(new BlockPos(x, c.m_123342_(), z))) continue; // 没加载的区块不刷
            // Scanning runs from 8 above the totem down to 8 below, so the highest standable spot
            // in that window wins.
            for (int dy = 8; dy >= -8; dy--) {
                BlockPos p = new BlockPos(x, c.m_123342_() + dy, z);
                BlockPos below = p.m_7495_();
                BlockState floor = level.m_8055_(below);
                // The block below must pass the floor test on its upper face and hold no fluid.
                if (!floor.m_60783_(level, below, Direction.UP)) continue;
                if (!floor.m_60819_().m_76178_()) continue;
                // Two free blocks, the spot and the one above it, are needed so that a mob about
                // two blocks tall fits.
                if (!free(level, p) || !free(level, p.m_7494_())) continue;
                return p;
            }
        }
        return null;
    }

    /**
     * A block counts as free only when its shape test reports empty and it holds no fluid.
     */
    private static boolean free(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return s.m_60812_(level, p).m_83281_() && s.m_60819_().m_76178_();
    }

    /**
     * 每 5 秒检查一次：失活的移出记录；32 格内有玩家就刷新"上次见到"，
     * 超过配置时长都没人靠近就移除。
     */
    @SubscribeEvent
    public void onBaitTick(TickEvent.ServerTickEvent e) {
        // Nothing is done while no wave mobs are tracked, and the check runs only when the server
        // counter is a multiple of 100.
        if (e.phase != TickEvent.Phase.END || SEEN.isEmpty()) return;
        if (e.getServer().m_129921_() % 100 != 0) return;
        // Seconds are turned into ticks, so the default of 180 gives 3600.
        long despawn = (long) CraftConfig.blockNum(BAIT_TOTEM, "waveDespawnSeconds", 180) * 20L;

        Iterator<Map.Entry<UUID, Long>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> en = it.next();
            ServerLevel lv = LEVELS.get(en.getKey());
            Entity ent = lv == null ? null : lv.m_8791_(en.getKey());
            // A mob with no recorded level, one that is no longer in that level, or one that fails
            // the alive check is dropped from both maps together.
            if (ent == null || !ent.m_6084_()) { it.remove(); LEVELS.remove(en.getKey()); continue; }
            long now = lv.m_46467_();
            // Any player within 32 blocks restarts the timer; with the default, the mob is removed
            // once more than 3600 ticks pass without one.
            if (lv.m_45930_(ent, 32) != null) {
                en.setValue(now); // 附近有玩家，重置计时
            } else if (now - en.getValue() > despawn) {
                ent.m_146870_(); // 超时无人靠近 = 自动消失
                it.remove(); LEVELS.remove(en.getKey());
            }
        }
    }

    /** 诱魂怪死了——按概率掉碎片。 */
    @SubscribeEvent
    public void onBaitDrops(LivingDropsEvent e) {
        Entity victim = e.getEntity();
        // Returns early for entities without the tag, and when the level's f_46443_ flag is set.
        if (!victim.m_19880_().contains(TAG) || victim.m_9236_().f_46443_) return;
        double pct = CraftConfig.blockNum(BAIT_TOTEM, "waveFragmentChance", 5);
        // With the default of 5, each tagged death has about a five percent chance to add one
        // fragment to the drops.
        if (pct > 0 && victim.m_9236_().f_46441_.m_188500_() * 100 < pct) {
            e.getDrops().add(new ItemEntity(victim.m_9236_(),
                    victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    new ItemStack(ModItems.TAINT_FRAGMENT.get())));
        }
    }

    /**
     * Both maps are emptied so that no UUIDs or level references carry over after the server
     * stops.
     */
    @SubscribeEvent
    public void onBaitStop(ServerStoppedEvent e) {
        SEEN.clear();
        LEVELS.clear();
    }

    /**
     * One pool entry, pairing an entity type with its positive weight.
     */
    private record Entry(EntityType<?> type, int weight) {}
}
