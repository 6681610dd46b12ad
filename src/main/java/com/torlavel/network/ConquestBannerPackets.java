/*
 * Carries the Conquest Standards screen traffic between client and server. Open goes to the client
 * and hands its decoded banner views to ConquestBannerScreen. Choose, SaveDesign, Doctrine and Key
 * come from the client and are applied to the sending player through ConquestStandards,
 * ConquestDoctrine and PlayerTitles. Each packet pairs an encode with a static decode that must
 * read fields in exactly the order they were written. Each handle queues its work and marks the
 * packet handled at once, and the server-side handlers drop the packet when there is no sender.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestBannerScreen;
import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.ConquestDoctrine;
import com.torlavel.horde.conquest.ConquestStandards;
import com.torlavel.horde.renaissance.PlayerTitles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The five packets behind the Conquest Standards screen: open/sync,
 * choose, banner-design save, doctrine, and the key press.
 */
public final class ConquestBannerPackets {

    private ConquestBannerPackets() {}

    /** One banner's full screen view: progress, kit, passive, design. */
    public record BannerView(int id, boolean unlocked, String unlock,
                             int level, int xp, int xpCur, int xpNext,
                             int[] traits, List<ItemStack> kit, double[] passive,
                             List<String> bonuses, java.util.List<Knowledge> knowledge,
                             BannerDesign design, int[] challenges,
                             int[] doctrine) {
        /**
         * These accessors read fixed slots 0 to 6 of doctrine, so the array must hold at least
         * seven entries or they throw ArrayIndexOutOfBoundsException; decode fills the array from
         * the buffer right after challenges.
         */
        public int rank() { return doctrine[0]; }
        public int points() { return doctrine[1]; }
        public int path() { return doctrine[2]; }
        public int pathRank() { return doctrine[3]; }
        public int boost() { return doctrine[4]; }
        /**
         * Only a stored value of exactly 1 counts as having a doctrine; 0, 2 or any other value
         * reads as false.
         */
        public boolean hasDoctrine() { return doctrine[5] == 1; }
        public int challengeMask() { return doctrine[6]; }
    }

    /** One knowledge entry: its result, level and ingredients. */
    public record Knowledge(net.minecraft.world.item.ItemStack result, int level,
                            List<ItemStack> ingredients) {}

    /** Open or sync the Standards — all banner views + the focused one. */
    public static class Open {
        /**
         * decode reads at most 16 views, so a received Open never holds more than 16 entries here.
         */
        public final List<BannerView> banners;
        public final int chosen;
        public final List<String> schools;
        public final String school1;
        public final String school2;
        public final boolean locked;
        /** Available titles and the current choice. */
        public final List<String> titles;
        public final String title;

        public Open(final List<BannerView> banners, final int chosen,
                    final List<String> schools, final String school1,
                    final String school2, final boolean locked,
                    final List<String> titles, final String title) {
            this.titles = titles; this.title = title;
            this.banners = banners; this.chosen = chosen;
            this.schools = schools; this.school1 = school1;
            this.school2 = school2; this.locked = locked;
        }

        public void encode(final FriendlyByteBuf b) {
            // Per banner the layout is: id, unlock flag and text, level, the three xp numbers,
            // traits, kit, two passive doubles, bonuses, knowledge, design, challenges, doctrine;
            // the top-level fields follow all views. Nothing in the stream marks where a field
            // ends, so decode must mirror this order exactly.
            b.m_130130_(banners.size());
            for (final BannerView v : banners) {
                b.m_130130_(v.id());
                b.writeBoolean(v.unlocked());
                b.m_130072_(v.unlock(), 64);
                b.m_130130_(v.level());
                b.m_130130_(v.xp());
                b.m_130130_(v.xpCur());
                b.m_130130_(v.xpNext());
                b.m_130089_(v.traits());
                b.m_130130_(v.kit().size());
                for (final ItemStack st : v.kit()) b.m_130055_(st);
                // Only the first two passive values are sent, so passive needs at least two
                // entries; any extra are dropped, and decode rebuilds a two-element array.
                b.writeDouble(v.passive()[0]);
                b.writeDouble(v.passive()[1]);
                b.m_130130_(v.bonuses().size());
                for (final String s : v.bonuses()) b.m_130072_(s, 256);
                // Knowledge entries: result, level and ingredients.
                b.m_130130_(v.knowledge().size());
                for (final Knowledge k : v.knowledge()) {
                    b.m_130055_(k.result());
                    b.m_130130_(k.level());
                    b.m_130130_(k.ingredients().size());
                    for (final ItemStack s : k.ingredients()) b.m_130055_(s);
                }
                // The design serializes itself; BannerDesign.read in decode must consume exactly
                // what write produced, or challenges, doctrine and every later banner are misread.
                v.design().write(b);
                b.m_130089_(v.challenges());
                b.m_130089_(v.doctrine());
            }
            // chosen is written after all banner views, so a reader reaches it only after
            // consuming every view.
            b.m_130130_(chosen);
            b.m_130130_(schools.size());
            // Each string is written with a number that decode passes back when reading it (64
            // here, 256 for bonuses), so a change on one side has to be matched on the other.
            for (final String s : schools) b.m_130072_(s, 64);
            b.m_130072_(school1, 64);
            b.m_130072_(school2, 64);
            b.writeBoolean(locked);
            b.m_130130_(titles.size());
            for (final String t : titles) b.m_130072_(t, 64);
            b.m_130072_(title, 64);
        }

