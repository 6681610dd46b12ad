package com.torlavel.network;

import com.torlavel.altar.AltarManager;
import com.torlavel.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur → client : ouvre l'écran de l'autel en {@code pos}. Avec {@code horde} vide, c'est
 * l'étape de liaison (choisir la horde de l'autel parmi les variantes) ; sinon la confirmation
 * du lancement de cette horde (variante de la famille, difficulté, mutateurs, Endless).
 * Le choix revient par {@link Choice}.
 */
public class OpenAltarConfirmScreenPacket {

    /**
     * Une horde proposée : nom, libellé, genre ("horde", "rift", "conquest", "kingdom"), nombre de
     * vagues, ids des difficultés permises et celle par défaut, info Endless
     * ({@code vies;bossEvery;raison;baseTotal}, "" = non proposé), verrou de progression et mods
     * requis manquants ("" = aucun).
     */
    public record Variant(String horde, String label, String kind, int waves, List<String> difficulties,
                          String difficulty, String endless, boolean locked, String missingMods) {

        void write(FriendlyByteBuf b) {
            b.m_130070_(horde);
            b.m_130070_(label);
            b.m_130070_(kind);
            b.m_130130_(waves);
            b.m_130130_(difficulties.size());
            for (String d : difficulties) b.m_130070_(d);
            b.m_130070_(difficulty);
            b.m_130070_(endless);
            b.writeBoolean(locked);
            b.m_130070_(missingMods);
        }

        static Variant read(FriendlyByteBuf b) {
            String horde = b.m_130277_();
            String label = b.m_130277_();
            String kind = b.m_130277_();
            int waves = b.m_130242_();
            int n = b.m_130242_();
            List<String> diffs = new ArrayList<>(n);
            for (int i = 0; i < n; i++) diffs.add(b.m_130277_());
            return new Variant(horde, label, kind, waves, diffs, b.m_130277_(), b.m_130277_(),
                    b.readBoolean(), b.m_130277_());
        }
    }

    public final BlockPos pos;
    /** Horde de l'autel ("" = étape de liaison). */
    public final String horde;
    public final List<Variant> variants;

    public OpenAltarConfirmScreenPacket(BlockPos pos, String horde, List<Variant> variants) {
        this.pos = pos;
        this.horde = horde == null ? "" : horde;
        this.variants = variants;
    }

    public boolean bind() { return horde.isEmpty(); }

    public void encode(FriendlyByteBuf b) {
        b.m_130064_(pos);
        b.m_130070_(horde);
        b.m_130130_(variants.size());
        for (Variant v : variants) v.write(b);
    }

    public static OpenAltarConfirmScreenPacket decode(FriendlyByteBuf b) {
        BlockPos pos = b.m_130135_();
        String horde = b.m_130277_();
        int n = b.m_130242_();
        List<Variant> vs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) vs.add(Variant.read(b));
        return new OpenAltarConfirmScreenPacket(pos, horde, vs);
    }

    public static void handle(OpenAltarConfirmScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openAltarConfirm(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client → serveur : le choix fait sur l'écran de l'autel en {@code pos}. {@code bind} = étape
     * de liaison (lier l'autel à {@code horde}) ; sinon lancer {@code horde} avec la difficulté,
     * les mutateurs (noms séparés par des virgules) et le mode Endless choisis.
     */
    public static class Choice {
        public final BlockPos pos;
        public final boolean bind;
        public final String horde;
        public final String difficulty;
        public final String mutators;
        public final boolean endless;

        public Choice(BlockPos pos, boolean bind, String horde, String difficulty, String mutators, boolean endless) {
            this.pos = pos;
            this.bind = bind;
            this.horde = horde == null ? "" : horde;
            this.difficulty = difficulty == null ? "" : difficulty;
            this.mutators = mutators == null ? "" : mutators;
            this.endless = endless;
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130064_(pos);
            b.writeBoolean(bind);
            b.m_130070_(horde);
            b.m_130070_(difficulty);
            b.m_130070_(mutators);
            b.writeBoolean(endless);
        }

        public static Choice decode(FriendlyByteBuf b) {
            return new Choice(b.m_130135_(), b.readBoolean(), b.m_130277_(), b.m_130277_(), b.m_130277_(),
                    b.readBoolean());
        }

        public static void handle(Choice pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p != null) AltarManager.choose(p, pkt);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
