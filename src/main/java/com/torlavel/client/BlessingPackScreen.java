/*
 * Lets the player export the checked blessing content of the current game into a named pack, or
 * import a pack, by sending one PackAction to the server. The constructor turns the server's JSON
 * into the exportable entries (items) and the existing pack names (packs), with every entry
 * checked. The layout method m_7856_ throws away and rebuilds every widget after each toggle,
 * scroll or pack pick, so all lasting state is kept in fields (name, overwrite, scroll, picked).
 * Rendering draws the panel plus the text rows collected in labelRows during the last rebuild.
 */
package com.torlavel.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.horde.benediction.CustomBlessingStore;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.BlessingEditorPackets;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Gérer les packs de bénédictions, depuis le contenu de la partie (le serveur envoie les
 * catégories modifiées/créées, si les réglages sont modifiés, le nombre de bases supprimées,
 * et la liste des packs déjà présents).
 *
 * <p>Exporter / importer ne prennent que les cases cochées.
 */
@OnlyIn(Dist.CLIENT)
public class BlessingPackScreen extends net.minecraft.client.gui.screens.Screen {

    private final Screen parent;
    private final java.util.List<String> packs = new java.util.ArrayList<>();
    /** Contenu de la partie : identifiant → libellé (les entrées spéciales @settings / @deleted y sont). */
    private final java.util.Map<String, String> items = new java.util.LinkedHashMap<>();
    /**
     * Identifiers of checked entries; insertion order is kept, so the list sent to the server
     * follows display order.
     */
    private final java.util.Set<String> picked = new java.util.LinkedHashSet<>();

    private String name = "";
    private boolean overwrite = false;
    /**
     * Index of the first visible row; it is clamped on every rebuild, not when it changes.
     */
    private int scroll = 0;

    private int left, top, W, H;
    private Button exportBtn;
    private Button importBtn;

    public BlessingPackScreen(Screen parent, JsonObject data) {
        super(net.minecraft.network.chat.Component.m_237113_(WSLang.t("blesspack.title")));
        this.parent = parent;

        // Non-primitive elements of "packs" are skipped silently.
        for (JsonElement pe : com.torlavel.horde.editor.HordeJson.arr(data, "packs")) {
            if (pe.isJsonPrimitive()) {
                packs.add(pe.getAsString());
            }
        }

        // Ce que cette partie peut exporter : uniquement le modifié/créé.
        JsonObject sources = com.torlavel.horde.editor.HordeJson.obj(data, "sources");
        for (JsonElement ce : com.torlavel.horde.editor.HordeJson.arr(data, "categories")) {
            if (!ce.isJsonObject()) {
                continue;
            }
            JsonObject c = ce.getAsJsonObject();
            String id = com.torlavel.horde.editor.HordeJson.str(c, "id", "");
            // An id absent from "sources" gets the default value, which matches neither branch
            // below, so that category is not offered for export.
            String src = com.torlavel.horde.editor.HordeJson.str(sources, id, "BASE44");
            if (src.equals("CUSTOM")) {
                items.put(id, "§f" + com.torlavel.horde.editor.HordeJson.str(c, "name", id)
                        + " §8" + WSLang.t("blesspack.tag_created"));
            } else if (src.startsWith("OVERRIDE:") && !src.equals("OVERRIDE:0")) {
                items.put(id, "§f" + com.torlavel.horde.editor.HordeJson.str(c, "name", id)
                        + " §8" + WSLang.t("blesspack.tag_modified", src.substring("OVERRIDE:".length())));
            }
        }
        if (com.torlavel.horde.editor.HordeJson.bool(data, "settingsModified", false)) {
            items.put("@settings", "§e⚙ " + WSLang.t("blesspack.item_settings"));
        }
        // The deletions entry is listed only for a positive count; zero or a missing field adds
        // nothing.
        int del = com.torlavel.horde.editor.HordeJson.num(data, "deletedCount", 0);
        if (del > 0) {
            items.put("@deleted",
                    "§c🗑 " + WSLang.t("blesspack.item_deleted", del));
        }

        // Tout est coché par défaut.
        picked.addAll(items.keySet());
    }

    private int visibleRows() {
        // Space left under the header (112) and above the close button (28), in 16-pixel rows,
        // with at least 3; for H = 300 that gives (300 - 140) / 16 = 10 rows.
        return Math.max(3, (H - 112 - 28) / 16);
    }