        public static Open decode(final FriendlyByteBuf b) {
            // Every count read here is clamped before its loop: at most 16 banners; 32 kit stacks,
            // bonuses, knowledge entries, schools and titles; and 9 ingredients per knowledge
            // entry. This bounds the lists built regardless of the number received.
            final int n = Math.min(16, b.m_130242_());
            final List<BannerView> l = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                final int id = b.m_130242_();
                final boolean un = b.readBoolean();
                final String unlock = b.m_130136_(64);
                final int lv = b.m_130242_();
                final int xp = b.m_130242_();
                final int cur = b.m_130242_();
                final int next = b.m_130242_();
                final int[] tr = b.m_130116_(4);
                final int k = Math.min(32, b.m_130242_());
                final List<ItemStack> kit = new ArrayList<>();
                for (int j = 0; j < k; j++) kit.add(b.m_130267_());
                // Array initializer elements are evaluated left to right, so pv[0] and pv[1] come
                // back in the order encode wrote them.
                final double[] pv = {b.readDouble(), b.readDouble()};
                final int nb = Math.min(32, b.m_130242_());
                final List<String> bonus = new ArrayList<>();
                for (int j = 0; j < nb; j++) bonus.add(b.m_130136_(256));
                final int nk = Math.min(32, b.m_130242_());
                final java.util.List<Knowledge> know = new ArrayList<>();
                for (int j = 0; j < nk; j++) {
                    final net.minecraft.world.item.ItemStack res = b.m_130267_();
                    final int klv = b.m_130242_();
                    final int ni = Math.min(9, b.m_130242_());
                    final List<ItemStack> ings = new ArrayList<>();
                    for (int q = 0; q < ni; q++) ings.add(b.m_130267_());
                    know.add(new Knowledge(res, klv, ings));
                }
                final BannerDesign design = BannerDesign.read(b);
                // challenges and doctrine are read inside the constructor call; Java evaluates
                // arguments left to right, so challenges is consumed before doctrine, as encode
                // wrote them.
                l.add(new BannerView(id, un, unlock, lv, xp, cur, next, tr, kit,
                        pv, bonus, know, design,
                        b.m_130116_(8), b.m_130116_(8)));
            }
            final int chosen = b.m_130242_();
            final int sc = Math.min(32, b.m_130242_());
            final List<String> schools = new ArrayList<>();
            for (int i = 0; i < sc; i++) schools.add(b.m_130136_(64));
            final String sc1 = b.m_130136_(64);
            final String sc2 = b.m_130136_(64);
            final boolean lk = b.readBoolean();
            final int nt = Math.min(32, b.m_130242_());
            final List<String> titles = new ArrayList<>();
            for (int i = 0; i < nt; i++) titles.add(b.m_130136_(64));
            // The last argument reads the current title after the title list, matching encode's
            // final write.
            return new Open(l, chosen, schools, sc1, sc2, lk, titles, b.m_130136_(64));
        }

