package com.torlavel.horde.roulette;

import com.torlavel.registry.ModBlocks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;

/**
 * Pose des coffres à roulette dans le monde : les coffres d'une partie (retirés en fin de partie
 * par {@link #despawnAll}) et les coffres permanents (récompense d'arène), qui restent.
 */
public final class RouletteChestSpawner {

    private RouletteChestSpawner() {}

    private record Placed(ServerLevel level, BlockPos pos) {}

    /** Coffres de la partie en cours. */
    private static final Set<Placed> SPAWNED = ConcurrentHashMap.newKeySet();

    /**
     * Pose les coffres de la partie aux places données, tournés vers le centre de la disposition,
     * et les déclare pour les clés de la partie.
     */
    public static void spawnAtSpots(ServerLevel l, Map<BlockPos, RouletteChestConfig> spots) {
        if (l == null || spots == null || spots.isEmpty()) return;
        double cx = 0, cz = 0;
        for (BlockPos p : spots.keySet()) { cx += p.m_123341_() + 0.5; cz += p.m_123343_() + 0.5; }
        cx /= spots.size();
        cz /= spots.size();
        for (Map.Entry<BlockPos, RouletteChestConfig> e : spots.entrySet()) {
            BlockPos p = e.getKey();
            RouletteChestConfig cfg = e.getValue();
            if (p == null || cfg == null) continue;
            // A single chest has no centre to face, so it faces the nearest player.
            Direction facing = spots.size() > 1
                    ? face(p, cx, cz) : towardPlayer(l, p);
            if (place(l, p, cfg, facing)) {
                SPAWNED.add(new Placed(l, p.m_7949_()));
                GameChestKeys.placed(cfg.configKey());
            }
        }
    }

    /** Pose un coffre qui reste après la partie, tourné vers le joueur le plus proche. */
    public static void placePermanent(ServerLevel l, BlockPos pos, RouletteChestConfig cfg) {
        if (l == null || pos == null || cfg == null) return;
        place(l, pos, cfg, towardPlayer(l, pos));
    }

    /** Retire les coffres de la partie encore en place. */
    public static void despawnAll(MinecraftServer server) {
        for (Placed pl : SPAWNED) {
            RouletteChestManager.unregister(pl.pos());
            // Only a chest still standing there is removed; anything built over it stays.
            if (pl.level().m_8055_(pl.pos()).m_60734_() instanceof RouletteChestBlock) {
                pl.level().m_7731_(pl.pos(), Blocks.f_50016_.m_49966_(), 3);
                pl.level().m_8767_(ParticleTypes.f_123759_, pl.pos().m_123341_() + 0.5, pl.pos().m_123342_() + 0.5,
                        pl.pos().m_123343_() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }
        SPAWNED.clear();
    }

    private static boolean place(ServerLevel l, BlockPos pos, RouletteChestConfig cfg, Direction facing) {
        l.m_7731_(pos, ModBlocks.ROULETTE_CHEST.get().m_49966_().m_61124_(RouletteChestBlock.FACING, facing), 3);
        if (!(l.m_7702_(pos) instanceof RouletteChestBlockEntity be)) return false;
        // The name selects the config again if the chest outlives this registration.
        be.m_58638_(Component.m_237113_(cfg.chestName()));
        be.setColor(RouletteChestManager.colorFor(cfg));
        be.setStyle(RouletteChestManager.styleFor(cfg).toJson());
        RouletteChestManager.registerIdle(pos, cfg, l);
        l.m_8767_(ParticleTypes.f_123789_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5,
                20, 0.4, 0.4, 0.4, 0.05);
        l.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.8F, 1.0F);
        return true;
    }

    /** Face horizontale qui regarde le point (x, z) ; NORTH si le point est sur le coffre. */
    private static Direction face(BlockPos p, double x, double z) {
        double dx = x - (p.m_123341_() + 0.5), dz = z - (p.m_123343_() + 0.5);
        if (Math.abs(dx) < 1e-3 && Math.abs(dz) < 1e-3) return Direction.NORTH;
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction towardPlayer(ServerLevel l, BlockPos p) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer pl : l.m_6907_()) {
            double d = pl.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            if (d < bd) { bd = d; best = pl; }
        }
        return best == null ? Direction.NORTH : face(p, best.m_20185_(), best.m_20189_());
    }
}
