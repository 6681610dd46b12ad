package com.torlavel.network;

import com.torlavel.client.KingdomTutoClient;
import com.torlavel.horde.kingdom.KingdomTuto;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Réseau du tutoriel Kingdom : le serveur pousse l'état du HUD au client et
 * reçoit les actions opt-out. Cf. {@link KingdomTutoClient} pour le rendu.
 */
public final class KingdomTutoPackets {
    private KingdomTutoPackets() {}

    /**
     * Une ligne du panneau : texte, état fait, et cible optionnelle (x, z) ;
     * si {@code hasTarget} est false, la ligne n'a pas de lieu.
     */
    public record Line(String text, boolean done, boolean hasTarget, double x, double z) {}

    /**
     * Le HUD côté client, piloté par le serveur. 4 modes :
     * <ul>
     * <li>{@code OFF} : rien ;</li>
     * <li>{@code BANNER} : bandeau — préavis « royaume dans X » ({@code assault=false})
     *  ou « assaut en cours » ({@code assault=true}) ;</li>
     * <li>{@code TODO} : panneau avec titre, lignes et phrase du bas ;</li>
     * <li>{@code CYCLE} : écran de cycle.</li>
     * </ul>
     */
    public static final class Hud {
        /**
         * Kind is written as one byte and read back signed, so kinds must stay within 0 to 127.
         * The four here are 0 to 3.
         */
        public static final int OFF = 0, BANNER = 1, TODO = 2, CYCLE = 3;
        public final int kind;
        /** BANNER : true = « assaut en cours », false = « royaume dans X ». */
        public final boolean assault;
        /** BANNER : secondes jusqu'au royaume (si assault = false). */
        public final int seconds;
        /** TODO : titre du panneau. */
        public final String header;
        /** TODO : phrase du bas. */
        public final String footer;
        /** TODO : lignes du panneau (jusqu'à 16 à la réception). */
        public final List<Line> lines;

        /**
         * Nulls become empty values so that encode can write every field without checks.
         */
        private Hud(int kind, boolean assault, int seconds, String header, List<Line> lines, String footer) {
            this.kind = kind;
            this.assault = assault;
            this.seconds = seconds;
            this.header = header == null ? "" : header;
            this.lines = lines == null ? List.of() : lines;
            this.footer = footer == null ? "" : footer;
        }

        public static Hud off() {
            return new Hud(OFF, false, 0, null, null, null);
        }

        public static Hud cycleScreen() {
            return new Hud(CYCLE, false, 0, null, null, null);
        }

        public static Hud banner(boolean assault, int seconds) {
            return new Hud(BANNER, assault, seconds, null, null, null);
        }

        public static Hud todo(String header, List<Line> lines, String footer) {
            return new Hud(TODO, false, 0, header, lines, footer);
        }

        /**
         * Every field is written for every kind, with the factory defaults for unused ones, so the
         * layout never depends on kind.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeByte(kind);
            b.writeBoolean(assault);
            b.writeInt(seconds);
            // Header, footer and line text are each capped at 512 characters, the same limit
            // decode uses.
            b.m_130072_(header, 512);
            b.m_130072_(footer, 512);
            b.m_130130_(lines.size());
            for (Line l : lines) {
                b.m_130072_(l.text(), 512);
                b.writeBoolean(l.done());
                b.writeBoolean(l.hasTarget());
                b.writeDouble(l.x());
                b.writeDouble(l.z());
            }
        }

        public static Hud decode(FriendlyByteBuf b) {
            int kind = b.readByte();
            boolean assault = b.readBoolean();
            int seconds = b.readInt();
            String header = b.m_130136_(512);
            String footer = b.m_130136_(512);
            // At most 16 lines are read.
            int n = Math.min(16, b.m_130242_());
            List<Line> lines = new ArrayList<>();
            // Arguments are evaluated left to right, matching the write order text, done,
            // hasTarget, x, z.
            for (int i = 0; i < n; i++)
                lines.add(new Line(b.m_130136_(512), b.readBoolean(), b.readBoolean(), b.readDouble(), b.readDouble()));
            return new Hud(kind, assault, seconds, header, lines, footer);
        }

        public static void handle(Hud pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> KingdomTutoClient.receive(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → serveur : action opt-out (optout / optin / reset). */
    public static final class Action {
        public final String action;

        public Action(String action) {
            // A null action becomes empty, which handle ignores as unknown.
            this.action = action == null ? "" : action;
        }

        public void encode(FriendlyByteBuf b) {
            // Action strings must fit in 32 characters on both sides. The three known ones do.
            b.m_130072_(action, 32);
        }

        public static Action decode(FriendlyByteBuf b) {
            return new Action(b.m_130136_(32));
        }

        public static void handle(Action pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // Packets with no player sender are ignored.
                if (p == null) return;
                switch (pkt.action) {
                    case "optout" -> KingdomTuto.setOptOut(p, true);
                    case "optin" -> KingdomTuto.setOptOut(p, false);
                    // Only reset also sends the player a confirmation message; the other two
                    // actions act silently.
                    case "reset" -> { KingdomTuto.reset(p, ""); p.m_5661_(WSLang.c("kingdom.tuto.reset_self"), true); }
                    // Unknown action strings are ignored.
                    default -> {}
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
