/*
 * Tracks "ready" votes during timed waits, with each wait identified by a key object compared by
 * identity. begin registers an entry and sends each listed player an action-bar prompt and a
 * clickable chat link that runs "/ws ready". toggle flips a player's vote, and once every listed
 * player is ready, complete removes the entry, pays rewards scaled by remaining time, and calls
 * the pause's skip callback. hudSuffix and status read progress from the shared static list. The
 * synchronized public methods guard that list, and the private helpers run inside the toggle lock.
 */
package com.torlavel.horde.ready;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 等待期间的"准备"投票：动作条提示 + 可点击的聊天入口；
 * 全员准备后跳过剩余等待并发放奖励（proportional 开启时按剩余时间比例折算）。
 */
public final class ReadyManager {

    /** 一段等待：提供在场玩家，以及被跳过时的回调。 */
    public interface Pause {
        List<ServerPlayer> players();
        void skip();
    }

    private static final class Entry {
        /**
         * start and end are tick values; ready holds player UUIDs, and votes count only for
         * players the pause currently lists.
         */
        Object key; Pause pause; HordeConfigMultiData.ReadySettings s; long start, end;
        final Set<UUID> ready = new HashSet<>();
    }

    /** 可选的药水效果奖励类型。 */
    public static final List<String> EFFECTS = List.of("strength", "speed", "resistance", "regeneration", "haste");

