package com.torlavel.horde.skill;

import com.torlavel.TorlaVelMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Actions différées : chaque action part {@code delay} ticks serveur après sa planification
 * (au plus tôt au tick suivant), sur le thread serveur, en fin de tick. Mémoire seulement.
 */
public final class DelayedActionScheduler {

    private record Task(long due, Runnable action, String label) {}

    /** Touchée depuis le thread serveur seulement (planification et exécution). */
    private static final List<Task> TASKS = new ArrayList<>();
    /** Tâches planifiées pendant l'exécution d'autres tâches : versées au prochain passage. */
    private static final List<Task> INCOMING = new ArrayList<>();
    private static boolean running = false;

    /** Planifie {@code action} dans {@code delay} ticks (0 ou moins : au prochain tick). */
    public static synchronized void schedule(MinecraftServer server, int delay, Runnable action, String label) {
        if (action == null) return;
        long now = server != null ? server.m_129921_() : 0L;
        Task t = new Task(now + Math.max(1, delay), action, label == null ? "" : label);
        if (running) INCOMING.add(t);
        else TASKS.add(t);
    }

    /** Nombre d'actions encore en attente. */
    public static synchronized int pendingCount() {
        return TASKS.size() + INCOMING.size();
    }

    /** Oublie toutes les actions en attente (arrêt du serveur). */
    public static synchronized void clear() {
        TASKS.clear();
        INCOMING.clear();
    }

    /** Instance handler: register an instance on the Forge bus. */
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        run(e.getServer().m_129921_());
    }

    private static void run(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (DelayedActionScheduler.class) {
            if (TASKS.isEmpty()) return;
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= now) { due.add(t); it.remove(); }
            }
            running = true;
        }
        try {
            for (Task t : due) {
                // Une action qui échoue est journalisée ; les suivantes partent quand même.
                try {
                    t.action().run();
                } catch (Exception ex) {
                    TorlaVelMod.LOGGER.warn("[Différé] Action '{}' en échec : {}", t.label(), ex.toString());
                }
            }
        } finally {
            synchronized (DelayedActionScheduler.class) {
                running = false;
                TASKS.addAll(INCOMING);
                INCOMING.clear();
            }
        }
    }
}