    @Override
    protected void m_7856_() {
        // Widgets are cleared, and labelRows with them, because each rebuild adds all of them
        // again.
        this.m_169413_();
        labelRows.clear();

        // The panel is capped at 340 by 300, keeps 8 pixels off the window edges, and is centred.
        W = Math.min(this.f_96543_ - 8, 340);
        H = Math.min(this.f_96544_ - 8, 300);
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;

        // Nom du pack (caractères de nom de fichier seulement).
        net.minecraft.client.gui.components.EditBox box =
                new net.minecraft.client.gui.components.EditBox(this.f_96547_, left + 10, top + 44, W - 20, 16,
                        net.minecraft.network.chat.Component.m_237119_());
        box.m_94199_(40);
        // The filter rejects any edit that would put characters other than letters, digits, '_' or
        // '-' in the box.
        box.m_94153_(s -> s.matches("[A-Za-z0-9_-]*"));
        // Puts the typed or picked name back after a rebuild, since the box is recreated each
        // time.
        box.m_94144_(name);
        // Typing updates only the field and the button states; no rebuild, so the box keeps focus.
        box.m_94151_(s -> {
            name = s;
            refreshButtons();
        });
        box.m_257771_(net.minecraft.network.chat.Component.m_237113_("§7" + WSLang.t("blesspack.name_hint")));
        this.m_142416_(box);

        exportBtn = Button.m_253074_(net.minecraft.network.chat.Component.m_237113_("§a" + WSLang.t("blesspack.export")),
                        b -> send((byte) 0))
                .m_252987_(left + 10, top + 66, 96, 18)
                .m_257505_(Tooltip.m_257550_(WSLang.c("blesspack.export_tip")))
                .m_253136_();
        this.m_142416_(exportBtn);
        // Action codes sent: 0 export, 1 import, 2 import with overwrite.
        importBtn = Button.m_253074_(net.minecraft.network.chat.Component.m_237113_("§b" + WSLang.t("blesspack.import")),
                        b -> send(overwrite ? (byte) 2 : (byte) 1))
                .m_252987_(left + 110, top + 66, 96, 18)
                .m_257505_(Tooltip.m_257550_(WSLang.c("blesspack.import_tip")))
                .m_253136_();
        this.m_142416_(importBtn);
        this.m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_(
                                (overwrite ? "§e✔ " : "§7") + WSLang.t("blesspack.overwrite")),
                        b -> {
                            // Rebuild after toggling so this button's label shows the new check
                            // mark.
                            overwrite = !overwrite;
                            m_7856_();
                        })
                .m_252987_(left + 210, top + 66, W - 220, 18)
                .m_257505_(Tooltip.m_257550_(WSLang.c("blesspack.overwrite_tip")))
                .m_253136_());
        // Called once both buttons exist; the null checks in refreshButtons cover the name
        // responder firing earlier.
        refreshButtons();

        // Une liste défilante : d'abord ce qu'on peut exporter, puis les packs existants.
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        // Each row is {kind, text, key}: "h" header, "t" plain text, "i" checkable entry, "p"
        // existing pack.
        rows.add(new Object[]{"h", "§6" + WSLang.t("blesspack.what"), null});
        if (items.isEmpty()) {
            rows.add(new Object[]{"t", "§7" + WSLang.t("blesspack.nothing"), null});
        }
        for (java.util.Map.Entry<String, String> e : items.entrySet()) {
            rows.add(new Object[]{"i", e.getValue(), e.getKey()});
        }
        rows.add(new Object[]{"h", "§6" + WSLang.t(packs.isEmpty() ? "blesspack.none" : "blesspack.found"), null});
        for (String n : packs) {
            rows.add(new Object[]{"p", "§f" + n, n});
        }
        int vis = visibleRows();
        // Keeps the last page full; with 12 rows and 10 visible, scroll stays between 0 and 2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - vis)));
        int y = top + 92;
        for (int i = 0; i < vis && i + scroll < rows.size(); i++, y += 16) {
            Object[] r = rows.get(i + scroll);
            String type = (String) r[0];
            String text = (String) r[1];
            String key = (String) r[2];
            switch (type) {
                case "h", "t" ->
                        labelRows.add(new Object[]{left + 10, y + 3, text});
                case "i" -> this.m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_(
                                        (picked.contains(key) ? "§a✔ " : "§7☐ ") + text),
                                b -> {
                                    // remove returns false when the key was absent, so the same
                                    // click both unchecks and checks.
                                    if (!picked.remove(key)) {
                                        picked.add(key);
                                    }
                                    m_7856_();
                                })
                        .m_252987_(left + 10, y, W - 20, 14).m_253136_());
                // Clicking a pack copies its name into the name field; the rebuild shows it in the
                // box and updates the buttons.
                default -> this.m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_(text),
                                b -> {
                                    name = key;
                                    m_7856_();
                                })
                        .m_252987_(left + 10, y, W - 20, 14).m_253136_());
            }
        }

        this.m_142416_(Button.m_253074_(
                        net.minecraft.network.chat.Component.m_237113_(WSLang.t("ui.fermer")), b -> m_7379_())
                .m_252987_(left + W / 2 - 40, top + H - 22, 80, 16).m_253136_());
    }

    /**
     * Text rows to draw, each {x, y, text}, filled by the layout method.
     */
    private final java.util.List<Object[]> labelRows = new java.util.ArrayList<>();

    private void refreshButtons() {
        boolean named = CustomBlessingStore.validPackName(name);
        if (exportBtn != null) {
            // Export needs a valid name and at least one checked entry; import needs only the
            // name, since nothing checked is required to read a pack.
            exportBtn.f_93623_ = named && !picked.isEmpty();
        }
        if (importBtn != null) {
            importBtn.f_93623_ = named;
        }
    }

    private void send(byte action) {
        // Sends a copy of the checked ids, then returns to the parent screen without waiting for a
        // reply.
        NetworkHandler.CHANNEL.sendToServer(
                new BlessingEditorPackets.PackAction(action, name, new java.util.ArrayList<>(picked)));
        this.m_7379_();
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int old = scroll;
        // One row per wheel notch whatever the delta size; only the lower bound is kept here, and
        // the rebuild pulls any overshoot back to the last page.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        if (scroll != old) {
            m_7856_();
        }
        // The scroll event is always consumed, even at the top.
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the screen that opened this one.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // Translucent dark backdrop behind the whole panel.
        g.m_280509_(left, top, left + W, top + H, 0xEE101018);
        g.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237113_(
                        "§l" + WSLang.t("blesspack.title")),
                left + W / 2, top + 8, 0xFFFFFF);
        g.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237113_(
                        "§8" + WSLang.t("blesspack.hint")),
                left + W / 2, top + 22, 0xAAAAAA);
        g.m_280488_(this.f_96547_, "§6" + WSLang.t("blesspack.name"), left + 10, top + 34, 0xFFFFFF);
        // Labels are drawn before super so widgets render on top of them.
        for (Object[] l : labelRows) {
            g.m_280488_(this.f_96547_, (String) l[2], (int) l[0], (int) l[1], 0xFFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }
}
