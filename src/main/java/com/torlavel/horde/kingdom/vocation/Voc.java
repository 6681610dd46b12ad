/*
 * Static shortcuts that read a vocation effect from whichever player currently holds a kingdom
 * role, so callers need no player in hand. Every lookup falls back to zero or null when roles are
 * inactive, no level is available, or nobody holds the role.
 */
package com.torlavel.horde.kingdom.vocation;

import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.kingdom.KingdomRoles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Voc {
    private Voc() {}

    public static ServerPlayer holder(KingdomRoles.Role r) {
        if (!KingdomRoles.active()) return null;
        ServerLevel lvl = KingdomManager.level();
        return lvl == null ? null : KingdomRoles.holder(lvl.m_7654_(), r);
    }

    public static double total(KingdomRoles.Role r, String effect) {
        ServerPlayer p = holder(r);
        return p == null ? 0 : Vocations.total(p, r, effect);
    }

    /**
     * Effect totals are percentages, so a total of 25 gives 0.25.
     */
    public static double pct(KingdomRoles.Role r, String effect) { return total(r, effect) / 100.0; }

    public static boolean has(KingdomRoles.Role r, String effect) { return total(r, effect) > 0; }

    public static double base(KingdomRoles.Role r, String key, double def) {
        return VocationsConfig.baseValue(r.id, key, def);
    }
}
