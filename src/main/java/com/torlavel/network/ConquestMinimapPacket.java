/*
 * Sends the Conquest minimap to the client. The wire carries a header of show, floor, floors, w
 * and h, then counted lists of rooms, links and dots in that order. decode mirrors encode field by
 * field and clamps each list count, and handle passes the whole packet to ConquestMinimap.receive
 * on the client only. hide() yields a packet with show false and empty lists.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestMinimap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client minimap state: floors, rooms with their cleared
 *  state, the links between rooms and player dots. */
public class ConquestMinimapPacket {

    /** One room's footprint on the current floor. */
    public record Room(float x, float z, float sx, float sz, int kind, boolean cleared) {}

    /** A link between two rooms, by room index. */
    public record Link(int a, int b, boolean open) {}

    public record Dot(float x, float z, boolean self) {}

    public final boolean show;
    public final int floor;
    public final int floors;
    public final int w;
    public final int h;
    public final List<Room> rooms;
    public final List<Link> links;
    public final List<Dot> dots;

    public ConquestMinimapPacket(final boolean show, final int floor,
                                 final int floors, final int w, final int h,
                                 final List<Room> rooms, final List<Link> links,
                                 final List<Dot> dots) {
        this.show = show;
        this.floor = floor;
        this.floors = floors;
        this.w = w;
        this.h = h;
        this.rooms = rooms;
        this.links = links;
        this.dots = dots;
    }

    public static ConquestMinimapPacket hide() {
        // List.of() gives immutable empty lists, so a receiver of a hidden packet cannot add to
        // them; encode writes three zero counts for it.
        return new ConquestMinimapPacket(false, 0, 0, 0, 0,
                List.of(), List.of(), List.of());
    }

    public void encode(final FriendlyByteBuf b) {
        b.writeBoolean(show);
        b.m_130130_(floor);
        b.m_130130_(floors);
        b.m_130130_(w);
        b.m_130130_(h);
        b.m_130130_(rooms.size());
        for (final Room r : rooms) {
            b.writeFloat(r.x()); b.writeFloat(r.z());
            b.writeFloat(r.sx()); b.writeFloat(r.sz());
            // kind goes out shifted up by one and decode subtracts one, so a kind of -1 travels as
            // 0 and comes back as -1.
            b.m_130130_(r.kind() + 1);
            b.writeBoolean(r.cleared());
        }
        b.m_130130_(links.size());
        for (final Link l : links) {
            b.m_130130_(l.a());
            b.m_130130_(l.b());
            b.writeBoolean(l.open());
        }
        b.m_130130_(dots.size());
        for (final Dot d : dots) {
            b.writeFloat(d.x()); b.writeFloat(d.z());
            b.writeBoolean(d.self());
        }
    }

    public static ConquestMinimapPacket decode(final FriendlyByteBuf b) {
        final boolean show = b.readBoolean();
        final int floor = b.m_130242_();
        final int floors = b.m_130242_();
        final int w = b.m_130242_();
        final int h = b.m_130242_();
        // The room count is clamped to 64, so at most 64 rooms are read.
        int n = Math.min(64, b.m_130242_());
        final List<Room> rooms = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The room fields are read as constructor arguments, left to right, matching encode's
            // order of x, z, sx, sz, kind and cleared.
            rooms.add(new Room(b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.m_130242_() - 1, b.readBoolean()));
        }
        // n is reused for each list count; links are clamped to 128 here and dots to 16 below.
        n = Math.min(128, b.m_130242_());
        final List<Link> links = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Link values are kept as read; nothing here checks them against the size of the rooms
            // list.
            links.add(new Link(b.m_130242_(), b.m_130242_(), b.readBoolean()));
        }
        n = Math.min(16, b.m_130242_());
        final List<Dot> dots = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            dots.add(new Dot(b.readFloat(), b.readFloat(), b.readBoolean()));
        }
        return new ConquestMinimapPacket(show, floor, floors, w, h,
                rooms, links, dots);
    }

    public static void handle(final ConquestMinimapPacket pkt,
                              final Supplier<NetworkEvent.Context> ctx) {
        // ConquestMinimap.receive runs only on a client distribution, inside queued work.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ConquestMinimap.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
