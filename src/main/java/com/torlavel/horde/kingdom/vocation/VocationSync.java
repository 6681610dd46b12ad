/*
 * Serializes a player's vocation progress into an NBT snapshot and sends it to that player's
 * client through the mod network channel. The snapshot covers the player's renaissance points, the
 * in-game flag and, for each role, the stored xp, ultimate, paid flag, talent ranks and pending xp
 * from VocationXp.
 */
package com.torlavel.horde.kingdom.vocation;

import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VocationSyncPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class VocationSync {
    private VocationSync() {}

    public static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("pr", RenaissanceStore.getPoints(p));
        t.m_128379_("inGame", Vocations.inGame());
        CompoundTag roles = new CompoundTag();
        for (KingdomRoles.Role r : KingdomRoles.Role.values()) {
            // Roles with no stored data still get an entry, filled from an empty compound, so xp
            // is 0, ult is an empty string and paid is false.
            CompoundTag src = Vocations.root(p).m_128469_(r.id);
            CompoundTag o = new CompoundTag();
            o.m_128356_("xp", src.m_128454_("xp")); o.m_128359_("ult", src.m_128461_("ult"));
            o.m_128379_("paid", src.m_128471_("paid"));
            // The talent tag is copied, so the packet does not share the player's live data.
            o.m_128365_("t", src.m_128469_("t").m_6426_());
            o.m_128405_("pending", VocationXp.pending(p.m_20148_(), r));
            roles.m_128365_(r.id, o);
        }
        t.m_128365_("roles", roles);
        return t;
    }

    public static void send(ServerPlayer p, boolean withConfig) {
        if (NetworkHandler.CHANNEL == null || p == null) return;
        NetworkHandler.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> p),
            new VocationSyncPacket(withConfig ? VocationsConfig.json() : "", snapshot(p)));
    }
}
