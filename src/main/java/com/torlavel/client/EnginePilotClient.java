/*
 * Client hooks for a player riding a ballista siege engine: engine() returns the vehicle only when
 * the local player rides one whose isBallista() is true, and both handlers return early otherwise.
 * The tick handler sends a fire packet at the end of every client tick while the attack key is
 * down and no screen is open; the client makes no ammo or cooldown check itself. The overlay
 * handler draws after the crosshair in first person, colouring a reticle and text from the
 * engine's reload state and ammo.
 */
package com.torlavel.client;

import com.torlavel.entity.SiegeEngineEntity;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EngineFirePacket;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of mounted ballista firing: sends fire requests while attacking and draws a reticle. */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class EnginePilotClient {

    private EnginePilotClient() {}

    private static SiegeEngineEntity engine() {
        Minecraft mc = Minecraft.m_91087_();
        // Null when there is no player, no vehicle, another vehicle type, or a siege engine that
        // is not a ballista.
        return (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof SiegeEngineEntity e && e.isBallista()) ? e : null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips while any screen is open, so clicks inside menus do not fire.
        if (mc.f_91074_ == null || mc.f_91080_ != null || engine() == null) return;
        // Sends a fire request every tick while the attack key is held down.
        if (mc.f_91066_.f_92095_.m_90857_()) {
            NetworkHandler.CHANNEL.sendToServer(new EngineFirePacket());
        }
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiOverlayEvent.Post ev) {
        // Only the crosshair overlay's post event passes, so the reticle is drawn once per frame
        // on top of it.
        if (ev.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        SiegeEngineEntity e = engine();
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing outside first-person view.
        if (e == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        GuiGraphics g = ev.getGuiGraphics();
        int cx = ev.getWindow().m_85445_() / 2;
        int cy = ev.getWindow().m_85446_() / 2;
        // First-person reticle: a dotted ring, four ticks and a centre pip.
        // Orange + "Rechargement…" while reloading; otherwise the ammo readout (blue loaded, red empty).
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0;
        // Starts of -1000 or lower count as no reload; with start 100 and reloadTicks 40, ticks
        // 100 to 139 read as reloading and 140 onward show ammo.
        boolean reloading = e.reloadStart() > -1000 && now - e.reloadStart() < e.reloadTicks();
        int col = reloading ? 0xFFFFAA33 : e.ammo() > 0 ? 0xFF7FE8FF : 0xFFFF5555;
        // Points sit π/8 apart on a 13 px radius; drawing only even indices leaves 8 dots 45°
        // apart.
        for (int i = 0; i < 16; i++) { // every other of 16 points → 8 dots on a ring
            double a = i * Math.PI / 8.0;
            int x = cx + (int) Math.round(Math.cos(a) * 13), y = cy + (int) Math.round(Math.sin(a) * 13);
            if (i % 2 == 0) g.m_280509_(x, y, x + 1, y + 1, col);
        }
        // Four 6 px ticks run 16 to 22 px out on each axis, just outside the ring.
        g.m_280509_(cx - 22, cy, cx - 16, cy + 1, col);
        g.m_280509_(cx + 16, cy, cx + 22, cy + 1, col);
        g.m_280509_(cx, cy - 22, cx + 1, cy - 16, col);
        g.m_280509_(cx, cy + 16, cx + 1, cy + 22, col);
        g.m_280509_(cx, cy, cx + 1, cy + 1, 0xFFFFFFFF);
        // The readout shows ammo over a fixed 16, e.g. "3 / 16".
        String txt = reloading ? "Rechargement…" : (e.ammo() + " / 16");
        g.m_280137_(mc.f_91062_, txt, cx, cy + 28, col);
        g.m_280137_(mc.f_91062_, "§7" + WSLang.t("rift.e.dismount"), cx, cy + 40, 0xFFFFFFFF);
    }
}
