package com.torlavel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.KingdomTutoPackets;
import com.torlavel.network.NetworkHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Côté client du tutoriel royaume : réception du HUD serveur, bannière et
 *  liseré en overlay, bannette TODO, flèches directionnelles, et l'ouverture de
 *  l'écran du cycle. */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KingdomTutoClient {

    private static final long BANNER_MS = 3000L;

    /** Un tutoriel peut être coupé (client_options.json, défaut true). */
    private static Boolean enabled;

    /**
     * The option file is read only once. A missing file, a missing key or any read or parse error
     * leaves the tutorial on.
     */
    public static boolean enabled() {
        if (enabled != null) return enabled;
        boolean e = true;
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("client_options.json");
        try {
            if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.has("kingdomTutorial")) e = o.get("kingdomTutorial").getAsBoolean();
            }
        } catch (Exception ignored) {}
        enabled = e;
        return e;
    }

    // === État HUD ===
    private static boolean bannerOn;
    private static boolean bannerAssault;    // assaut (rouge, pulsé) ou calme
    private static int bannerSecs;
    private static long bannerStart;         // 0 = horloge pas encore démarrée
    private static String header = "";
    private static String footer = "";
    /**
     * Replaced wholesale, never mutated, so renderTodo never sees a half-updated list.
     */
    private static List<KingdomTutoPackets.Line> lines = new ArrayList<>();
    private static long todoAt;              // dernier envoi TODO : la bannette disparaît seule après 6 s
    private static boolean cyclePending;     // cycle différé : ouvert une fois le menu fermé

    private KingdomTutoClient() {}

    public static void receive(KingdomTutoPackets.Hud pkt) {
        // While the tutorial is off, every kind is dropped, including clear.
        if (!enabled()) return;   /* tutoriel coupé : ignore les envois serveur */
        switch (pkt.kind) {
            case 0 -> clear();
            case 1 -> {  /* BANNIÈRE */
                bannerOn = true;
                bannerAssault = pkt.assault;
                bannerSecs = pkt.seconds;
                bannerStart = 0;   /* l'horloge démarre à la première image hors menu */
                // The footer survives here, but renderTodo draws nothing while both lines and
                // header are empty.
                lines = new ArrayList<>(); header = "";       /* une bannière remet le TODO à plat */
            }
            case 2 -> {
                header = pkt.header; footer = pkt.footer;
                lines = new ArrayList<>(pkt.lines);
                // This wall-clock stamp gives the panel 6 s from the latest kind-2 packet.
                todoAt = System.currentTimeMillis();
            }
            case 3 -> {   /* ouvre le cycle : plus tard si le joueur est dans un menu */
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91080_ == null) mc.m_91152_(new KingdomCycleScreen(null));
                else cyclePending = true;
            }
            default -> {}
        }
    }

    private static void clear() {
        bannerOn = false; lines = new ArrayList<>(); header = ""; footer = ""; cyclePending = false;
    }

    /* ---------- Overlays ---------- */

    @SubscribeEvent
    public static void onRegisterOverlays(net.minecraftforge.client.event.RegisterGuiOverlaysEvent e) {
        /* liseré au-dessus de la vignette, bandeau au-dessus de tout */
        e.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "kingdom_tuto_tint", (gui, g, pt, w, h) -> renderTint(g, w, h));
        // This overlay also performs the deferred cycle opening, because it runs every frame it is
        // drawn.
        e.registerAboveAll("kingdom_tuto_banner", (gui, g, pt, w, h) -> renderBanner(g, w, h));
    }

    /** Temps écoulé de la bannière (-1 = pas de bannière) : l'horloge démarre à
     *  la première image de menu fermé et mesure les 3 s de la bannière. Au-delà,
     *  la bannière est finie. */
    private static long bannerElapsed() {
        if (!bannerOn) return -1;
        Minecraft mc = Minecraft.m_91087_();
        // 0 is the sentinel for a clock that has not started. Once started, the clock is wall
        // time, so opening a menu later does not pause it.
        if (bannerStart == 0) {
            if (mc.f_91080_ != null) return -1;            /* attendre la fermeture du menu */
            bannerStart = System.currentTimeMillis();
        }
        long t = System.currentTimeMillis() - bannerStart;
        // The banner switches itself off here, so both overlays stop together.
        if (t > BANNER_MS) { bannerOn = false; return -1; }
        return t;
    }

    /** Intensité du bandeau suivant la progression (montée/sortie adoucies). */
    private static float bannerAlpha(long t) {
        // The alpha fades in over the first 300 ms and fades out over the last 700 ms. At t=2650,
        // (3000-2650)/700 = 0.5.
        if (t < 300) return t / 300.0f;
        if (t > 2300) return Math.max(0, (BANNER_MS - t) / 700.0f);
        return 1.0f;
    }

    /** Liseré coloré des bords : fixe (calme) ou pulsé (assaut). */
    private static void renderTint(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        long t = bannerElapsed();
        if (t < 0) return;
        float a = bannerAlpha(t);
        int base;
        // During an assault the alpha factor pulses between 0.55 and 1 (|sin| repeats about every
        // 785 ms). The calm banner uses a steady 0.6.
        if (bannerAssault) { a *= 0.55f + 0.45f * (float) Math.abs(Math.sin(t / 250.0)); base = 0xC00000; }
        else { a *= 0.6f; base = 0xE0B040; }
        // The edge is at least 30px deep. At h=480 it is 96px.
        int edge = Math.max(30, h / 5);
        // The alpha peaks at 160/255. base has no alpha byte, so each gradient fades to fully
        // transparent.
        int col = ((int) (a * 160) << 24) | base;
        // Depth testing is turned off so the fills draw over the scene. The batch is flushed
        // before the state is restored.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        g.m_280024_(0, 0, w, edge, col, base);
        g.m_280024_(0, h - edge, w, h, base, col);
        // The side bands are 2px strips whose alpha falls linearly from the screen edge inward.
        for (int i = 0; i < edge; i += 2) {                /* bandes latérales en dégradé */
            int c = ((int) (a * 160 * (1f - (float) i / edge)) << 24) | base;
            g.m_280509_(i, 0, i + 2, h, c);
            g.m_280509_(w - i - 2, 0, w - i, h, c);
        }
        g.m_280262_();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    private static void renderBanner(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        /* ouverture différée du cycle : après fermeture du menu */
        if (cyclePending && mc.f_91080_ == null && mc.f_91074_ != null) {
            cyclePending = false;
            mc.m_91152_(new KingdomCycleScreen(null));
            // The banner is skipped for the frame in which the screen opens.
            return;
        }
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        long t = bannerElapsed();
        if (t < 0) return;
        float a = bannerAlpha(t);
        // The floor of 4 matters because the font renderer treats an alpha below 4 as opaque,
        // which would make the text flash at the ends of the fade.
        int al = Math.max(4, (int) (a * 255)) << 24;
        Font font = mc.f_91062_;
        String title = WSLang.t(bannerAssault ? "kingdom.tuto.banner.assault" : "kingdom.tuto.banner.calm");
        // A negative seconds value selects the subtitle without a countdown. Otherwise it shows
        // m:ss, so 125 gives "2:05".
        String sub = bannerAssault ? WSLang.t("kingdom.tuto.banner.assault_sub")
                : bannerSecs < 0 ? WSLang.t("kingdom.tuto.banner.calm_sub_gentle")
                : WSLang.t("kingdom.tuto.banner.calm_sub", String.format("%d:%02d", bannerSecs / 60, bannerSecs % 60));
        int y = h / 4;
        g.m_280509_(0, y - 8, w, y + 46, (int) (a * 112) << 24);  /* bandeau translucide */
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2f, y, 0);
        g.m_280168_().m_85841_(2.5f, 2.5f, 1f);
        g.m_280056_(font, title, -font.m_92895_(title) / 2, 0, al | (bannerAssault ? 0xFF5A4A : 0xF0C660), true);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2f, y + 28, 0);
        g.m_280168_().m_85841_(1.2f, 1.2f, 1f);
        g.m_280056_(font, sub, -font.m_92895_(sub) / 2, 0, al | 0xFFFFFF, true);
        g.m_280168_().m_85849_();
    }

    /** HUD TODO : titre du TODO, cases (✔ + grisé quand accompli), flèches de
     *  direction sur les cases en cours, et la consigne de sortie sous les cases.
     *  Renvoie la hauteur occupée. */
    public static int renderTodo(GuiGraphics g, int w, int y) {
        Minecraft mc = Minecraft.m_91087_();
        // && binds tighter, so the panel is hidden only when both lines and header are empty.
        if (!enabled() || mc.f_91074_ == null || lines.isEmpty() && header.isEmpty()) return 0;
        if (System.currentTimeMillis() - todoAt > 6000) return 0;   /* envoi périmé : la bannette s'efface */
        Font font = mc.f_91062_;
        final int pw = 150;
        int x = w - pw - 4;
        int tw = pw - 8;
        List<FormattedCharSequence> out = new ArrayList<>();
        // t runs parallel to out, one tag per wrapped line.
        List<Integer> t = new ArrayList<>();  /* 0 = case, 1 = consigne de sortie */
        if (!header.isEmpty())                     /* Titre de l'action déclencheuse */
            for (FormattedCharSequence s : font.m_92923_(Component.m_237113_("§e" + header), tw)) { out.add(s); t.add(0); }
        for (KingdomTutoPackets.Line l : lines) {
            String txt = l.done() ? "§a✔ §7" + l.text() : "§f• " + l.text();
            if (l.hasTarget() && !l.done()) txt += " §b" + arrow(mc, l.x(), l.z());
            for (FormattedCharSequence s : font.m_92923_(Component.m_237113_(txt), tw)) { out.add(s); t.add(0); }
        }
        if (!footer.isEmpty())                     /* consigne de sortie */
            for (FormattedCharSequence s : font.m_92923_(Component.m_237113_("§6" + footer), tw)) { out.add(s); t.add(1); }
        // The height is a 14px title row, 10px per wrapped line and a 2px bottom pad. Three lines
        // give 46.
        int ph = 14 + out.size() * 10 + 2;
        g.m_280509_(x, y, x + pw, y + ph, 0x90000000);
        g.m_280509_(x, y, x + pw, y + 1, 0xFF6FB7FF);
        g.m_280056_(font, WSLang.t("kingdom.tuto.todo.title"), x + 4, y + 3, 0xFF6FB7FF, false);
        for (int i = 0; i < out.size(); i++) {
            int ly = y + 14 + i * 10;
            // The separator is drawn only above the first footer line.
            if (t.get(i) == 1 && (i == 0 || t.get(i - 1) == 0))
                g.m_280509_(x + 3, ly - 2, x + pw - 3, ly - 1, 0x40FFFFFF);   /* séparateur de la consigne */
            // White is the base colour. The § codes embedded in each line set the visible colours.
            g.m_280649_(font, out.get(i), x + 4, ly, -1, false);
        }
        return ph;
    }

    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** Flèche (8 directions, crans de 45°) + distance en mètres, selon le
     *  regard du joueur vers la cible. */
    private static String arrow(Minecraft mc, double tx, double tz) {
        double dx = tx - mc.f_91074_.m_20185_(), dz = tz - mc.f_91074_.m_20189_();
        // This matches the player yaw convention, where 0 faces +Z and 90 faces -X.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float rel = Mth.m_14177_(targetYaw - mc.f_91074_.m_146908_());
        // floorMod maps negative sectors. rel=-100 rounds to -2, which gives index 6 ("←"). The
        // distance ignores height.
        String arrow = ARROWS[Math.floorMod(Math.round(rel / 45f), 8)];
        return arrow + " " + (int) Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
    }

    /** Connexion : signale au serveur un tutoriel coupé ; déconnexion : remet le HUD à zéro. */
    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Conn {
        @SubscribeEvent
        public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
            // enabled() is cached, so the server is told the value read at the first check.
            if (!KingdomTutoClient.enabled())
                NetworkHandler.CHANNEL.sendToServer(new KingdomTutoPackets.Action("optout"));
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
            KingdomTutoClient.clear();
        }
    }
}