    /**
     * When a player appears in several entries, status and toggle act on the first matching entry
     * in list order.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private ReadyManager() {}

    /** 启动一段等待。设置为空、未开启或窗口不足 100 tick 时不启动。 */
    public static synchronized void begin(Object key, Pause pause, HordeConfigMultiData.ReadySettings s,
                                          long start, long end) {
        // Clearing first keeps at most one entry per key, and a rejected begin still cancels the
        // previous wait for that key.
        end(key); // 同 key 先清旧段
        // Example: start 1000 and end 1080 is an 80-tick window, under 100, so no entry is created
        // and no prompt is sent.
        if (s == null || !s.allow || end - start < 100L) return;
        Entry e = new Entry(); e.key = key; e.pause = pause; e.s = s; e.start = start; e.end = end;
        ENTRIES.add(e);
        Component msg = Component.m_237113_(WSLang.t("ready.prompt", bonusText(s)));
        Component link = Component.m_237113_(WSLang.t("ready.chat"))
                .m_7220_(Component.m_237113_(" " + WSLang.t("ready.chat_link"))
                        .m_130938_(st -> st.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ws ready"))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237113_(WSLang.t("ready.btn_tip"))))));
        // Only players listed at this moment get the prompt; others can still vote through the
        // command.
        for (ServerPlayer p : pause.players()) {
            p.m_5661_(msg, true);
            p.m_213846_(link);
        }
    }

    /**
     * Keys match by reference (==), not equals, so callers must pass the same instance used in
     * begin.
     */
    public static synchronized void end(Object key) { ENTRIES.removeIf(e -> e.key == key); }

    public static synchronized void clearAll() { ENTRIES.clear(); }

    /** 该 key 的等待段存在时返回准备进度文本；否则空串。 */
    public static synchronized String hudSuffix(Object key) {
        for (Entry e : ENTRIES) {
            if (e.key != key) continue;
            List<ServerPlayer> ps = e.pause.players();
            int n = 0; for (ServerPlayer p : ps) if (e.ready.contains(p.m_20148_())) n++;
            return WSLang.t("ready.hud", n, ps.size());
        }
        return "";
    }

    /** 玩家自己的状态：是否已准备 / 准备进度 / 奖励（满分）。无等待段 → null。 */
    public record Status(boolean ready, int n, int total, String bonus) {}

    public static synchronized Status status(ServerPlayer p, long now) {
        for (Entry e : ENTRIES) {
            List<ServerPlayer> ps = e.pause.players();
            // Expired entries are skipped but stay in the list until end, clearAll or completion
            // removes them.
            if (!ps.contains(p) || now >= e.end) continue;
            int n = 0; for (ServerPlayer q : ps) if (e.ready.contains(q.m_20148_())) n++;
            return new Status(e.ready.contains(p.m_20148_()), n, ps.size(), bonusText(e.s));
        }
        return null;
    }

    /** 切换玩家的准备状态（再点=取消）；全员准备后结算。true=玩家处于未结束的等待段内。 */
    public static synchronized boolean toggle(ServerPlayer p, long now) {
        for (Entry e : ENTRIES) {
            List<ServerPlayer> ps = e.pause.players();
            if (!ps.contains(p)) continue;
            // Unlike status, an expired first match returns false without checking later entries.
            if (now >= e.end) return false;
            // remove returns false when no vote existed, so add runs only then; a second call
            // cancels the vote.
            if (!e.ready.remove(p.m_20148_())) e.ready.add(p.m_20148_());
            int n = 0; for (ServerPlayer q : ps) if (e.ready.contains(q.m_20148_())) n++;
            Component msg = Component.m_237113_(WSLang.t("ready.count", n, ps.size()));
            for (ServerPlayer q : ps) q.m_5661_(msg, true);
            // n counts only listed players, so a player leaving can let the next toggle complete
            // the wait.
            if (n >= ps.size()) complete(e, ps, now);
            return true;
        }
        return false;
    }

    /** 全员准备：按剩余时间比例（proportional 开启时）折算奖励，上限为满额；发放后跳过等待。 */
    private static void complete(Entry e, List<ServerPlayer> ps, long now) {
        // Example: start 0, end 600, now 150 gives 450/600 = 0.75, so amount 20 pays 15.
        // Math.max(1, …) avoids dividing by zero, and the clamp keeps the scale between 0 and 1.
        double scale = e.s.proportional
                ? Math.max(0, Math.min(1, (double) (e.end - now) / Math.max(1, e.end - e.start)))
                : 1.0;
        // The entry is removed before skip runs, so it cannot complete a second time.
        ENTRIES.remove(e);
        for (ServerPlayer p : ps) {
            pay(p, e.s, scale);
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.5F);
        }
        Component msg = Component.m_237113_(WSLang.t("ready.go", bonusText(e.s, scale)));
        for (ServerPlayer p : ps) p.m_5661_(msg, true);
        e.pause.skip();
    }

    /** 按比例折算额度（四舍五入），发放与显示共用。 */
    private static int scaled(int amount, double scale) {
        // Math.round rounds halves up: amount 5 at scale 0.5 gives 3.
        return (int) Math.round(amount * scale);
    }

    private static void pay(ServerPlayer p, HordeConfigMultiData.ReadySettings s, double scale) {
        // Negative amounts clamp to 0, and any non-positive result pays nothing.
        int n = scaled(Math.max(0, s.amount), scale);
        if (n <= 0) return; // 折算后为 0 则不发
        String t = s.bonusType == null ? "coins" : s.bonusType;
        switch (t) {
            case "coins" -> {
                ItemStack st = new ItemStack(Items.f_42616_, n);
                if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
            }
            case "pr" -> RenaissanceStore.addPoints(p, n);
            default -> { // 药水效果：每点 1 秒，等级为 level
                // Any other type is looked up as a minecraft-namespace effect id; an unknown id
                // yields null and pays nothing.
                MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft", effectId(t)));
                // Duration is n*20 ticks, i.e. n seconds. The amplifier is level-1, clamped at 0,
                // so level 2 gives amplifier 1 and levels 0 and 1 both give 0.
                if (fx != null) p.m_7292_(new MobEffectInstance(fx, n * 20, Math.max(0, s.level - 1)));
            }
        }
    }

    /** 配置值即原版效果 id。 */
    private static String effectId(String type) { return type; }

    /**
     * Full-amount text, used in the prompt and in status.
     */
    public static String bonusText(HordeConfigMultiData.ReadySettings s) { return bonusText(s, 1.0); }

    public static String bonusText(HordeConfigMultiData.ReadySettings s, double scale) {
        int n = scaled(Math.max(0, s.amount), scale);
        String t = s.bonusType == null ? "coins" : s.bonusType;
        // Uses the same scaled rounding as pay, so the displayed bonus matches what is paid; zero
        // shows "none" whatever the type.
        if (n <= 0) return WSLang.t("ready.bonus.none"); // 折算后为 0 显示"无"
        return switch (t) {
            case "coins" -> WSLang.t("ready.bonus.coins", n);
            case "pr" -> WSLang.t("ready.bonus.pr", n);
            // Shows the configured level, not the zero-based amplifier that pay applies.
            default -> WSLang.t("ready.bonus.effect", WSLang.t("ready.fx." + t), s.level, n);
        };
    }
}