        public static void handle(final Open pkt,
                                  final Supplier<NetworkEvent.Context> ctx) {
            // The work is queued rather than run inline. DistExecutor runs the nested supplier
            // only on a client distribution, so ConquestBannerScreen is never touched on a
            // dedicated server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ConquestBannerScreen.receive(pkt)));
            // The packet is marked handled immediately, before the queued work has run.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Committing the banner, trait and school choice. */
    public static class Choose {
        public final int banner;
        /**
         * traits is decoded with the same argument 4 that Open uses for a banner's traits.
         */
        public final int[] traits;
        public final String school1;
        public final String school2;

        public Choose(final int banner, final int[] traits,
                      final String school1, final String school2) {
            this.banner = banner; this.traits = traits;
            this.school1 = school1; this.school2 = school2;
        }

        public void encode(final FriendlyByteBuf b) {
            b.m_130130_(banner);
            b.m_130089_(traits);
            b.m_130072_(school1, 64);
            b.m_130072_(school2, 64);
        }

        public static Choose decode(final FriendlyByteBuf b) {
            return new Choose(b.m_130242_(), b.m_130116_(4),
                    b.m_130136_(64), b.m_130136_(64));
        }

        public static void handle(final Choose pkt,
                                  final Supplier<NetworkEvent.Context> ctx) {
            // The sender is looked up inside the queued task; with no sender the packet is dropped
            // without effect.
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p != null) {
                    // Values pass through unchanged; no range check on banner, traits or school
                    // names happens here.
                    ConquestStandards.choose(p, pkt.banner, pkt.traits,
                            pkt.school1, pkt.school2);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Saving the banner's design. */
    public static class SaveDesign {
        public final int banner;
        public final BannerDesign design;

        public SaveDesign(final int banner, final BannerDesign design) {
            this.banner = banner; this.design = design;
        }

        public void encode(final FriendlyByteBuf b) {
            b.m_130130_(banner);
            // This uses the same design serialization as Open, so both packets depend on
            // BannerDesign.read and write agreeing.
            design.write(b);
        }

        public static SaveDesign decode(final FriendlyByteBuf b) {
            return new SaveDesign(b.m_130242_(), BannerDesign.read(b));
        }

        public static void handle(final SaveDesign pkt,
                                  final Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p != null) ConquestStandards.saveDesign(p, pkt.banner, pkt.design);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Setting a banner's doctrine and the chosen title. */
    public static class Doctrine {
        public final int banner;
        public final int path;
        public final int rank;
        public final int boost;
        public final String title;

        public Doctrine(final int banner, final int path, final int rank,
                        final int boost, final String title) {
            this.banner = banner; this.path = path; this.rank = rank;
            this.boost = boost; this.title = title;
        }

        public void encode(final FriendlyByteBuf b) {
            b.m_130130_(banner);
            // path goes out shifted up by one and decode subtracts one again, so the round trip
            // returns the original value; a path of -1 is written as 0 and decoded back to -1.
            b.m_130130_(path + 1);
            b.m_130130_(rank);
            b.m_130130_(boost);
            b.m_130072_(title, 64);
        }

        public static Doctrine decode(final FriendlyByteBuf b) {
            // Arguments are evaluated left to right, so banner, path, rank, boost and title are
            // read in the order encode wrote them.
            return new Doctrine(b.m_130242_(), b.m_130242_() - 1,
                    b.m_130242_(), b.m_130242_(), b.m_130136_(64));
        }

        public static void handle(final Doctrine pkt,
                                  final Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p == null) return;
                // The banner is an ordinal into ConquestBanner.values(). An index such as -1 or
                // values().length skips only the doctrine update; the title check and openScreen
                // below still run.
                final ConquestBanner[] all = ConquestBanner.values();
                if (pkt.banner >= 0 && pkt.banner < all.length) {
                    ConquestDoctrine.set(p, all[pkt.banner], pkt.path,
                            pkt.rank, pkt.boost);
                }
                // The title is changed only when it differs from PlayerTitles.chosen, so resending
                // the current title leaves it alone.
                if (!pkt.title.equals(PlayerTitles.chosen(p))) {
                    PlayerTitles.choose(p, pkt.title);
                }
                // openScreen is called once a sender exists, after both updates, even when the
                // banner index was rejected.
                ConquestStandards.openScreen(p);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** The Standards key press. */
    public static class Key {
        /**
         * There is no payload; the packet's arrival is the whole message, and decode reads
         * nothing.
         */
        public void encode(final FriendlyByteBuf b) {}

        public static Key decode(final FriendlyByteBuf b) {
            return new Key();
        }

        public static void handle(final Key pkt,
                                  final Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p != null) ConquestStandards.key(p);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
