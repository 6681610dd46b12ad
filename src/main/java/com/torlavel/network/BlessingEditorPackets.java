package com.torlavel.network;

import com.google.gson.JsonObject;
import com.torlavel.client.BlessingEditorScreen;
import com.torlavel.horde.editor.BlessingEditorManager;
import com.torlavel.horde.editor.HordeJson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Réseau de l'éditeur de bénédictions : {@link Data} (serveur → client : instantané du catalogue,
 * ouvre ou rafraîchit l'éditeur) ; {@link Save}, {@link Delete}, {@link Revert},
 * {@link SaveSettings}, {@link PackAction} (client → serveur, traités par
 * {@link BlessingEditorManager}, qui vérifie le niveau 2).
 */
public final class BlessingEditorPackets {

    /** Taille maximale d'un JSON envoyé par le serveur. */
    private static final int BIG = 1_048_576;
    /** Taille maximale d'un JSON envoyé par le client. */
    private static final int SMALL = 32_767;

    private BlessingEditorPackets() {}

    /** Exécute {@code work} pour le joueur émetteur (ignoré sans joueur). */
    private static void server(Supplier<NetworkEvent.Context> ctx, java.util.function.Consumer<ServerPlayer> work) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p != null) work.accept(p);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Serveur → client : instantané complet (catégories, sources, réglages, packs). */
    public static class Data {
        public final String json;
        public Data(String json) { this.json = json != null ? json : "{}"; }
        public void encode(FriendlyByteBuf buf) { buf.m_130072_(json, BIG); }
        public static Data decode(FriendlyByteBuf buf) { return new Data(buf.m_130136_(BIG)); }
        public static void handle(Data pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> show(pkt.json)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Rafraîchit l'éditeur ouvert, sinon l'ouvre par-dessus l'écran courant. */
    @OnlyIn(Dist.CLIENT)
    private static void show(String json) {
        JsonObject data = HordeJson.parseObject(json);
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BlessingEditorScreen s) s.refresh(data);
        else mc.m_91152_(new BlessingEditorScreen(mc.f_91080_, data));
    }

    /** Client → serveur : enregistrer une catégorie ({@code oldId} vide = nouvelle). */
    public static class Save {
        public final String oldId;
        public final String json;
        public Save(String oldId, String json) {
            this.oldId = oldId != null ? oldId : "";
            this.json = json != null ? json : "";
        }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(oldId); buf.m_130072_(json, SMALL); }
        public static Save decode(FriendlyByteBuf buf) { return new Save(buf.m_130277_(), buf.m_130136_(SMALL)); }
        public static void handle(Save pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> BlessingEditorManager.save(p, pkt.oldId, pkt.json));
        }
    }

    /** Client → serveur : supprimer une catégorie. */
    public static class Delete {
        public final String id;
        public Delete(String id) { this.id = id != null ? id : ""; }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(id); }
        public static Delete decode(FriendlyByteBuf buf) { return new Delete(buf.m_130277_()); }
        public static void handle(Delete pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> BlessingEditorManager.delete(p, pkt.id));
        }
    }

    /** Client → serveur : annuler les modifications d'une catégorie ({@code ""} = rétablir les bases supprimées). */
    public static class Revert {
        public final String id;
        public Revert(String id) { this.id = id != null ? id : ""; }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(id); }
        public static Revert decode(FriendlyByteBuf buf) { return new Revert(buf.m_130277_()); }
        public static void handle(Revert pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> BlessingEditorManager.revert(p, pkt.id));
        }
    }

    /** Client → serveur : réglages globaux ({@code ""} = tout remettre par défaut). */
    public static class SaveSettings {
        public final String json;
        public SaveSettings(String json) { this.json = json != null ? json : ""; }
        public void encode(FriendlyByteBuf buf) { buf.m_130072_(json, SMALL); }
        public static SaveSettings decode(FriendlyByteBuf buf) { return new SaveSettings(buf.m_130136_(SMALL)); }
        public static void handle(SaveSettings pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> BlessingEditorManager.saveSettings(p, pkt.json));
        }
    }

    /** Client → serveur : pack de bénédictions (0 = exporter, 1 = importer, 2 = importer en remplaçant). */
    public static class PackAction {
        public final byte action;
        public final String name;
        public final List<String> ids;
        public PackAction(byte action, String name, List<String> ids) {
            this.action = action;
            this.name = name != null ? name : "";
            this.ids = ids != null ? ids : List.of();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(action);
            buf.m_130070_(name);
            buf.m_130130_(ids.size());
            for (String id : ids) buf.m_130072_(id, 256);
        }
        public static PackAction decode(FriendlyByteBuf buf) {
            byte action = buf.readByte();
            String name = buf.m_130277_();
            // Au plus 1024 identifiants.
            int n = Math.min(buf.m_130242_(), 1024);
            List<String> ids = new ArrayList<>(n);
            for (int i = 0; i < n; i++) ids.add(buf.m_130136_(256));
            return new PackAction(action, name, ids);
        }
        public static void handle(PackAction pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> BlessingEditorManager.pack(p, pkt.action, pkt.name, pkt.ids));
        }
    }
}
