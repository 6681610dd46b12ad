/*
 * Server-to-client notice of a banner level change. The packet carries the banner number, the from
 * and to levels and a BannerDesign. On receipt, the client's main thread passes all four to
 * BannerXpOverlay.show, and nothing runs on the server side.
 */
package com.torlavel.network;

import com.torlavel.client.BannerXpOverlay;
import com.torlavel.horde.conquest.BannerDesign;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client banner progression toast: the banner, the two levels (before/after)
 *  and the banner design to display. */
public class BannerXpPacket {
    public final int banner, from, to;
    public final BannerDesign design;

    public BannerXpPacket(int banner, int from, int to, BannerDesign design) {
        this.banner = banner;
        this.from = from;
        this.to = to;
        this.design = design;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(banner);
        buf.m_130130_(from);
        buf.m_130130_(to);
        // The design is written last, after the three numbers, to match where decode calls
        // BannerDesign.read. Because write is called on design, it must be non-null when the
        // packet is encoded.
        design.write(buf);
    }

    public static BannerXpPacket decode(FriendlyByteBuf buf) {
        return new BannerXpPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), BannerDesign.read(buf));
    }

    public static void handle(BannerXpPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BannerXpOverlay.show(pkt.banner, pkt.from, pkt.to, pkt.design)));
        ctx.get().setPacketHandled(true);
    }
}
