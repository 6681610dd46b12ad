package com.torlavel.horde.benediction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps {@link RogueUpgradeManager}'s effects in sync across player
 * re-entry events.
 *
 * <p>A respawn after death re-applies effects while the player is in a run
 * ({@link RogueUpgradeManager#reapplyAll}), and otherwise clears them unless
 * they are kept for a resume. A respawn after returning from the End always
 * re-applies effects.
 *
 * Additionally:
 *   • Joining a server sends the {@link BlessingCatalog} to the player and
 *     refreshes effects the same way.
 *   • Logging out drops the player's pending upgrades.
 *   • Changing dimension while in-run reapplies effects.
 */
public class BenedictionEvents {

    /**
     * In a run effects are re-applied; outside one they are cleared unless keptForResume holds for
     * this server.
     */
    private static void refresh(ServerPlayer sp) {
        if (RogueUpgradeManager.inRun(sp)) RogueUpgradeManager.reapplyAll(sp);
        else if (!RogueUpgradeManager.keptForResume(sp.m_20194_())) RogueUpgradeManager.clearAll(sp);
    }

    // ── Respawn ──────────────────────────────────────────────────────────
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Only server-side players are handled.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Returning from the End skips the in-run check used by refresh.
        if (e.isEndConquered()) {
            // Returning from the End: reapply effects unconditionally.
            RogueUpgradeManager.reapplyAll(sp);
            return;
        }
        refresh(sp);
    }

    // ── Login ───────────────────────────────────────────────────────────
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        BlessingCatalog.syncTo(sp);
        refresh(sp);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only pending upgrades are dropped; applied effects are settled by refresh on the next
        // login.
        RogueUpgradeManager.dropPending(e.getEntity().m_20148_());
    }

    // ── Dimension change ────────────────────────────────────────────────
    @SubscribeEvent
    public void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Outside a run a dimension change leaves effects as they are.
        if (RogueUpgradeManager.inRun(sp)) {
            RogueUpgradeManager.reapplyAll(sp);
        }
    }
}
