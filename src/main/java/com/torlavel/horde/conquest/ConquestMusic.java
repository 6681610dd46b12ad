package com.torlavel.horde.conquest;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.network.ConquestMusicPacket;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Temas da Conquista: a cada segundo escolhe o contexto de música de quem está
 * na dimensão e envia ao cliente só quando muda.
 *
 * <p>Contextos, do mais fraco ao mais forte: {@code camp} → os demais →
 * {@code garden}/{@code trap}/{@code altar} → {@code boss}/{@code warlord_boss}.
 * A leitura é por jogador ({@link ConquestRun#musicContext}) e, por padrão, todos
 * ouvem o contexto MAIS FORTE entre os que não são espectadores. Com
 * {@code musicMode == "player"} cada um ouve o próprio contexto.</p>
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestMusic {
    private ConquestMusic() {}

    /** Último contexto enviado a cada jogador. */
    private static final Map<UUID, String> SENT = new HashMap<>();

    /**
     * Unknown contexts rank 1. Examples: camp 0, trap 2, boss 3.
     */
    private static int rank(String ctx) {
        if (ctx.equals("camp")) return 0;
        if (ctx.equals("boss") || ctx.equals("warlord_boss")) return 3;
        if (ctx.equals("garden") || ctx.equals("trap") || ctx.equals("altar")) return 2;
        return 1;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // At 20 ticks per second, this runs once a second.
        if (server == null || server.m_129921_() % 20 != 0) return;
        // If the dimension is missing, nobody is listed and every entry in SENT is told to stop.
        ServerLevel l = server.m_129880_(ConquestManager.DIM);
        HordeConfigMultiData.ConquestSettings cfg = ConquestRules.cfg();
        boolean on = cfg.musicEnabled;
        // quem ouve: todos na dimensão, menos espectadores de fora da Conquista
        List<ServerPlayer> here = new ArrayList<>();
        if (l != null) {
            for (ServerPlayer p : l.m_6907_()) {
                // Member spectators, down or reviving, still get music. Non-member spectators do
                // not.
                if (p.m_5833_() && !ConquestManager.member(p.m_20148_())) continue;
                here.add(p);
            }
        }
        Map<UUID, String> want = new HashMap<>();
        if (on && !here.isEmpty()) {
            // Replaced only by a strictly higher rank, so ties keep the first one seen. If
            // everyone is a spectator the shared theme stays camp.
            String leader = "camp";
            Map<UUID, String> own = new HashMap<>();
            for (ServerPlayer p : here) {
                String c = ConquestRun.musicContext(p);
                if (c == null) c = "camp";
                own.put(p.m_20148_(), c);
                // só quem não é espectador define o tema comum
                if (!p.m_5833_() && rank(c) > rank(leader)) leader = c;
            }
            // The check is case-insensitive. Any other value uses the shared theme.
            boolean perPlayer = "player".equalsIgnoreCase(cfg.musicMode);
            for (ServerPlayer p : here) {
                want.put(p.m_20148_(), perPlayer ? own.get(p.m_20148_()) : leader);
            }
        }
        // quem saiu (ou música desligada) recebe contexto vazio para parar
        for (Map.Entry<UUID, String> en : new HashMap<>(SENT).entrySet()) {
            if (want.containsKey(en.getKey())) continue;
            SENT.remove(en.getKey());
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ConquestMusicPacket(""));
            }
        }
        for (Map.Entry<UUID, String> en : want.entrySet()) {
            // A packet is sent only when the context changed. The new value is stored even if the
            // player is offline.
            if (en.getValue().equals(SENT.get(en.getKey()))) continue;
            SENT.put(en.getKey(), en.getValue());
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new ConquestMusicPacket(en.getValue()));
            }
        }
    }

}
