/*
 * Shows a scrollable form over an in-memory JSON settings object. The constructor flattens a fixed
 * layout into rows of section headers and Fields. m_7856_ rebuilds labels and widgets for only the
 * visible window each time it is called, on open, after a scroll or after a toggle. Edit callbacks
 * write straight into the shared JsonObject through holder, set dirty and enable saving. Save
 * sends the whole object as text, reset sends an empty string, and both then return to the parent
 * screen.
 */
package com.torlavel.client;

import com.google.gson.JsonObject;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.BlessingEditorPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Éditeur global des réglages des bénédictions (tirage, poids, croissance par vague, luck, usages de la luck,
 *  synergies, malédictions + quantités de rerolls/décrets). Edits en mémoire, sauvegarde via
 *  {@link BlessingEditorPackets.SaveSettings} ; le bouton reset envoie un réglage vide puis ferme l'écran. */
@OnlyIn(Dist.CLIENT)
public class BlessingSettingsScreen extends Screen {

    /**
     * Array order sets row order in the weights, growth and luck shift sections.
     */
    private static final String[] RARITIES = {"COMMON", "RARE", "EPIC", "LEGENDARY"};
    private static final String[] USES = {"draw", "roulette", "brazier", "extraLoot"};

    /** Une ligne éditable : chemin dans le JSON + type d'entrée + libellé (clé lang). kind : 0=entier, 1=réel, 2=booléen. */
    private record Field(String[] path, int kind, String key) {}

    private final Screen parent;
    private final JsonObject settings;
    private final List<Object> rows = new ArrayList<>(); // String = clé lang d'en-tête de section ; Field = champ
    /**
     * Index into rows of the first visible row; the upper bound is only enforced in m_7856_.
     */
    private int scroll = 0;
    /**
     * Kept on the screen rather than the widgets so the save button stays enabled across rebuilds.
     */
    private boolean dirty = false;
    private Button saveButton;

    private int left, top, panelW, panelH;
    /**
     * Each entry is {x, y, text}; m_88315_ casts the parts back, and each rebuild clears the list.
     */
    private final List<Object[]> labels = new ArrayList<>();

    public BlessingSettingsScreen(Screen parent, JsonObject settings) {
        super(Component.m_237113_(WSLang.t("blessset.title")));
        this.parent = parent;
        this.settings = settings;
        rows.add("blessset.sec_draw");
        rows.add(new Field(new String[]{"choices"}, 0, "blessset.choices"));
        rows.add("blessset.sec_weights");
        for (String r : RARITIES) rows.add(new Field(new String[]{"weights", r}, 1, "blessed.rarity." + r));
        rows.add("blessset.sec_growth");
        for (String r : RARITIES) rows.add(new Field(new String[]{"waveGrowth", r}, 1, "blessed.rarity." + r));
        rows.add("blessset.sec_luck");
        rows.add(new Field(new String[]{"luck", "scale"}, 1, "blessset.luck_scale"));
        rows.add(new Field(new String[]{"luck", "maxBonus"}, 1, "blessset.luck_max"));
        for (String r : RARITIES) rows.add(new Field(new String[]{"luck", "shift", r}, 1, "blessed.rarity." + r));
        rows.add("blessset.sec_uses");
        for (String u : USES) rows.add(new Field(new String[]{"luck", "uses", u}, 2, "blessset.use_" + u));
        rows.add(new Field(new String[]{"luck", "extraLoot", "maxChance"}, 1, "blessset.extra_chance"));
        rows.add("blessset.sec_extra");
        rows.add(new Field(new String[]{"synergies", "enabled"}, 2, "blessset.syn_enabled"));
        rows.add(new Field(new String[]{"curses", "enabled"}, 2, "blessset.curse_enabled"));
        rows.add(new Field(new String[]{"curses", "chance"}, 1, "blessset.curse_chance"));
        rows.add("blessset.sec_rerolls");
        for (String k : new String[]{"start", "every", "grant"}) rows.add(new Field(new String[]{"rerolls", k}, 0, "blessset.r_" + k));
        rows.add("blessset.sec_bans");
        for (String k : new String[]{"start", "every", "grant"}) rows.add(new Field(new String[]{"bans", k}, 0, "blessset.r_" + k));
    }

    /** Navigue la copie en mémoire jusqu'au conteneur du champ. */
    private JsonObject holder(Field f) {
        JsonObject obj = settings;
        // Walks every path segment but the last, so {"luck","shift","COMMON"} yields the
        // luck.shift object and callers read or write the leaf key on it.
        for (int i = 0; i < f.path().length - 1; i++) obj = HordeJson.obj(obj, f.path()[i]);
        return obj;
    }

    private static String fmt(double v) {
        // Near-integers print without decimals: 3.0 gives "3", while 0.25 stays "0.25".
        return Math.abs(v - Math.round(v)) < 1.0e-9 ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }

    private static double parse(String v) {
        // Empty text, a lone "-" or unparsable input all count as 0, so partial typing writes 0
        // into the JSON.
        try { return (v.isEmpty() || v.equals("-")) ? 0 : Double.parseDouble(v); } catch (Exception e) { return 0; }
    }

    private int visibleRows() {
        // The list starts 30 px below the panel top, under the title and hint, and ends 30 px
        // above its bottom, at 18 px per row. With panelH 310 that is 250 / 18 = 13 rows, and
        // never fewer than 4.
        int listTop = top + 22 + 8, listBottom = top + panelH - 30;
        return Math.max(4, (listBottom - listTop) / 18);
    }

