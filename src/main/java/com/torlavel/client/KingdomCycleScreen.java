/*
 * Draws a fixed 400×260 panel with a background texture, scaled down to fit the window, and places
 * text zones described in a JSON layout resource. The layout is read once into a static cache
 * shared by all instances, and a missing or unreadable file leaves it empty, so no zones are
 * drawn. Setup computes the scale and the panel origin and copies a zone's "rect" into the button
 * area. Drawing and clicking both test the mouse against that area, and a left click on it plays a
 * sound and returns to the parent screen.
 */
package com.torlavel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.i18n.WSLang;

import java.io.BufferedReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Écran du cycle du royaume : texture de fond et zones de texte placées via le
 *  JSON de mise en page (center / topLeft / rect). */
public class KingdomCycleScreen extends Screen {

    private static final ResourceLocation TEX = new ResourceLocation("torlavel", "textures/gui/kingdom_cycle.png");
    private static final ResourceLocation LAYOUT = new ResourceLocation("torlavel", "gui/kingdom_cycle_layout.json");
    private static final int PW = 400, PH = 260;
    private static final int DEFAULT_COLOR = 0xD6D2C8;   /* couleur si rien dans le layout */

    private static JsonObject layout;

    private final Screen parent;
    private float scale = 1f;
    private int left, top;
    private final int[] button = new int[4];   /* zone du bouton (x0,y0,x1,y1) */

    public KingdomCycleScreen(Screen parent) {
        super(Component.m_237113_(WSLang.t("kingdom.cycle.title")));
        this.parent = parent;
    }

    @Override protected void m_7856_() {
        // Fits the panel with a 4-pixel margin on each side and never enlarges it; for a 308×500
        // window, 300/400 = 0.75 beats 492/260, so scale is 0.75.
        scale = Math.min(1f, Math.min((float) (f_96543_ - 8) / PW, (float) (f_96544_ - 8) / PH));
        // The origin is divided by the scale because it is used after the pose is scaled; in the
        // same example left = (308 − 300) / 2 / 0.75 ≈ 5.
        left = (int) ((f_96543_ - PW * scale) / 2f / scale);
        top = (int) ((f_96544_ - PH * scale) / 2f / scale);
        // If several zones carry a "rect", the last one iterated sets the button, and a rect with
        // fewer than four values keeps the earlier values in the remaining slots.
        for (Map.Entry<String, JsonElement> en : zones().entrySet())
            if (en.getValue().isJsonObject() && en.getValue().getAsJsonObject().has("rect")) {
                JsonArray r = en.getValue().getAsJsonObject().getAsJsonArray("rect");
                for (int i = 0; i < 4 && i < r.size(); i++) button[i] = r.get(i).getAsInt();
            }
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);    /* assombrit le monde derrière */
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Takes an 800×520 region of a 1024×1024 sheet and draws it into 400×260 panel units, so
        // the texture is shown at half size.
        g.m_280411_(TEX, left, top, PW, PH, 0, 0, 800, 520, 1024, 1024);

        boolean hover = overButton(mx, my);
        if (hover)   /* survol : la zone du bouton s'éclaire */
            g.m_280509_(left + button[0], top + button[1], left + button[2], top + button[3], 0x30FFFFFF);

