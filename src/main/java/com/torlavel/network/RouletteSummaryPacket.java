/*
 * Carries a roulette reward summary from server to client: a chest name, an open count and a list
 * of entries, each with an icon stack, a name, a quantity and a rarity. encode writes the header
 * and then each entry in a fixed field order. decode reads them back in that same order, so the
 * two must change together. On receipt the work is queued onto the main thread and, only on the
 * client, opens the summary screen with the decoded packet.
 */
package com.torlavel.network;

import com.torlavel.client.RouletteSummaryScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client summary of roulette rewards. */
public class RouletteSummaryPacket {

    public record Entry(ItemStack icon, String name, int qty, int rarity) {}

    public final String chestName;
    public final int opens;
    /**
     * The constructor keeps the caller's list reference, so the list as it stands when encode runs
     * is what gets sent.
     */
    public final List<Entry> entries;

    public RouletteSummaryPacket(String chestName, int opens, List<Entry> entries) {
        this.chestName = chestName; this.opens = opens; this.entries = entries;
    }

    public void encode(FriendlyByteBuf b) {
        // The entry count goes before the entries so decode knows how many to read; an empty list
        // sends 0 and decodes to an empty list.
        b.m_130070_(chestName); b.m_130130_(opens); b.m_130130_(entries.size());
        for (Entry e : entries) {
            b.m_130055_(e.icon()); b.m_130070_(e.name()); b.m_130130_(e.qty()); b.m_130130_(e.rarity());
        }
    }

    public static RouletteSummaryPacket decode(FriendlyByteBuf b) {
        String chest = b.m_130277_(); int opens = b.m_130242_(); int n = b.m_130242_();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so these reads line up with the write order
            // icon, name, qty, rarity.
            list.add(new Entry(b.m_130267_(), b.m_130277_(), b.m_130242_(), b.m_130242_()));
        }
        return new RouletteSummaryPacket(chest, opens, list);
    }

    public static void handle(RouletteSummaryPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> RouletteSummaryScreen.open(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