    @Override
    protected void m_7856_() {
        // Widgets are cleared because every call rebuilds them from scratch.
        this.m_169413_();
        labels.clear();
        panelW = Math.min(this.f_96543_ - 8, 360);
        panelH = Math.min(this.f_96544_ - 8, 310);
        left = (this.f_96543_ - panelW) / 2;
        top = (this.f_96544_ - panelH) / 2;

        int vis = visibleRows();
        // Keeps the last page full: 37 rows with 13 visible caps scroll at 24.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - vis)));
        int y = top + 22 + 8;
        for (int i = 0; i < vis && i + scroll < rows.size(); i++) {
            Object row = rows.get(i + scroll);
            if (row instanceof String sec) {
                labels.add(new Object[]{left + 8, y + 4, "\u00A76\u00A7l" + WSLang.t(sec)});
            } else {
                Field f = (Field) row;
                JsonObject h = holder(f);
                String leaf = f.path()[f.path().length - 1];
                labels.add(new Object[]{left + 16, y + 4, "\u00A7f" + WSLang.t(f.key())});
                if (f.kind() == 2) {
                    // A missing boolean reads as true.
                    boolean on = HordeJson.bool(h, leaf, true);
                    this.m_142416_(Button.m_253074_(Component.m_237113_(on ? "\u00A7a\u2714" : "\u00A7c\u2718"), b -> {
                        // Reads the current value instead of the captured one, flips it, then
                        // rebuilds so the mark and the save button's enabled state are refreshed.
                        h.addProperty(leaf, !HordeJson.bool(h, leaf, true)); dirty = true; m_7856_();
                    }).m_252987_(left + panelW - 70, y, 50, 16).m_253136_());
                } else {
                    // A missing number is shown as 0.
                    double cur = HordeJson.dbl(h, leaf, 0);
                    EditBox e = new EditBox(this.f_96547_, left + panelW - 90, y + 1, 70, 14, Component.m_237119_());
                    e.m_94199_(10);
                    // Accepts an optional minus, digits and a single dot or comma separator, so
                    // "-1,5" is allowed.
                    e.m_94153_(v -> v.isEmpty() || v.matches("-?\\d*[.,]?\\d*"));
                    // Set before the responder is attached, so filling the initial value does not
                    // mark the screen dirty.
                    e.m_94144_(fmt(cur));
                    e.m_94151_(v -> {
                        double d = parse(v.replace(',', '.'));
                        // Integer fields are rounded: "2.6" stores 3; real fields keep the parsed
                        // double.
                        if (f.kind() == 0) h.addProperty(leaf, (int) Math.round(d)); else h.addProperty(leaf, d);
                        dirty = true;
                        // Enables saving without a rebuild so the box keeps its focus while
                        // typing.
                        if (saveButton != null) saveButton.f_93623_ = true;
                    });
                    // Tooltip « que ça fait » : pris depuis <clé>_tip si défini, sinon aucun.
                    String tip = WSLang.t(f.key() + "_tip");
                    // A tip is attached only when the lookup returns something other than the raw
                    // key.
                    if (!tip.equals(f.key() + "_tip")) e.m_257544_(Tooltip.m_257550_(Component.m_237113_(tip)));
                    this.m_142416_(e);
                }
            }
            y += 18;
        }

        int by = top + panelH - 22;
        Button save = Button.m_253074_(Component.m_237113_(WSLang.t("blessed.save")), b -> {
            NetworkHandler.CHANNEL.sendToServer(
                    new BlessingEditorPackets.SaveSettings(this.settings.toString()));
            this.m_7379_(); // envoie la copie au serveur puis ferme directement
        }).m_252987_(left + 8, by, 100, 16).m_253136_();
        // Disabled until some edit sets dirty.
        save.f_93623_ = dirty;
        // Stored so edit callbacks can enable the button from the latest rebuild.
        saveButton = save;
        this.m_142416_(save);
        Button reset = Button.m_253074_(Component.m_237113_(WSLang.t("blessset.reset")), b -> {
            // Envoie un réglage vide au serveur puis ferme.
            NetworkHandler.CHANNEL.sendToServer(
                    new BlessingEditorPackets.SaveSettings(""));
            this.m_7379_();
        }).m_252987_(left + 112, by, 120, 16).m_253136_();
        reset.m_257544_(Tooltip.m_257550_(WSLang.c("blessset.reset_tip")));
        this.m_142416_(reset);
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                .m_252987_(left + panelW - 68, by, 60, 16).m_253136_());
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int old = scroll;
        // One wheel notch moves two rows; only the lower bound applies here, and m_7856_ clamps
        // the upper one.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * 2);
        if (scroll != old) m_7856_();
        // Always consumes the wheel event.
        return true;
    }

    @Override
    public void m_7379_() {
        // Save, reset and the close button all end here, returning to the screen that opened this
        // one.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(left, top, left + panelW, top + panelH, 0xEE101018);
        g.m_280653_(this.f_96547_, Component.m_237113_("\u00A7l" + WSLang.t("blessset.title")), left + panelW / 2, top + 8, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_("\u00A78" + WSLang.t("blessset.hint")), left + panelW / 2, top + 19, 0xAAAAAA);
        // Labels are drawn before super so the widgets render over them.
        for (Object[] l : labels) g.m_280488_(this.f_96547_, (String) l[2], (Integer) l[0], (Integer) l[1], 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
