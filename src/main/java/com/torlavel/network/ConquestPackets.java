/*
 * Defines the conquest-map network messages: two server-to-client views (the map with its nodes,
 * and an event vote), the client-to-server vote choice, and a signal to close the screens. Each
 * message class pairs an encode that writes fields in a fixed order with a static decode that
 * reads them back in that same order, so any added field must be placed identically in both. Vote
 * lists share one writer/reader pair used by both MapOpen and EventOpen. Client-bound handlers
 * queue work onto the main thread and route it to the client screens, while the Vote handler
 * passes the choice and its sender to ConquestMap on the server.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestEventScreen;
import com.torlavel.client.ConquestMapScreen;
import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Packets for the conquest map and its votes (server and client sides). */
public final class ConquestPackets {
    private ConquestPackets() {}

    /**
     * One map node as the client receives it; next travels as an int array, and type goes out
     * shifted by one so that a type of -1 is written as 0 and read back as -1.
     */
    public record NodeView(int id, int row, float lane, int type, int n, String theme, int state,
                           int[] next, float threat, int tier, int floors, int flags) {}

    /**
     * One teammate's vote entry; option uses the +10 wire offset, so an option of -1 is written as
     * 9 and decoded back to -1, and values down to -10 round-trip.
     */
    public record VoteView(String name, int color, int option, UUID uuid, int banner,
                           int level, BannerDesign design) {}

    public record OptView(String key, boolean enabled) {}

    // Options are sent offset by 10 so that negative values fit a varint.
    private static void writeVotes(FriendlyByteBuf buf, List<VoteView> votes) {
        // Writes the count first, then each entry's fields in the exact order readVotes consumes
        // them; names are bounded at 64 characters, and the banner design writes its own bytes
        // last.
        buf.m_130130_(votes.size());
        for (VoteView v : votes)
        { buf.m_130072_(v.name(), 64); buf.m_130130_(v.color()); buf.m_130130_(v.option() + 10);
            buf.m_130077_(v.uuid()); buf.m_130130_(v.banner()); buf.m_130130_(v.level()); v.design().write(buf); }
    }

    private static List<VoteView> readVotes(FriendlyByteBuf buf) {
        // The incoming count is clamped to 32, so decode never builds more than 32 vote entries
        // whatever count arrives.
        int n = Math.min(32, buf.m_130242_()); List<VoteView> l = new ArrayList<>();
        for (int i = 0; i < n; i++)
            l.add(new VoteView(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_() - 10, buf.m_130259_(),
                    buf.m_130242_(), buf.m_130242_(), BannerDesign.read(buf)));
        return l;
    }

    /** Server → client: everything needed to draw the map + your team's live vote. */
    public static class MapOpen {
        public final List<NodeView> nodes;
        /**
         * myVote goes out with the same +10 offset as vote options, so -1 can mean a negative
         * choice on the wire.
         */
        public final int curRow, fortressN, conquered, discount, lives, loot, seconds, teamSize, myVote;
        public final int[] trophies;
        public final float prMult;
        public final List<VoteView> votes;
        public final boolean canVote;
        public final int maxLives;
        public final float[] typeBonus;
        public final int[] typeBless;
        public final Map<String, Integer> owned;
        public final String prisoner;
        public final String pact;

        /**
         * Stores lists, arrays and the map as given; a null prisoner or pact becomes an empty
         * string so encode always has text to write.
         */
        public MapOpen(List<NodeView> nodes, int curRow, int fortressN, int conquered, int[] trophies,
                       float prMult, int discount, int lives, int loot, List<VoteView> votes, int seconds,
                       int teamSize, int myVote, boolean canVote, int maxLives, float[] typeBonus,
                       int[] typeBless, Map<String, Integer> owned, String prisoner, String pact)
        { this.nodes = nodes; this.curRow = curRow; this.fortressN = fortressN; this.conquered = conquered;
            this.trophies = trophies; this.prMult = prMult; this.discount = discount; this.lives = lives;
            this.loot = loot; this.votes = votes; this.seconds = seconds; this.teamSize = teamSize;
            this.myVote = myVote; this.canVote = canVote; this.maxLives = maxLives; this.typeBonus = typeBonus;
            this.typeBless = typeBless; this.owned = owned; this.prisoner = prisoner == null ? "" : prisoner;
            this.pact = pact == null ? "" : pact; }

        public void encode(FriendlyByteBuf buf) {
            // Nodes come first: the count, then twelve fields per node in NodeView order, with
            // type written as type + 1.
            buf.m_130130_(nodes.size());
            for (NodeView n : nodes) {
                buf.m_130130_(n.id()); buf.m_130130_(n.row()); buf.writeFloat(n.lane());
                buf.m_130130_(n.type() + 1); buf.m_130130_(n.n()); buf.m_130072_(n.theme(), 64);
                buf.m_130130_(n.state()); buf.m_130089_(n.next()); buf.writeFloat(n.threat());
                buf.m_130130_(n.tier()); buf.m_130130_(n.floors()); buf.m_130130_(n.flags());
            }
            // After the nodes come the scalar state, trophies, votes and bonuses; decode reads
            // them in this same sequence, so moving a write here without mirroring it there shifts
            // every later field.
            buf.m_130130_(curRow); buf.m_130130_(fortressN); buf.m_130130_(conquered);
            buf.m_130089_(trophies); buf.writeFloat(prMult); buf.m_130130_(discount);
            buf.m_130130_(lives); buf.m_130130_(loot); writeVotes(buf, votes);
            buf.m_130130_(seconds); buf.m_130130_(teamSize); buf.m_130130_(myVote + 10);
            // typeBonus holds floats, so its length is written first and then each value, matching
            // the sized loop in decode.
            buf.writeBoolean(canVote); buf.m_130130_(maxLives); buf.m_130130_(typeBonus.length);
            for (float f : typeBonus) buf.writeFloat(f); buf.m_130089_(typeBless);
            // The owned map uses BlessingSummaryPacket's format and must be read back with its
            // readMap.
            BlessingSummaryPacket.writeMap(buf, owned);
            // Prisoner and pact text are each bounded at 96 characters, the same bound decode
            // uses.
            buf.m_130072_(prisoner, 96); buf.m_130072_(pact, 96);
        }

