package com.torlavel.horde.rewards;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.mutator.HordeMutators;
import com.torlavel.i18n.WSLang;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Récompenses de victoire d'une horde : chaque joueur présent reçoit des émeraudes selon la
 * longueur de la horde et son tableau de chasse ({@link KillTracker}), multipliées par la
 * difficulté et les mutateurs.
 */
public final class RewardsDistributor {
    private RewardsDistributor() {}

    public static void distribute(HordeConfigMultiData horde, MinecraftServer server) {
        if (horde == null || server == null) return;
        int waves = horde.configData == null ? 1 : Math.max(1, horde.configData.totalWaves);
        double mult = HordeDifficulty.rewardMultiplier() * Math.max(1.0, HordeMutators.multiplier());
        Map<UUID, Integer> kills = KillTracker.snapshotKills();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            int k = kills.getOrDefault(p.m_20148_(), 0);
            // Example: 10 waves and 25 kills on hard (×1.35) give round((20 + 5) × 1.35) = 34.
            int n = Math.max(1, (int) Math.round((waves * 2 + k / 5) * mult));
            int left = n;
            while (left > 0) {
                int s = Math.min(64, left);
                ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(Items.f_42616_, s));
                left -= s;
            }
            p.m_213846_(Component.m_237113_(WSLang.t("rewards.received", n, k)));
            TorlaVelMod.LOGGER.info("[Récompenses] {} : {} émeraudes ({} kills, horde {}).",
                    p.m_36316_().getName(), n, k, horde.hordeName);
        }
    }
}