        for (Map.Entry<String, JsonElement> en : zones().entrySet()) {
            if (!en.getValue().isJsonObject()) continue;
            String name = en.getKey();
            JsonObject z = en.getValue().getAsJsonObject();
            String text = text(z.has("key") ? z.get("key").getAsString() : "");
            float s = z.has("scale") ? z.get("scale").getAsFloat() : 1f;
            int color = color(z);
            // Titles, names, "goal" and "button" get a drop shadow, while other zones are drawn
            // flat.
            boolean shadow = name.endsWith("title") || name.endsWith("_name") || name.equals("goal") || name.equals("button");
            // "center" takes precedence over "topLeft", which takes precedence over "rect", and a
            // zone with none of these draws nothing.
            if (z.has("center")) {
                JsonArray c = z.getAsJsonArray("center");
                center(g, text, c.get(0).getAsFloat(), c.get(1).getAsFloat(), s, color, shadow);
            } else if (z.has("topLeft")) {
                JsonArray c = z.getAsJsonArray("topLeft");
                wrap(g, text, c.get(0).getAsFloat(), c.get(1).getAsFloat(),
                        z.has("width") ? z.get("width").getAsInt() : 100, s, color, shadow);
            } else if (z.has("rect")) {   /* pas de texte à la position : centré dans le cadre */
                // Centres on the shared button area rather than on this zone's own numbers, and
                // turns light yellow while the mouse is over the button.
                center(g, text, (button[0] + button[2]) / 2f, (button[1] + button[3]) / 2f, s,
                        hover ? 0xFFFFA0 : (z.has("color") ? color : 0xFAE8BE), true);
            }
        }
        g.m_280168_().m_85849_();
    }

    /** Texte de la zone (les %s reçoivent le nom de la touche). */
    private static String text(String key) {
        String t = WSLang.t(key);
        // Every "%s" becomes the current name of the ready key.
        if (t.contains("%s")) t = t.replace("%s", ReadyKey.KEY.m_90863_().getString());
        return t;
    }

    /** Couleur d'une zone (hexa "#RRGGBB" dans le layout, couleur par défaut sinon). */
    private static int color(JsonObject z) {
        if (!z.has("color")) return DEFAULT_COLOR;
        // Strips the '#' and parses base 16, so "#FFA000" gives 0xFFA000; a malformed value falls
        // back to the default colour.
        try { return Integer.parseInt(z.get("color").getAsString().replace("#", ""), 16); }
        catch (NumberFormatException e) { return DEFAULT_COLOR; }
    }

    private static JsonObject layout() {
        if (layout != null) return layout;
        // Stores an empty object before loading, so a failed or missing resource is not read again
        // and later calls return the empty layout.
        layout = new JsonObject();
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(LAYOUT);
            if (res.isPresent())
                try (BufferedReader r = res.get().m_215508_()) { layout = JsonParser.parseReader(r).getAsJsonObject(); }
        } catch (Exception e) { TorlaVelMod.LOGGER.warn("[Kingdom] Mise en page du cycle illisible : {}", e.getMessage()); }
        return layout;
    }

    private static JsonObject zones() {
        JsonObject l = layout();
        // A missing or non-object "zones" entry gives a new empty object, so both loops simply
        // skip.
        return l.has("zones") && l.get("zones").isJsonObject() ? l.getAsJsonObject("zones") : new JsonObject();
    }

    private void center(GuiGraphics g, String t, float cx, float cy, float s, int color, boolean shadow) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + cx, top + cy, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        // Shifting by half the width and by −4 centres the text on the point, and the OR forces
        // the colour to be fully opaque.
        g.m_280056_(f_96547_, t, -f_96547_.m_92895_(t) / 2, -4, 0xFF000000 | color, shadow);
        g.m_280168_().m_85849_();
    }

    private void wrap(GuiGraphics g, String t, float x, float y, int w, float s, int color, boolean shadow) {
        // Dividing the wrap width by the scale keeps the drawn lines within w; with w 100 and s
        // 0.5 the text wraps at 200 and is then halved.
        List<FormattedCharSequence> ls = f_96547_.m_92923_(Component.m_237113_(t), (int) (w / s));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + x, top + y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        for (int i = 0; i < ls.size(); i++)
            g.m_280649_(f_96547_, ls.get(i), 0, i * 9, 0xFF000000 | color, shadow);
        g.m_280168_().m_85849_();
    }

    /** Le point souris est-il sur la zone du bouton ? (éclairage survol) */
    private boolean overButton(double mx, double my) {
        // Reverses the render transform to get panel coordinates, and the right and bottom edges
        // count as outside.
        double px = mx / scale - left, py = my / scale - top;
        return px >= button[0] && px < button[2] && py >= button[1] && py < button[3];
    }

    @Override public boolean m_6375_(double mx, double my, int b) {
        // Only button 0 closes the screen, and other clicks go to the default handling.
        if (b == 0 && overButton(mx, my)) { fermer(); return true; }
        return super.m_6375_(mx, my, b);
    }

    private void fermer() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        m_7379_();
    }

    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