        public static MapOpen decode(FriendlyByteBuf buf) {
            // Node count is clamped to 64; each type is read back minus one, so a wire 0 becomes
            // -1.
            int c = Math.min(64, buf.m_130242_()); List<NodeView> nodes = new ArrayList<>();
            for (int i = 0; i < c; i++)
                nodes.add(new NodeView(buf.m_130242_(), buf.m_130242_(), buf.readFloat(),
                        buf.m_130242_() - 1, buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(),
                        buf.m_130116_(16), buf.readFloat(), buf.m_130242_(), buf.m_130242_(),
                        buf.m_130242_()));
            int curRow = buf.m_130242_(), fn = buf.m_130242_(), cq = buf.m_130242_();
            int[] tr = buf.m_130116_(16); float prMult = buf.readFloat();
            int disc = buf.m_130242_(), lives = buf.m_130242_(), loot = buf.m_130242_();
            List<VoteView> votes = readVotes(buf); int sec = buf.m_130242_(), team = buf.m_130242_();
            // Undo the +10 offset: a wire 10 gives myVote 0 and a wire 9 gives -1.
            int mine = buf.m_130242_() - 10; boolean canVote = buf.readBoolean();
            // The float count is clamped to 16 before the array is allocated.
            int maxLives = buf.m_130242_(); float[] tb = new float[Math.min(16, buf.m_130242_())];
            for (int i = 0; i < tb.length; i++) tb[i] = buf.readFloat(); int[] tlb = buf.m_130116_(16);
            Map<String, Integer> owned = BlessingSummaryPacket.readMap(buf);
            String prisoner = buf.m_130136_(96); String pact = buf.m_130136_(96);
            return new MapOpen(nodes, curRow, fn, cq, tr, prMult, disc, lives, loot, votes, sec, team, mine, canVote, maxLives, tb, tlb, owned, prisoner, pact);
        }

        public static void handle(MapOpen pkt, Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork moves the call onto the main thread; the nested supplier runs only on
            // the client side, so the screen class is reached only there.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ConquestMapScreen.receive(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → client: an event vote with its options and the team's votes. */
    public static class EventOpen {
        public final String id; public final List<OptView> options; public final List<VoteView> votes;
        public final int seconds, teamSize, myVote; public final boolean canVote, force;
        public EventOpen(String id, List<OptView> options, List<VoteView> votes, int seconds, int teamSize,
                         int myVote, boolean canVote, boolean force)
        { this.force = force; this.id = id; this.options = options; this.votes = votes; this.seconds = seconds;
            this.teamSize = teamSize; this.myVote = myVote; this.canVote = canVote; }

        public void encode(FriendlyByteBuf buf) {
            // Event id is bounded at 64 characters and each option key at 128.
            buf.m_130072_(id, 64); buf.m_130130_(options.size());
            for (OptView o : options) { buf.m_130072_(o.key(), 128); buf.writeBoolean(o.enabled()); }
            writeVotes(buf, votes); buf.m_130130_(seconds); buf.m_130130_(teamSize);
            buf.m_130130_(myVote + 10); buf.writeBoolean(canVote); buf.writeBoolean(force);
        }

        public static EventOpen decode(FriendlyByteBuf buf) {
            // At most 8 options are decoded regardless of the count that was sent.
            String id = buf.m_130136_(64); int n = Math.min(8, buf.m_130242_());
            List<OptView> opts = new ArrayList<>();
            for (int i = 0; i < n; i++) opts.add(new OptView(buf.m_130136_(128), buf.readBoolean()));
            List<VoteView> votes = readVotes(buf); int secs = buf.m_130242_(), team = buf.m_130242_();
            int mine = buf.m_130242_() - 10; boolean can = buf.readBoolean();
            // force was the last boolean written by encode, so it is read last, as the final
            // constructor argument.
            return new EventOpen(id, opts, votes, secs, team, mine, can, buf.readBoolean());
        }

        public static void handle(EventOpen pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ConquestEventScreen.receive(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: this player's vote selection. */
    public static class Vote {
        public final int kind, value;
        public Vote(int kind, int value) { this.kind = kind; this.value = value; }
        /**
         * value is shifted by +10 so negative choices fit; decode subtracts the 10 again.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(kind); buf.m_130130_(value + 10); }
        public static Vote decode(FriendlyByteBuf buf) { return new Vote(buf.m_130242_(), buf.m_130242_() - 10); }
        public static void handle(Vote pkt, Supplier<NetworkEvent.Context> ctx) {
            // Runs on the server thread; a message with no sending player is dropped rather than
            // passed to ConquestMap.
            ctx.get().enqueueWork(() -> { ServerPlayer p = ctx.get().getSender();
                if (p != null) ConquestMap.onVote(p, pkt.kind, pkt.value); });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → client: close the conquest screens. */
    public static class Close {
        public Close() {}
        public void encode(FriendlyByteBuf buf) {}
        /**
         * Carries no payload; receiving the message is itself the signal.
         */
        public static Close decode(FriendlyByteBuf buf) { return new Close(); }
        public static void handle(Close pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ConquestMapScreen.closeAll()));
            ctx.get().setPacketHandled(true);
        }
    }
}
