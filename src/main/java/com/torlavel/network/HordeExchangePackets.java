/*
 * Carries the horde exchange between client and server: the client asks for an export or for the
 * import of a named file, and the server answers with the list of importable entries or with the
 * export folder. The client then shows an import screen or a chat link. Server-bound handlers
 * check the sender with allowed before calling HordeExchange. Client-bound handlers go through
 * DistExecutor, so client-only classes are touched only on the client. Every decode must read its
 * fields in the same order, and with the same limits, as the matching encode.
 */
package com.torlavel.network;

import com.torlavel.client.HordeImportScreen;
import com.torlavel.config.HordeArchive;
import com.torlavel.config.HordeExchange;
import com.torlavel.i18n.WSLang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Réseau de l'échange de hordes : {@link Export} (client→serveur),
 * {@link OpenImport} / {@link Exported} (serveur→client),
 * {@link DoImport} (client→serveur, depuis l'écran d'import). Les ops
 * sont réservées aux opérateurs (niveau 2).
 */
public final class HordeExchangePackets {
    /**
     * Private constructor, because the class only groups packet types and static helpers.
     */
    private HordeExchangePackets() {}

    /**
     * Rejects a missing (null) sender outright; otherwise it passes level 2 to the player's check,
     * which is the operator level named in the class comment.
     */
    private static boolean allowed(ServerPlayer p) { return p != null && p.m_20310_(2); }

