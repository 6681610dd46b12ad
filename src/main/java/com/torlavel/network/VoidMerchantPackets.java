/*
 * Runs the Void Merchant shop. Open carries the stock list and the player's amethyst count from
 * server to client, where the shop screen receives them. Buy carries the chosen entry's index from
 * client to server, where the sender and index go to the merchant purchase code. Entry fields are
 * written in a fixed order, with the entry count first and the amethyst count after all entries.
 */
package com.torlavel.network;

import com.torlavel.client.VoidMerchantScreen;
import com.torlavel.horde.rift.VoidMerchant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server ↔ client packets for the Void Merchant trade screen. */
public final class VoidMerchantPackets {
    private VoidMerchantPackets() {}

    /**
     * index is the value Buy sends back; left may be −1, which the write-side shift below accounts
     * for.
     */
    public record Entry(int index, ItemStack stack, int price, int left, String desc) {}

    /** Server → client: open the shop with this stock. */
    public static class Open {
        public final List<Entry> entries;
        public final int amethyst;

        public Open(List<Entry> entries, int amethyst) { this.entries = entries; this.amethyst = amethyst; }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entries.size());
            for (Entry e : entries) {
                b.m_130130_(e.index());
                b.m_130055_(e.stack());
                b.m_130130_(e.price());
                b.m_130130_(e.left() + 1);   // shifted so -1 encodes as 0
                // A null description is sent as an empty string, so decoded entries never hold a
                // null desc.
                b.m_130072_(e.desc() == null ? "" : e.desc(), 128);
            }
            b.m_130130_(amethyst);
        }

        public static Open decode(FriendlyByteBuf b) {
            // At most 64 entries are read, whatever count was written.
            int n = Math.min(64, b.m_130242_());
            List<Entry> l = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int idx = b.m_130242_();
                ItemStack st = b.m_130267_();
                int price = b.m_130242_();
                // This undoes the write-side shift: left 5 goes out as 6 and comes back as 5, and
                // −1 goes out as 0 and comes back as −1.
                int left = b.m_130242_() - 1;
                l.add(new Entry(idx, st, price, left, b.m_130136_(128)));
            }
            int am = b.m_130242_();
            return new Open(l, am);
        }

        public static void handle(Open pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> VoidMerchantScreen.receive(pkt.entries, pkt.amethyst)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: buy the entry with this index. */
    public static class Buy {
        public final int index;
        public Buy(int index) { this.index = index; }
        public void encode(FriendlyByteBuf b) { b.m_130130_(index); }
        public static Buy decode(FriendlyByteBuf b) { return new Buy(b.m_130242_()); }
        public static void handle(Buy pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // The index is passed on as the client chose it; with no sender, nothing is
                // bought.
                if (p != null) VoidMerchant.buy(p, pkt.index);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
