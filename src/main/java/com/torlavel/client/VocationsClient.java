package com.torlavel.client;

import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.vocation.VocationsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** CLIENTE — copia LIGERA de los Oficios del jugador que le mandó el servidor + el árbol (defs) para que la GUI
 *  lo pinte. El servidor sigue siendo la verdad: acá SOLO leemos lo que nos mandó. */
@OnlyIn(Dist.CLIENT)
public final class VocationsClient {
    private VocationsClient() {}

    /**
     * Replaced whole by apply, never merged. The readers rely on absent keys reading as 0, false
     * or empty.
     */
    private static CompoundTag data = new CompoundTag();   // {pr, inGame, roles:{id:{xp,pending,t:{talent:rank},ult,paid}}}
    private static boolean hasConfig = false;

    /** Llega el paquete de sync: config (defs) + data del jugador. config vacío = no recargar el árbol. */
    public static void apply(String config, CompoundTag d) {
        // A null or empty config keeps the previously loaded tree. Once hasConfig is true, it
        // stays true.
        if (config != null && !config.isEmpty()) { VocationsConfig.loadFromJson(config); hasConfig = true; }
        // A null payload keeps the last copy received.
        if (d != null) data = d;
    }

    public static boolean ready() { return hasConfig; }

    // ---------- lectores ----------
    private static CompoundTag role(KingdomRoles.Role r) { return data.m_128469_("roles").m_128469_(r.id); }
    public static int pr() { return data.m_128451_("pr"); }
    public static boolean inGame() { return data.m_128471_("inGame"); }
    public static long xp(KingdomRoles.Role r) { return role(r).m_128454_("xp"); }
    public static int level(KingdomRoles.Role r) { return VocationsConfig.levelForXp(xp(r)); }
    /**
     * This is the XP earned beyond the threshold of the current level.
     */
    public static long xpIntoLevel(KingdomRoles.Role r) { return xp(r) - VocationsConfig.xpToReach(level(r)); }
    /**
     * 0 means there is no next level, because the role is at the maximum.
     */
    public static int xpForNext(KingdomRoles.Role r) { int l = level(r); return l >= VocationsConfig.maxLevel() ? 0 : VocationsConfig.xpForLevel(l + 1); }
    public static float progress(KingdomRoles.Role r) {
        // A non-positive requirement shows a full bar, and the ratio is capped at 1.
        int n = xpForNext(r); if (n <= 0) return 1f;
        return Math.min(1f, (float) xpIntoLevel(r) / n);
    }
    public static int pending(KingdomRoles.Role r) { return role(r).m_128451_("pending"); }
    public static int rank(KingdomRoles.Role r, String talentId) { return role(r).m_128469_("t").m_128451_(talentId); }
    public static String ultimate(KingdomRoles.Role r) { return role(r).m_128461_("ult"); }
    public static boolean ultimatePaid(KingdomRoles.Role r) { return role(r).m_128471_("paid"); }
    public static int pointsTotal(KingdomRoles.Role r) { return level(r) * VocationsConfig.pointsPerLevel(); }
    public static int pointsSpent(KingdomRoles.Role r) {
        int n = 0; CompoundTag t = role(r).m_128469_("t");
        // This sums the ranks of every talent stored for the role, across all branches.
        for (String k : t.m_128431_()) n += t.m_128451_(k); return n;
    }
    /**
     * Floored at 0 so spending above the total never shows as negative.
     */
    public static int pointsFree(KingdomRoles.Role r) { return Math.max(0, pointsTotal(r) - pointsSpent(r)); }
    public static int branchPoints(KingdomRoles.Role r, VocationsConfig.Branch b) {
        int n = 0; for (VocationsConfig.Talent t : b.talents()) n += rank(r, t.id()); return n;
    }

    /** ¿El UUID es el del JUGADOR LOCAL? */
    public static boolean me(String uuid) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Returns false when there is no local player.
        return p != null && p.m_20148_().toString().equals(uuid);
    }
}
