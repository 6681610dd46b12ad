/*
 * Samples server load once per second while a horde wave or invasion runs, folding each sample
 * into a per-wave record of average and peak tick time, entity and ground-item counts, horde
 * units, visual effects and pending actions. A record is closed when the wave number changes or
 * activity stops; it is logged, optionally sent to players with permission level 2, and kept in a
 * history of the last 12. The perf command prints a live snapshot, the wave in progress and that
 * history, and perf verbose toggles the chat copies.
 */
package com.torlavel.horde;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.invasion.InvasionManager;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.IceFx;
import com.torlavel.horde.spawn.MobRegistry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Mesure l'impact des vagues de horde sur le serveur : on échantillonne le serveur une fois par
 * seconde pendant qu'une vague ou une invasion tourne, et on garde un court historique (12 vagues).
 * Le résumé de chaque vague part dans le journal du serveur.
 *
 * Lecture : commande {@code perf} (permission 2), temps de tick (et TPS estimé), entités et
 * objets au sol présents, créatures de horde vivantes, effets visuels et actions différées encore
 * en file.
 */
public class HordePerf {

    /**
     * Peaks and totals for one wave; the max fields hold the largest value seen across its
     * samples.
     */
    private static final class Wave {
        int number;
        int samples;
        double sumMs;
        double maxMs;
        int maxEntities;
        int maxMobs;
        int maxDisplays;
        int maxPending;
        int maxItems;
    }

    /**
     * Wave being measured, null between waves; onTick creates it and finish closes it.
     */
    private static Wave cur = null;
    private static final Deque<Wave> HISTORY = new ArrayDeque<>();
    /** Si vrai, le résumé de vague est aussi envoyé dans le chat (sinon : journal seulement). */
    private static boolean verbose = false;

    /**
     * Instance handler, unlike the static methods below, so an instance of this class has to be
     * registered on the event bus for sampling to happen.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = e.getServer();
        // The server tick count is tested modulo 20, so sampling happens on one tick in twenty.
        if (srv.m_129921_() % 20 != 0) return; // une mesure par seconde

        boolean active = HordeManager.get().isRunning() || InvasionManager.active();
        if (!active) {
            // Once the horde and invasion are both idle, the wave in progress is closed at the
            // next sampling tick.
            if (cur != null) finish(srv);
            return;
        }

        int wave = HordeManager.get().getCurrentWave();
        // A new wave number closes the previous record first, so each record covers exactly one
        // wave number.
        if (cur != null && cur.number != wave) finish(srv);
        if (cur == null) {
            cur = new Wave();
            cur.number = wave;
        }

        double ms = srv.m_129903_();
        int entities = 0;
        int items = 0;
        // Every entity in every level is counted, not only horde units; ground items are also
        // counted on their own.
        for (ServerLevel l : srv.m_129785_()) {
            for (Entity en : l.m_8583_()) {
                entities++;
                if (en instanceof ItemEntity) items++;
            }
        }

        cur.samples++;
        cur.sumMs += ms;
        cur.maxMs = Math.max(cur.maxMs, ms);
        cur.maxEntities = Math.max(cur.maxEntities, entities);
        cur.maxItems = Math.max(cur.maxItems, items);
        cur.maxMobs = Math.max(cur.maxMobs, MobRegistry.size());
        cur.maxDisplays = Math.max(cur.maxDisplays, IceFx.activeCount());
        cur.maxPending = Math.max(cur.maxPending, DelayedActionScheduler.pendingCount());
    }

    private static void finish(MinecraftServer srv) {
        Wave w = cur;
        // cur is cleared before the checks, so a wave with no samples is dropped rather than
        // reused.
        cur = null;
        if (w == null || w.samples == 0) return;
        HISTORY.addLast(w);
        while (HISTORY.size() > 12) HISTORY.removeFirst();
        String line = summary(w);
        TorlaVelMod.LOGGER.info("[Perf] {}", line);
        if (verbose && srv != null) {
            for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                // Only players passing the level-2 check get the chat copy; the log line is
                // written regardless of verbose.
                if (p.m_20310_(2)) p.m_213846_(Component.m_237113_("§7[Perf] " + line));
            }
        }
    }

    private static String summary(Wave w) {
        // Guarded against division by zero; 250 ms over 5 samples gives 50.0.
        double avg = w.sumMs / Math.max(1, w.samples);
        return String.format(Locale.ROOT,
                "vague %d : tick moyen %.1f ms (max %.1f) · entités max %d · unités de horde max %d · effets visuels max %d · objets au sol max %d · actions en attente max %d",
                w.number, avg, w.maxMs, w.maxEntities, w.maxMobs, w.maxDisplays, w.maxItems, w.maxPending);
    }

    /** Sous-commande {@code perf} (et {@code perf verbose} pour afficher les résumés dans le chat). */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("perf")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82127_("verbose")
                        .executes(ctx -> {
                            // Toggles a static flag shared across the server until restart; no
                            // argument is taken.
                            verbose = !verbose;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§7[Perf] " + (verbose
                                    ? "résumés de vague dans le chat : activés."
                                    : "résumés de vague dans le chat : désactivés (ils restent dans le journal).")), false);
                            return 1;
                        }));
    }

    private static int show(CommandSourceStack src) {
        MinecraftServer srv = src.m_81377_();
        double ms = srv.m_129903_();
        int entities = 0;
        int items = 0;
        for (ServerLevel l : srv.m_129785_()) {
            for (Entity en : l.m_8583_()) {
                entities++;
                if (en instanceof ItemEntity) items++;
            }
        }
        String now = String.format(Locale.ROOT,
                "§6[Perf] maintenant : tick %.1f ms (≈ %.0f TPS) · entités %d · unités de horde %d · effets visuels %d · objets au sol %d · actions en attente %d",
                ms, Math.min(20.0, 1000.0 / Math.max(1.0, ms)), entities, MobRegistry.size(),
                IceFx.activeCount(), items, DelayedActionScheduler.pendingCount());
        src.m_288197_(() -> Component.m_237113_(now), false);
        if (cur != null) src.m_288197_(() -> Component.m_237113_("§7  en cours, " + summary(cur)), false);
        if (HISTORY.isEmpty())
            src.m_288197_(() -> Component.m_237113_("§7  Aucune vague mesurée pour l'instant (lance une horde)."), false);
        // History lines run from oldest to newest, after the live snapshot and the wave in
        // progress.
        for (Wave w : HISTORY) src.m_288197_(() -> Component.m_237113_("§7  " + summary(w)), false);
        return 1;
    }
}
