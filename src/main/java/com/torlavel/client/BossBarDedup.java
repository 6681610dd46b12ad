package com.torlavel.client;

import com.torlavel.network.BossBarMetaPacket;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Client-side boss bar deduplication: a wave bar whose title matches another bar
 * without metadata is hidden, and its affix line is drawn under that other bar instead.
 * Bars without a {@link BossBarMetaPacket} are left untouched.
 */
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
public final class BossBarDedup {
    private BossBarDedup() {}

    /** Metadata per bar uuid; {@code mode} 1 leaves the bar as it is. */
    private record Meta(String match, String affix, int mode) {}

    /**
     * Keyed by bar uuid. A second packet for the same bar replaces the first.
     */
    private static final Map<UUID, Meta> META = new ConcurrentHashMap<>();

    public static void put(BossBarMetaPacket p) {
        // The match string is normalised once here, so matchFor only has to normalise the other
        // bar's title.
        META.put(p.bar, new Meta(norm(p.match), p.affix, p.mode));
    }

    /** Strip colour codes, the sword glyph and whitespace so titles compare across formatting. */
    private static String norm(String name) {
        // A null name becomes "". An empty match never finds a host, so such a bar behaves as if
        // it has no host.
        String s = ChatFormatting.m_126649_(name == null ? "" : name);
        // Lowercasing uses the root locale so the comparison does not depend on the user's
        // language.
        return (s == null ? "" : s).replace("\u2694", "").trim().toLowerCase(Locale.ROOT);
    }

    /** The overlay's private bar map, read by reflection; empty if that fails. */
    private static Map<UUID, LerpingBossEvent> events() {
        try {
            BossHealthOverlay overlay = Minecraft.m_91087_().f_91065_.m_93090_();
            // The field is looked up by this exact name. If the lookup throws, callers get an
            // empty map and no bar is treated as a host.
            Object m = ObfuscationReflectionHelper.getPrivateValue(BossHealthOverlay.class, overlay, "f_93699_");
            return (m instanceof Map<?, ?> mm) ? (Map<UUID, LerpingBossEvent>) mm : Map.of();
        } catch (Exception e) {
            return Map.of();
        }
    }

    /** The uuid of the first other bar without metadata whose title matches {@code bar}'s. */
    private static UUID matchFor(Meta bar, UUID self, Map<UUID, LerpingBossEvent> events) {
        if (bar.match().isEmpty()) return null;
        for (Map.Entry<UUID, LerpingBossEvent> e : events.entrySet()) {
            // Skipping itself and every bar with metadata means wave bars never host one another.
            if (e.getKey().equals(self)) continue;
            if (META.containsKey(e.getKey())) continue; // another wave bar, not a host
            if (norm(e.getValue().m_18861_().getString()).equals(bar.match())) return e.getKey();
        }
        return null;
    }

    /** Runs last and also sees bars that other listeners already cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Without any metadata every bar renders unchanged.
        if (META.isEmpty()) return;

        LerpingBossEvent self = event.getBossEvent();
        Map<UUID, LerpingBossEvent> events = events();
        Meta me = META.get(self.m_18860_());
        if (me != null) {
            // Mode 1 bars are neither hidden nor folded. At the host they are skipped as well, so
            // their affix never appears.
            if (me.mode() == 1) return;

            if (matchFor(me, self.m_18860_(), events) != null) {
                // a host bar exists: hide this one and take no vertical space
                event.setCanceled(true);
                // An increment of 0 lets the following bars move up into this slot.
                event.setIncrement(0);

            } else if (me.mode() == 2) {
                // no host: hide the bar itself and draw only its title
                event.setCanceled(true);
                Font font = Minecraft.m_91087_().f_91062_;
                event.getGuiGraphics().m_280653_(font, self.m_18861_(),
                        event.getWindow().m_85445_() / 2, event.getY() - 9, 0xFFFFFF);
                // The title is drawn 9 above y, and the slot shrinks to 12.
                event.setIncrement(12);
            }
        } else {
            // this bar may be a host: draw the affix of every wave bar folded into it
            for (Map.Entry<UUID, Meta> e : META.entrySet()) {
                Meta bar = e.getValue();
                // A wave bar contributes its affix only while it still exists in the overlay and
                // its first matching host is this bar. This means each affix appears under one
                // host only.
                if (bar.mode() == 1 || bar.affix().isEmpty()) continue;
                if (!events.containsKey(e.getKey())) continue;
                if (!self.m_18860_().equals(matchFor(bar, e.getKey(), events))) continue;

                Font font = Minecraft.m_91087_().f_91062_;
                event.getGuiGraphics().m_280137_(font, bar.affix(),
                        event.getWindow().m_85445_() / 2, event.getY() + event.getIncrement() - 8, 0xFFFFFF);
                // Each affix line adds 10, and the next one is drawn relative to the new
                // increment, so several affixes stack downward.
                event.setIncrement(event.getIncrement() + 10);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Metadata is dropped on logout so it does not carry over into the next connection.
        META.clear();
    }
}