    /** Client → serveur : exporter la horde (niveau 2). */
    public static class Export {
        public final String name;
        /**
         * A null name becomes an empty string, so encode always has a value to write.
         */
        public Export(String name) { this.name = name != null ? name : ""; }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(name); }
        public static Export decode(FriendlyByteBuf buf) { return new Export(buf.m_130277_()); }
        public static void handle(Export pkt, Supplier<NetworkEvent.Context> ctx) {
            // The work is queued rather than run inline, so HordeExchange.export runs on the
            // server's main thread; the packet is marked handled right away, even when the sender
            // is refused.
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (!allowed(p)) return;
                HordeExchange.export(p, pkt.name);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Serveur → client : ouvrir l'écran d'import avec ces fichiers. */
    public static class OpenImport {
        /**
         * The list reference is kept as given and is read again when encode runs and when the
         * client handler opens the screen.
         */
        public final List<HordeExchange.Entry> entries;
        public OpenImport(List<HordeExchange.Entry> entries) { this.entries = entries; }
        public void encode(FriendlyByteBuf buf) {
            // Each entry is laid out as file, name, type, description, five counts, the
            // missing-mod count and names, the conflict flag, author, the warning count and
            // warnings, then a flag and an optional reject message; decode mirrors this order.
            buf.m_130130_(entries.size());
            for (HordeExchange.Entry e : entries) {
                buf.m_130070_(e.file()); buf.m_130070_(e.name()); buf.m_130070_(e.type());
                // A null description or author is sent as an empty string, so the client never
                // gets null for them; the 4096 limit here matches the one decode passes.
                buf.m_130072_(e.description() == null ? "" : e.description(), 4096);
                buf.m_130130_(e.waves()); buf.m_130130_(e.bosses()); buf.m_130130_(e.entities());
                buf.m_130130_(e.skills()); buf.m_130130_(e.chests());
                buf.m_130130_(e.missingMods().size());
                for (String m : e.missingMods()) buf.m_130070_(m);
                buf.writeBoolean(e.conflict());
                buf.m_130070_(e.author() == null ? "" : e.author());
                buf.m_130130_(e.warnings().size());
                for (HordeArchive.Msg w : e.warnings()) writeMsg(buf, w);
                // This boolean tells decode whether a reject message follows; without it, decode
                // could not tell an absent reject from the start of the next entry.
                buf.writeBoolean(e.reject() != null);
                if (e.reject() != null) writeMsg(buf, e.reject());
            }
        }
        public static OpenImport decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            List<HordeExchange.Entry> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String file = buf.m_130277_(), name = buf.m_130277_(), type = buf.m_130277_(),
                        desc = buf.m_130136_(4096);
                int waves = buf.m_130242_(), bosses = buf.m_130242_(), ent = buf.m_130242_(),
                        sk = buf.m_130242_(), ch = buf.m_130242_();
                int m = buf.m_130242_();
                List<String> mods = new ArrayList<>(m);
                for (int j = 0; j < m; j++) mods.add(buf.m_130277_());
                boolean conflict = buf.readBoolean();
                String author = buf.m_130277_();
                // At most 32 warnings are kept per entry; any others are read and skipped.
                int nw = buf.m_130242_();
                List<HordeArchive.Msg> warns = new ArrayList<>(Math.min(nw, 32));
                for (int j = 0; j < nw; j++) {
                    // Each message is still read when j is 32 or more, so the buffer stays lined
                    // up with the reject flag that follows.
                    HordeArchive.Msg w = readMsg(buf);
                    if (j < 32) warns.add(w);
                }
                HordeArchive.Msg reject = buf.readBoolean() ? readMsg(buf) : null;
                l.add(new HordeExchange.Entry(file, name, type, desc, waves, bosses, ent, sk, ch, mods, conflict, author, warns, reject));
            }
            return new OpenImport(l);
        }
        /**
         * Writes the key, then the argument count, then each argument with a 256 limit; readMsg
         * expects exactly this order.
         */
        private static void writeMsg(FriendlyByteBuf buf, HordeArchive.Msg m) {
            buf.m_130070_(m.key());
            buf.m_130130_(m.args().size());
            for (String a : m.args()) buf.m_130072_(a, 256);
        }
        private static HordeArchive.Msg readMsg(FriendlyByteBuf buf) {
            String key = buf.m_130277_();
            // At most 8 arguments are kept per message, each up to 256 characters, the same limit
            // as on write; any others are read and skipped.
            int n = buf.m_130242_();
            List<String> args = new ArrayList<>(Math.min(n, 8));
            for (int i = 0; i < n; i++) {
                String a = buf.m_130136_(256);
                if (i < 8) args.add(a);
            }
            return new HordeArchive.Msg(key, args);
        }
        public static void handle(OpenImport pkt, Supplier<NetworkEvent.Context> ctx) {
            // HordeImportScreen.open runs only on a client dist; on a dedicated server the inner
            // lambda never runs.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HordeImportScreen.open(pkt.entries)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Serveur → client : export fait → afficher le lien du dossier d'échanges. */
    public static class Exported {
        public final String folder;
        /**
         * A null folder is sent as an empty string, which showFolderLink then ignores because it
         * is blank.
         */
        public Exported(String folder) { this.folder = folder != null ? folder : ""; }
        public void encode(FriendlyByteBuf buf) { buf.m_130072_(folder, 1024); }
        public static Exported decode(FriendlyByteBuf buf) { return new Exported(buf.m_130136_(1024)); }
        public static void handle(Exported pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> showFolderLink(pkt.folder)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Lien cliquable (ouvre le dossier) dans le chat. */
    @OnlyIn(Dist.CLIENT)
    private static void showFolderLink(String folder) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is shown when there is no local player, when the m_91091_ check fails, or when
        // the path is blank.
        if (mc.f_91074_ == null || !mc.m_91091_() || folder.isBlank()) return;
        // The path comes from the server, so the link is added only when it names a directory on
        // this machine; a server folder that does not exist locally shows nothing.
        if (!new File(folder).isDirectory()) return;
        // The clickable text is the translated label; clicking it opens the folder, and hovering
        // shows the full path.
        MutableComponent link = Component.m_237113_("§e§n" + WSLang.t("exchange.export.open_folder"))
                .m_130938_(st -> st
                        .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_FILE, folder))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§7" + folder))));
        // The link is appended to a short prefix and shown as a chat message to the local player
        // only.
        mc.f_91074_.m_213846_(Component.m_237113_("§a📂 ").m_7220_(link));
    }

    /** Envoie la liste des fichiers au joueur (ouvre l'écran d'import). */
    public static void openFor(ServerPlayer p) {
        // Builds the entry list on the server at call time and sends it to this one player only.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenImport(HordeExchange.list()));
    }

    /** Écran d'import → appliquer le fichier choisi (niveau 2). */
    public static class DoImport {
        public final String file;
        public final int mode;
        public DoImport(String file, int mode) { this.file = file; this.mode = mode; }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(file); buf.m_130130_(mode); }
        public static DoImport decode(FriendlyByteBuf buf) {
            return new DoImport(buf.m_130277_(), buf.m_130242_());
        }
        public static void handle(DoImport pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // A refused sender gets neither the import nor the refreshed list sent by openFor.
                if (!allowed(p)) return;
                HordeExchange.doImport(p, pkt.file, pkt.mode);
                // Rafraîchir la liste.
                openFor(p);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
