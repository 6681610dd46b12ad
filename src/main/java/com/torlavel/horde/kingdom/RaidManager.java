package com.torlavel.horde.kingdom;

import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.model.BossWave;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Le raid final du royaume quand la horde demande une arène ({@code raidArena}) : le boss final
 * paraît au cœur du royaume, face au Monolithe, plutôt qu'à une porte. Ces boss d'arène ne sont
 * pas des traînards : la garde anti-blocage les laisse tranquilles.
 */
final class RaidManager {

    private RaidManager() {}

    private static final Set<UUID> ARENA = new HashSet<>();

    static boolean isArenaBoss(UUID id) {
        return id != null && ARENA.contains(id);
    }

    /** Fait paraître le boss dans l'arène du centre ; renvoie vrai s'il est apparu. */
    static boolean spawnArenaBoss(ServerLevel l, BossWave bw, BlockPos center, MinecraftServer server) {
        Set<UUID> before = new HashSet<>(BossManager.activeBossIds());
        if (!BossManager.spawnBoss(l, bw, center, 6, server)) return false;
        List<UUID> now = BossManager.activeBossIds();
        for (UUID id : now) if (!before.contains(id)) ARENA.add(id);
        EventFeedPacket.toAll(server, Component.m_237113_(WSLang.t("kingdom.raid.arena")),
                "minecraft:wither_skeleton_skull", 0xFFFF5A5A, true);
        return true;
    }

    static void clear() {
        ARENA.clear();
    }
}
