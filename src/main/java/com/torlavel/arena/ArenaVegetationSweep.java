/*
 * Clears vegetation inside arenas in newly generated chunks, spread over server ticks. New-chunk
 * load events on server levels queue a job. At the end of each server tick up to three jobs are
 * polled and swept; a failure is logged and that job is dropped. Each sweep finds the arena starts
 * touching the chunk and asks each ArenaPiece's blueprint to sweep vegetation clipped to that
 * chunk. sweepAround runs the same sweep immediately on the loaded chunks of a square.
 */
package com.torlavel.arena;

import com.torlavel.TorlaVelMod;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Balaie la végétation à l'intérieur des arènes dans les chunks nouvellement
 * générés, à raison de quelques chunks par tick serveur.
 */
public class ArenaVegetationSweep {

    private record Job(ServerLevel level,
                       ChunkPos pos) {}

    /**
     * The queue is first in, first out and unbounded; each job holds its level until polled.
     */
    private final Deque<Job> queue = new ArrayDeque<>();

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load e) {
        // Chunks read back from storage are not queued, only freshly generated ones on server
        // levels.
        if (!e.isNewChunk() || !(e.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        queue.add(new Job(sl, e.getChunk().m_7697_()));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || queue.isEmpty()) return;
        // At most three chunks per tick: a burst of 30 new chunks takes 10 ticks to clear.
        for (int i = 0; i < 3 && !queue.isEmpty(); i++) {
            Job j = queue.poll();
            try {
                sweep(j);
            } catch (Exception ex) {
                TorlaVelMod.LOGGER.warn("[Arènes] balayage de végétation impossible en {} : {}", j.pos(), ex.getMessage());
            }
        }
    }

    /**
     * Balaie les chunks déjà chargés d'un carré centré sur {@code center}.
     * @return nombre de chunks balayés
     */
    public static int sweepAround(ServerLevel level,
                                  ChunkPos center, int radius) {
        int n = 0;
        // The square has a side of 2 × radius + 1 (radius 2 checks 25 chunks). n counts only
        // loaded chunks, and a negative radius sweeps none.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos cp = new ChunkPos(
                        center.f_45578_ + dx, center.f_45579_ + dz);
                if (level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_) == null) continue;
                sweep(new Job(level, cp));
                n++;
            }
        }
        return n;
    }

    private static void sweep(Job j) {
        ServerLevel level = j.level();
        LevelChunk chunk = level.m_7726_().m_7131_(j.pos().f_45578_, j.pos().f_45579_);
        // The chunk may have unloaded between queuing and this tick; the job is then dropped.
        if (chunk == null) return;
        for (StructureStart st : level.m_215010_()
                .m_220477_(j.pos(), s -> s instanceof ArenaStructure)) {
            for (StructurePiece piece : st.m_73602_()) {
                if (!(piece instanceof ArenaPiece ap)) continue;
                ArenaBlueprint bp = ArenaBlueprint.load(ap.arena());
                if (bp == null) continue;
                // The clip covers this chunk horizontally and the level's full height, so an arena
                // spanning many chunks is swept only in the current one.
                BoundingBox clip =
                        new BoundingBox(
                                j.pos().m_45604_(), level.m_141937_(), j.pos().m_45605_(),
                                j.pos().m_45608_(), level.m_151558_(), j.pos().m_45609_());
                bp.sweepVegetation(level, ap.ox(), ap.oz(), ap.y0(), ap.rotation(), clip);
            }
        }
    }

}
