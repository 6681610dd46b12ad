/*
 * Spreads large block edits over server ticks through one shared static queue. build, place and
 * erase each append a task to the tail. tick spends a budget on the head task and removes it once
 * its done flag is set, so tasks run strictly in the order they were queued. Each task keeps its
 * own cursor, returns how many budget units it used, and runs its onDone callback once when it
 * finishes. busy and remainingWork report on the queue, and clear drops pending tasks without
 * running their callbacks.
 */
package com.torlavel.horde.conquest.gen;

import com.torlavel.TorlaVelMod;
import com.torlavel.warforge.WarForgeBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FortressBuilder {

    /**
     * Base budget units per tick; tick multiplies it by boost, so 6000 with boost 3 gives 18000
     * units.
     */
    public static int blocksPerTick = 6000;
    /** Multiplicateur du budget de blocs par tick. */
    public static int boost = 1;
    /**
     * Sums each task's left(), clamped at zero; erase tasks report an estimate rather than an
     * exact count, so the total is approximate while one is queued.
     */
    public static long remainingWork() {
        long n = 0;
        for (Task t : TASKS) n += Math.max(0, t.left());
        return n;
    }

    private static final int FLAGS = 2 | 16;

    /**
     * step spends at most budget units and returns how many it used, done lets tick dequeue the
     * task, and left reports remaining work for remainingWork.
     */
    private interface Task {
        int step(int budget);
        boolean done();
        long left();
    }

    private static final Deque<Task> TASKS = new ArrayDeque<>();

    private FortressBuilder() {}

    public static boolean busy() { return !TASKS.isEmpty(); }

    /**
     * A partly finished head task is discarded too, and no onDone callback of a dropped task runs.
     */
    public static void clear() { TASKS.clear(); }

    public static void tick() {
        // A boost below 1 is treated as 1, so the budget never falls under blocksPerTick.
        int budget = blocksPerTick * Math.max(1, boost);
        while (budget > 0 && !TASKS.isEmpty()) {
            Task t = TASKS.peekFirst();
            // Each step is charged at least 1 unit, so a step that returns 0 still drains the
            // budget and the loop ends; when the head finishes with budget left, the next task
            // starts in the same tick.
            budget -= Math.max(1, t.step(budget));
            if (t.done()) TASKS.pollFirst();
        }
    }

    public static void build(ServerLevel level, FortressGen gen, BlockPos origin, Runnable onDone) {
        List<long[]> bx = new ArrayList<>();
        List<BlockState> bs = new ArrayList<>();
        // Offsets from the generator are added to origin and packed into one long per block, so
        // every world coordinate is fixed when build is called; attach entries are appended after
        // them and are written after all generator blocks.
        gen.forEach((x, y, z, s) -> {
            bx.add(new long[]{BlockPos.m_121882_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z)});
            bs.add(s);
        });
        for (FortressGen.Attach a : gen.attach) {
            bx.add(new long[]{BlockPos.m_121882_(origin.m_123341_() + a.x(), origin.m_123342_() + a.y(), origin.m_123343_() + a.z())});
            bs.add(a.state());
        }
        List<BlockPos> conn = new ArrayList<>();
        // Connectable positions are only reprocessed after every block in bx has been written, so
        // they see their final neighbours.
        for (int[] c : gen.connectables) conn.add(origin.m_7918_(c[0], c[1], c[2]));

        TASKS.addLast(new Task() {
            // i is the next block to write, j the next connectable, and fin makes the log line and
            // onDone fire only once.
            int i = 0, j = 0; boolean fin;
            @Override public int step(int budget) {
                int n = 0;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                // Resumes where the last step stopped: with 10000 blocks and a 6000 budget, the
                // first step writes indices 0 to 5999 and the next starts at i = 6000.
                for (; n < budget && i < bx.size(); n++) {
                    p.m_122190_(BlockPos.m_122022_(bx.get(i)[0]));
                    level.m_7731_(p, bs.get(i), FLAGS);
                    i++;
                }
                // Une fois tout posé : met à jour la forme des blocs
                // connectables selon leurs voisins.
                for (; n < budget && i >= bx.size() && j < conn.size(); n++) {
                    BlockPos q = conn.get(j++);
                    BlockState st = level.m_8055_(q);
                    BlockState up = Block.m_49931_(st, level, q);
                    // The state is only written back when the recomputed one is a different
                    // object, but each connectable still costs one budget unit.
                    if (up != st) level.m_7731_(q, up, FLAGS);
                }
                // Completion can come in the same step that writes the last block if budget
                // remains; with no blocks and no connectables the first step finishes at once and
                // returns 0.
                if (i >= bx.size() && j >= conn.size() && !fin) {
                    fin = true;
                    TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} posée ({} blocs).", gen.n, bx.size());
                    if (onDone != null) onDone.run();
                }
                return n;
            }
            @Override public boolean done() { return fin; }
            @Override public long left() { return bx.size() - i + (conn.size() - j); }
        });
    }

    /** Pose une liste de blocs par tranches, puis met à jour les connectables. */
    public static void place(ServerLevel level, List<BlockPos> bx, List<BlockState> bs,
                             List<BlockPos> conn, Runnable onDone) {
        // Same two-phase task as build, but on positions already in world coordinates and without
        // logging; bs must hold at least as many entries as bx, and the caller's lists are read as
        // they are at each step.
        TASKS.addLast(new Task() {
            int i = 0, j = 0; boolean fin;
            @Override public int step(int budget) {
                int n = 0;
                for (; n < budget && i < bx.size(); n++) {
                    level.m_7731_(bx.get(i), bs.get(i), FLAGS);
                    i++;
                }
                for (; n < budget && i >= bx.size() && j < conn.size(); n++) {
                    BlockPos q = conn.get(j++);
                    BlockState st = level.m_8055_(q);
                    BlockState up = Block.m_49931_(st, level, q);
                    if (up != st) level.m_7731_(q, up, FLAGS);
                }
                if (i >= bx.size() && j >= conn.size() && !fin) {
                    fin = true;
                    if (onDone != null) onDone.run();
                }
                return n;
            }
            @Override public boolean done() { return fin; }
            @Override public long left() { return bx.size() - i + (conn.size() - j); }
        });
    }

    /** Efface une région par tranches, couche par couche du haut vers le bas. */
    public static void erase(ServerLevel level, BlockPos min, BlockPos max, AABB keep, Runnable onDone) {
        TASKS.addLast(new Task() {
            // The cursor starts at the top layer (max y) and the min x/z corner, then advances z
            // fastest, then x, then y downward.
            int x = min.m_123341_(), y = max.m_123342_(), z = min.m_123343_();
            boolean fin; boolean entityClear;
            @Override public int step(int budget) {
                if (!entityClear) {
                    // Vide les entités de la zone une fois (PAS les joueurs).
                    entityClear = true;
                    // Adding 1 to the max corner makes the box cover the whole last block on each
                    // axis.
                    AABB box = new AABB(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                            max.m_123341_() + 1, max.m_123342_() + 1, max.m_123343_() + 1);
                    for (Entity e : level.m_6443_(Entity.class, box, en -> !(en instanceof Player)))
                        e.m_146870_();
                }
                int n = 0;
                // Les cases vides ou conservées ne comptent que pour 1/16 du
                // budget, pour borner le nombre de cases parcourues par tick.
                int scanned = 0;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                BlockState air = Blocks.f_50016_.m_49966_();
                while (n < budget && y >= min.m_123342_()) {
                    p.m_122178_(x, y, z);
                    // The keep box is tested at the block centre, so a cell is kept when its
                    // centre lies inside.
                    boolean keepIt = keep != null && keep.m_82393_(x + 0.5, y + 0.5, z + 0.5);
                    if (!keepIt && !level.m_8055_(p).m_60795_()) {
                        // Le bloc WarForge est rendu à son propriétaire avant
                        // d'être effacé.
                        if (level.m_7702_(p) instanceof WarForgeBlockEntity wf)
                            wf.returnToOwner(level);
                        if (level.m_7702_(p) instanceof Container c) c.m_6211_();
                        level.m_7731_(p, air, FLAGS);
                        n++;
                    } else {
                        // Skipped cells cost one unit per 16: with a 6000 budget over a region of
                        // only air, up to 96000 cells are visited in one tick.
                        scanned++;
                        if (scanned % 16 == 0) n++;
                    }
                    // With min (0,0,0) and max (1,5,1) the order is (0,5,0), (0,5,1), (1,5,0),
                    // (1,5,1), then (0,4,0).
                    if (++z > max.m_123343_()) {
                        z = min.m_123343_();
                        if (++x > max.m_123341_()) { x = min.m_123341_(); y--; }
                    }
                }
                // The loop exits once y drops below min y, which marks the whole region as
                // processed.
                if (y < min.m_123342_() && !fin) {
                    fin = true;
                    // Second nettoyage des entités (hors joueurs) une fois la
                    // région vidée.
                    AABB all = new AABB(min.m_123341_(), min.m_123342_(), min.m_123343_(),
                            max.m_123341_() + 1, max.m_123342_() + 1, max.m_123343_() + 1);
                    for (Entity e : level.m_6443_(Entity.class, all,
                            en -> !(en instanceof Player))) e.m_146870_();
                    if (onDone != null) onDone.run();
                }
                return n;
            }
            @Override public boolean done() { return fin; }
            // Estimation du travail restant : couches restantes × surface / 8.
            @Override public long left() {
                if (fin) return 0;
                long area = (long) (max.m_123341_() - min.m_123341_() + 1)
                        * (max.m_123343_() - min.m_123343_() + 1);
                // Only layers below the current one are counted, so a 10×10 area with y five above
                // min reports 5 × 100 / 8 = 62.
                return Math.max(0, (y - min.m_123342_()) * area / 8);
            }
        });
    }
}
