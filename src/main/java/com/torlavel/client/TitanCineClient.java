/*
 * Runs a client-side spawn cutscene controlled by server packets. onPacket stores the target
 * point, duration, fog colour and the player's starting view angles in static fields. onTick
 * advances a shared tick counter, which the camera, fog and overlay handlers combine with the
 * partial tick on every frame. While the cutscene is active, movement input is zeroed and music
 * and ambient sounds are stopped. Holding the f_92090_ mapping for 20 consecutive ticks sends a
 * Skip packet and ends the cutscene locally, as do a stop packet or a missing player or level.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.TitanCinePackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cinématique de spawn de Titan : caméra cadrée sur le titan (style
 *  cinéma, barres noires), joueur verrouillé, skip au maintien d'une touche. */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TitanCineClient {

    private TitanCineClient() {}

    /**
     * Static state shared by every handler, so only one cutscene can run at a time, and a new
     * start packet overwrites it.
     */
    private static boolean active;
    private static boolean skippable;
    private static int total, tick, held;
    private static double tx, ty, tz;
    private static float fromYaw, fromPitch;
    private static int fog;

    public static void onPacket(TitanCinePackets.Cine p) {
        Minecraft mc = Minecraft.m_91087_();
        if (!p.start) { active = false; return; }
        active = true; skippable = p.skippable;
        // Durations below 40 ticks are raised to 40.
        total = Math.max(40, p.ticks); tick = 0; held = 0;
        tx = p.x; ty = p.y; tz = p.z; fog = p.fog;
        // The start angles are captured once here; if there is no player, the values from the
        // previous cutscene remain.
        if (mc.f_91074_ != null) { fromYaw = mc.f_91074_.m_146908_(); fromPitch = mc.f_91074_.m_146909_(); }
    }

    /**
     * Smoothstep after clamping to [0,1]: 0.25 maps to 0.15625, 0.5 to 0.5, and anything at or
     * beyond 1 to 1.
     */
    private static float smooth(float f) { f = Mth.m_14036_(f, 0, 1); return f * f * (3 - 2 * f); }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END || !active) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) { active = false; return; }
        tick++;
        // Sounds are stopped again on every tick up to total, so anything that restarts during the
        // cutscene is cut on the next tick.
        if (tick <= total) {
            // coupe la musique et les sons d'ambiance pendant la cinématique
            mc.m_91397_().m_120186_();
            mc.m_91106_().m_120386_(null, SoundSource.AMBIENT);
            mc.m_91106_().m_120386_(null, SoundSource.MUSIC);
        }
        // held counts consecutive ticks only, and any tick without the mapping resets it to zero.
        if (skippable && mc.f_91066_.f_92090_.m_90857_()) held++; else held = 0;
        if (held >= 20) { NetworkHandler.CHANNEL.sendToServer(new TitanCinePackets.Skip()); active = false; return; }
        // Ends the cutscene 20 ticks after total even if no stop packet arrives.
        if (tick > total + 20) active = false; // filet de sécurité
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent ev) {
        if (!active) return;
        Input in = ev.getInput();
        // Both axis values are zeroed and all six boolean flags cleared, so the player makes no
        // movement input while the camera is driven.
        in.f_108567_ = 0; in.f_108566_ = 0;
        in.f_108572_ = false; in.f_108573_ = false; in.f_108571_ = false; in.f_108570_ = false;
        in.f_108569_ = false; in.f_108568_ = false;
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles ev) {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        float t = tick + (float) ev.getPartialTick();
        // Camera cadree sur le titan (yaw/pitch calcules depuis les yeux du joueur). Entree
        // sur 40 ticks de base (mis a l'echelle selon la duree), puis retour au joueur en fin.
        float f = total / 240f;                       // 1.0 au scenario de base
        double dx = tx - mc.f_91074_.m_20185_(), dy = ty - mc.f_91074_.m_20188_(), dz = tz - mc.f_91074_.m_20189_();
        // A target straight along +z gives a yaw of 0, and one along +x gives atan2(-1, 0) = -90
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // A target above eye level (positive dy) gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        float in = smooth(t / (40f * f));                 // rentree du joueur au titan (proportionnelle a la duree)
        float out = smooth((t - (total - 12f)) / 12f); // sortie vers le joueur
        // k rises from 0 to 1 during the entry and falls back over the last 12 ticks, blending
        // from the start angles to the target angles and back; with total 240, t = 20 gives k =
        // 0.5 and t = 234 gives 0.5 as well.
        float k = in * (1f - out);
        ev.setYaw(Mth.m_14189_(k, fromYaw, yaw));
        ev.setPitch(Mth.m_14179_(k, fromPitch, pitch));
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.ComputeFogColor ev) {
        if (!active) return;
        float f = total / 240f;
        float t = tick + (float) ev.getPartialTick();
        // Brume (violette par defaut) apparait apres l'entree (40 ticks de base) et s'evapore en fin.
        float s = smooth((t - 40f * f) / (40f * f)) * (1f - smooth((t - (total - 20f)) / 20f));
        if (s <= 0) return;
        // A fog value of 0 selects the default violet (0.38, 0.08, 0.60); any other value is read
        // as packed 0xRRGGBB.
        float r = fog == 0 ? 0.38f : ((fog >> 16) & 0xFF) / 255f;
        float gr = fog == 0 ? 0.08f : ((fog >> 8) & 0xFF) / 255f;
        float bl = fog == 0 ? 0.60f : (fog & 0xFF) / 255f;
        ev.setRed(Mth.m_14179_(s, ev.getRed(), r));
        ev.setGreen(Mth.m_14179_(s, ev.getGreen(), gr));
        ev.setBlue(Mth.m_14179_(s, ev.getBlue(), bl));
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post ev) {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = ev.getGuiGraphics();
        int w = ev.getWindow().m_85445_(), h = ev.getWindow().m_85446_();
        float t = tick + ev.getPartialTick();
        // The bars slide in over the first 20 ticks and out over the last 20, reaching 13% of the
        // screen height: a height of 480 gives 62 pixels.
        float slide = smooth(t / 20f) * (1f - smooth((t - (total - 20f)) / 20f));
        int bar = (int) (h * 0.13f * slide);
        g.m_280509_(0, 0, w, bar, 0xFF000000);
        g.m_280509_(0, h - bar, w, h, 0xFF000000);
        if (skippable && slide > 0.5f) {
            String hint = WSLang.t("cine.skip_hint");
            // Ten segments show skip progress: held = 7 gives 7*10/20 = 3 bright segments and 7
            // dark ones.
            String holdBar = held > 0 ? " §8[" + "|".repeat(held * 10 / 20) + "§0" + "|".repeat(10 - held * 10 / 20) + "§8]" : "";
            g.m_280137_(mc.f_91062_, hint + holdBar, w / 2, h - bar + 6, 0xFFFFFFFF);
        }
    }
}
