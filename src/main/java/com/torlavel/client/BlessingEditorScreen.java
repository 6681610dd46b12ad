/*
 * Edits the blessing catalog held in a Gson snapshot (`data`) by working on a deep copy of one
 * category (`edit`). Clicking a row in the left list copies that category into `edit`. Field
 * widgets write straight into `edit` and call changed(), which sets `dirty` and updates the save,
 * settings and packs buttons. Every structural change calls the layout method, which clears the
 * labels and rebuilds every widget from the current state, so widget callbacks always point at the
 * objects of the latest pass. Save, delete and revert go to the server as packets, and the
 * server's answer comes back through refresh() and onResult().
 */
package com.torlavel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.horde.benediction.BlessingCatalog;
import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.BlessingEditorPackets;
import com.torlavel.network.HordeEditorPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Éditeur in-game du catalogue de bénédictions : CRUD de catégories + paliers par rareté.
 * Sérialise le modèle Gson en JSON pour l'envoyer au serveur.
 */
@OnlyIn(Dist.CLIENT)
public class BlessingEditorScreen extends Screen {

    /**
     * R_COLOR and R_RGB are indexed with positions into this array, so each of them needs at least
     * as many entries as it has.
     */
    private static final String[] RARITIES = BlessingCatalog.RARITIES;
    /** Code couleur + RGB par rareté. */
    private static final String[] R_COLOR = {"§f", "§9", "§d", "§e"};
    /**
     * Render combines these with 0xFF000000 to get opaque colours for the rarity squares.
     */
    private static final int[] R_RGB = {0xFFFFFF, 0x5555FF, 0xFF55FF, 0xFFFF55};
    /** Familles de bénédictions. */
    private static final String[] FAMILIES =
            {"attack", "defense", "mobility", "utility", "team", "pact", "stats", "curse"};
    /**
     * OPS and OP_LABEL are parallel: OP_LABEL[i] is the button text for OPS[i], and the operation
     * button moves to (i + 1) % OPS.length.
     */
    private static final String[] OPS = {"addition", "multiply_base", "multiply_total"};
    private static final String[] OP_LABEL = {"+", "×base", "×tot."};
    private static final int ROW_H = 12; // hauteur d'une ligne catégorie (liste de gauche)

    private final Screen parent;
    /**
     * The whole snapshot: the layout and render read its "categories" array, its "sources" object
     * and its "settings" object.
     */
    private JsonObject data;

    private int sel = -1;        // index dans la liste (-1 = aucune sélection ou brouillon non enregistré)
    private int listScroll = 0;  // décalage de défilement de la liste de gauche
    private int modScroll = 0;   // décalage de défilement de la liste de modificateurs de droite
    private int tier = 0;
    /**
     * A deep copy, so edits never touch `data`; changes reach `data` only through a fresh snapshot
     * passed to refresh().
     */
    private JsonObject edit;
    /**
     * The id under which the category is known to the server. An empty string marks a draft that
     * was never saved (new or duplicated). It is what Save, Delete and Revert send, and it locks
     * the id field.
     */
    private String editOldId = "";
    private boolean dirty = false;
    /**
     * Set by the first close attempt while dirty, so that the second attempt actually leaves.
     */
    private boolean confirmClose = false;
    /**
     * Holds the id armed by a first click on delete; only a second click with the same id sends
     * the packet.
     */
    private String pendingDelete = null; // schéma « confirmation puis action »
    private String pendingRevert = null;
    private String status = "";
    private Button saveBtn, gearBtn, packsBtn;

    private int left, top, W, H;
    /**
     * Cleared and refilled on each layout pass, then drawn in render because plain text is not a
     * widget.
     */
    private final List<Object[]> labels = new ArrayList<>(); // {x, y, text} dessinées dans render()

    public BlessingEditorScreen(Screen parent, JsonObject data) {
        super(Component.m_237113_(WSLang.t("blessed.title")));
        this.parent = parent;
        this.data = data;
    }

    // ---------- accès au modèle ----------

    private JsonArray cats() {
        return HordeJson.arr(data, "categories");
    }

    private String idOf(JsonObject o) {
        return HordeJson.str(o, "id", "");
    }

    /** Marqueur de source brut d'un id (ex. « CUSTOM » ou « OVERRIDE:N »). */
    private String sourceRaw(String id) {
        // A category with no entry in "sources" counts as "BASE44".
        return HordeJson.str(HordeJson.obj(data, "sources"), id, "BASE44");
    }

    /** Source seule (préfixe avant « : »). */
    private String sourceOf(String id) {
        String s = sourceRaw(id);
        // Example: "OVERRIDE:3" gives "OVERRIDE"; a marker without a colon is returned whole.
        return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
    }

    /** Nombre N d'un marqueur « OVERRIDE:N » (0 sinon). */
    private int modified(String id) {
        // Example: "OVERRIDE:3" gives 3, while "OVERRIDE:x" throws NumberFormatException and gives
        // 0.
        String s = sourceRaw(id);
        try {
            return s.contains(":") ? Integer.parseInt(s.substring(s.indexOf(':') + 1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An empty id means an unsaved draft. An OVERRIDE with a positive count shows that count in
     * the badge. Every other source, including the "BASE44" default, gets the base badge.
     */
    private String sourceTag(String id) {
        if (id == null || id.isEmpty()) return WSLang.t("ui.nouveau");
        return switch (sourceOf(id)) {
            case "CUSTOM" -> WSLang.t("[en jeu]");
            case "OVERRIDE" -> modified(id) > 0
                    ? WSLang.t("cfg.badge_modified", modified(id)) : WSLang.t("[modifié]");
            default -> WSLang.t("cfg.badge_base");
        };
    }

    /** Réinjecte un instantané frais (après une action serveur) et resélectionne la catégorie éditée si présente. */
    public void refresh(JsonObject fresh) {
        // The id is read from `edit` before it is cleared, so a draft that was saved under a new
        // id is found again. The match ignores case. If no category matches, nothing stays
        // selected.
        String keep = edit != null ? idOf(edit) : null;
        this.data = fresh;
        this.sel = -1;
        this.edit = null;
        this.editOldId = "";
        this.dirty = false;
        this.confirmClose = false;
        if (keep != null) {
            JsonArray a = cats();
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i).isJsonObject() && idOf(a.get(i).getAsJsonObject()).equalsIgnoreCase(keep)) {
                    select(i);
                    break;
                }
            }
        }
        this.m_7856_();
    }

    /**
     * Only sets the text; render draws it on every frame, so no relayout is needed.
     */
    public void onResult(HordeEditorPackets.Result result) {
        this.status = (result.ok ? "§a✔ " : "§c✘ ") + result.message;
    }

    // ---------- navigation / sélection ----------

    private void select(int i) {
        // An out-of-range index or a non-object entry is ignored and leaves the current state as
        // it was. Otherwise any pending delete, revert or close confirmation is dropped.
        JsonArray a = cats();
        if (i < 0 || i >= a.size() || !a.get(i).isJsonObject()) return;
        this.sel = i;
        this.edit = a.get(i).getAsJsonObject().deepCopy();
        this.editOldId = idOf(this.edit);
        this.dirty = false;
        this.confirmClose = false;
        this.modScroll = 0;
        this.pendingDelete = null;
        this.pendingRevert = null;
        this.tier = 0;
        // ouvre sur le premier palier présent
        for (int k = 0; k < RARITIES.length; k++) {
            if (tierObj(k) != null) { this.tier = k; break; }
        }
    }

    /** Marque l'édition en cours comme modifiée. */
    private void changed() {
        // Text fields call this without a relayout, so the buttons are updated here directly.
        // Settings and packs are turned off to match the layout's !dirty rule.
        this.dirty = true;
        this.confirmClose = false;
        if (saveBtn != null) saveBtn.f_93623_ = edit != null;
        if (gearBtn != null) gearBtn.f_93623_ = false;
        if (packsBtn != null) packsBtn.f_93623_ = false;
    }

    /** Objet {@code tiers} de la catégorie en cours d'édition. */
    private JsonObject tiers() {
        return HordeJson.obj(edit, "tiers");
    }

    /**
     * Returns null when nothing is being edited, when the rarity key is missing, or when its value
     * is not an object.
     */
    private JsonObject tierObj(int i) {
        return edit != null && tiers().has(RARITIES[i]) && tiers().get(RARITIES[i]).isJsonObject()
                ? tiers().getAsJsonObject(RARITIES[i]) : null;
    }

    private String rarityName(int i) {
        return WSLang.t("blessed.rarity." + RARITIES[i]);
    }

    // ---------- helpers ----------

    private String uniqueId(String base) {
        // The check ignores case. Example: if "X" and "x_2" exist, base "X" gives "X_3".
        String id = base;
        int n = 2;
        while (idExists(id)) id = base + "_" + n++;
        return id;
    }

    private boolean idExists(String id) {
        for (JsonElement e : cats()) {
            if (e.isJsonObject() && idOf(e.getAsJsonObject()).equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    private void label(int x, int y, String t) {
        labels.add(new Object[]{x, y, t});
    }

    /**
     * Every button is 16 px high and is registered with the screen. It is returned so callers can
     * set its active flag or tooltip.
     */
    private Button button(int x, int y, int w, String text, Runnable action) {
        return this.<Button>m_142416_(Button.m_253074_(Component.m_237113_(text), b -> action.run())
                .m_252987_(x, y, w, 16).m_253136_());
    }

    /**
     * Text is limited to 160 characters. The responder is attached after the initial value is set,
     * so filling the box does not call changed().
     */
    private EditBox text(int x, int y, int w, String v, Consumer<String> set) {
        EditBox e = new EditBox(this.f_96547_, x, y, w, 14, Component.m_237119_());
        e.m_94199_(160);
        e.m_94144_(v != null ? v : "");
        e.m_94151_(s -> { set.accept(s); changed(); });
        return this.<EditBox>m_142416_(e);
    }

    /** Champ numérique : n'accepte que chiffres/./,-. */
    private EditBox num(int x, int y, int w, String v, Consumer<String> set) {
        EditBox e = new EditBox(this.f_96547_, x, y, w, 14, Component.m_237119_());
        e.m_94199_(12);
        // Accepts partial input such as "-", "1,5" or "-.5", and rejects "1.2.3" or letters.
        // Commas become dots before the value is stored.
        e.m_94153_(s -> s.isEmpty() || s.matches("-?\\d*[.,]?\\d*"));
        e.m_94144_(v);
        e.m_94151_(s -> { set.accept(s.replace(',', '.')); changed(); });
        return this.<EditBox>m_142416_(e);
    }

    private static String fmt(double v) {
        // Prints whole numbers without a fraction: 3.0 gives "3" and 2.5 gives "2.5", with a
        // tolerance of 1e-9.
        return Math.abs(v - Math.round(v)) < 1e-9 ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }

    private static double parse(String s) {
        try {
            // "", "-" and any unparsable text such as "." or "-." all give 0, so half-typed input
            // still stores a number.
            return s.isEmpty() || s.equals("-") ? 0 : Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Lignes visibles du panneau gauche. */
    private int rows() {
        // Subtracts the 26 px header and the 24 px bottom bar, then divides by 12 px rows, with at
        // least 3 rows. Example: H = 310 gives (310 - 50) / 12 = 21 rows.
        return Math.max(3, (this.H - 26 - 24) / ROW_H);
    }

    // ---------- mise en page ----------

    @Override
    protected void m_7856_() {
        // The panel is capped at 520×310 and centred, and the bottom button row sits 22 px above
        // its lower edge.
        this.m_169413_();
        labels.clear();
        this.W = Math.min(this.f_96543_ - 8, 520);
        this.H = Math.min(this.f_96544_ - 8, 310);
        this.left = (this.f_96543_ - W) / 2;
        this.top = (this.f_96544_ - H) / 2;
        int by = top + H - 22;

        // --- zone gauche : liste des catégories ---
        button(left + 6, by, 22, "§a+", this::createNew);
        // The copy gets the id "<old>_COPIE" plus any uniqueness suffix. Clearing editOldId makes
        // the next save create a new category instead of overwriting the source.
        Button dup = button(left + 30, by, 40, WSLang.t("blessed.dupl"), () -> {
            if (edit == null) return;
            JsonObject c = edit.deepCopy();
            c.addProperty("id", uniqueId(idOf(edit) + "_COPIE"));
            c.addProperty("name", HordeJson.str(edit, "name", "") + " " + WSLang.t("blessed.copy_suffix"));
            this.edit = c;
            this.editOldId = "";
            this.sel = -1;
            changed();
            this.status = WSLang.t("blessed.copy_made");
            this.m_7856_();
        });
        dup.f_93623_ = edit != null;
        // When armed, the button shows "?" to say that the next click deletes.
        boolean armedDel = edit != null && !editOldId.isEmpty() && editOldId.equals(pendingDelete);
        Button del = button(left + 72, by, 22, armedDel ? "§c§l?" : "§c🗑", () -> {
            if (edit == null) return;
            // A draft exists only on the client, so deleting it just drops it without a server
            // call.
            if (editOldId.isEmpty()) { // vierge : on jette juste le brouillon
                this.edit = null;
                this.sel = -1;
                this.m_7856_();
                return;
            }
            // The list changes only once the server sends a fresh snapshot through refresh().
            if (editOldId.equals(pendingDelete)) {
                NetworkHandler.CHANNEL.sendToServer(new BlessingEditorPackets.Delete(editOldId));
                pendingDelete = null;
            } else {
                pendingDelete = editOldId;
                status = WSLang.t("ui.reclique_sur_pour_supprimer") + editOldId + " ».";
            }
            this.m_7856_();
        });
        del.f_93623_ = edit != null;
        // Annulation des modifications d'une catégorie OVERRIDE (confirmation par second clic).
        boolean revertable = edit != null && !editOldId.isEmpty() && "OVERRIDE".equals(sourceOf(editOldId));
        boolean armedRev = revertable && editOldId.equals(pendingRevert);
        Button revert = button(left + 96, by, 22, armedRev ? "§e§l?" : "§e↺", () -> {
            if (!revertable) return;
            if (editOldId.equals(pendingRevert)) {
                NetworkHandler.CHANNEL.sendToServer(new BlessingEditorPackets.Revert(editOldId));
                pendingRevert = null;
            } else {
                pendingRevert = editOldId;
                status = WSLang.t("cfg.revert_confirm", editOldId);
            }
            this.m_7856_();
        });
        revert.f_93623_ = revertable;
        revert.m_257544_(Tooltip.m_257550_(WSLang.c("cfg.revert_tip")));
        // Sends a Revert with an empty id instead of a category id. The button's active flag is
        // never set here.
        Button readd = button(left + 120, by, 36, "↺ ✖",
                () -> NetworkHandler.CHANNEL.sendToServer(new BlessingEditorPackets.Revert("")));
        readd.m_257544_(Tooltip.m_257550_(WSLang.c("blessed.restore_tip")));

        // --- réglages globaux des bénédictions ---
        Button gear = gearBtn = button(left + W - 92, top + 6, 86, "§e⚙ " + WSLang.t("blessset.btn"),
                () -> this.f_96541_.m_91152_(new BlessingSettingsScreen(
                        this, HordeJson.obj(data, "settings").deepCopy())));
        gear.f_93623_ = !dirty; // indisponible tant qu'il reste des modifications non sauvées
        gear.m_257544_(Tooltip.m_257550_(WSLang.c("blessset.btn_tip")));

        // --- écran des packs ---
        Button packBtn = packsBtn = button(left + W - 182, top + 6, 86, "§b📦 " + WSLang.t("blesspack.btn"),
                () -> this.f_96541_.m_91152_(new BlessingPackScreen(this, data)));
        packBtn.f_93623_ = !dirty; // indisponible tant qu'il reste des modifications non sauvées
        packBtn.m_257544_(Tooltip.m_257550_(WSLang.c("blesspack.btn_tip")));

        // --- zone droite : édition de la catégorie sélectionnée ---
        int x0 = left + 162;
        int fw = left + W - 8 - x0;
        // Enabled only while an edited category has unsaved changes.
        Button save = saveBtn = button(x0, by, 110, WSLang.t("blessed.save"), this::save);
        save.f_93623_ = edit != null && dirty;
        button(x0 + 114, by, 60, WSLang.t("ui.fermer"), this::m_7379_);
        if (edit == null) {
            label(x0, top + 40, WSLang.t("blessed.hint_select"));
            label(x0, top + 54, WSLang.t("blessed.hint_tiers"));
            return;
        }
        buildCategory(x0, fw);
    }

    /**
     * y moves down by fixed steps per section. The callbacks capture `e` and the tier object `t`
     * of this pass, and each relayout replaces them with fresh widgets.
     */
    private void buildCategory(int x0, int fw) {
        JsonObject e = edit;
        int lw = 66; // libellé
        int y = top + 26;
        boolean existing = !editOldId.isEmpty();

        // 1) en-tête de catégorie
        label(x0, y + 3, WSLang.t("blessed.id"));
        EditBox idBox = text(x0 + lw, y, 130, idOf(e),
                v -> e.addProperty("id", v.trim().toUpperCase().replace(' ', '_')));
        // Only drafts can change their id, because editOldId is the key the server uses for an
        // existing category.
        idBox.m_94186_(!existing); // l'id est verrouillé sur une catégorie existante
        label(x0 + lw + 136, y + 3, "§8" + sourceTag(editOldId));
        y += 18;
        label(x0, y + 3, WSLang.t("blessed.name"));
        text(x0 + lw, y, Math.min(fw - lw, 260), HordeJson.str(e, "name", ""),
                v -> e.addProperty("name", v));
        y += 18;
        label(x0, y + 3, WSLang.t("blessed.icon"));
        text(x0 + lw, y, 40, HordeJson.str(e, "icon", ""), v -> e.addProperty("icon", v));
        String fam = HordeJson.str(e, "family", "utility");
        // An unknown family leaves i at 0, so the next click sets FAMILIES[1], "defense".
        button(x0 + lw + 46, y - 1, 140, WSLang.t("blessed.family") + " " + WSLang.t("blessed.family." + fam), () -> {
            int i = 0;
            for (int k = 0; k < FAMILIES.length; k++) if (FAMILIES[k].equals(fam)) i = k;
            e.addProperty("family", FAMILIES[(i + 1) % FAMILIES.length]);
            changed();
            this.m_7856_();
        });
        y += 18;
        label(x0, y + 3, WSLang.t("blessed.desc"));
        text(x0 + lw, y, Math.min(fw - lw, 330), HordeJson.str(e, "description", ""),
                v -> e.addProperty("description", v));
        y += 24;

        // 2) sélecteur de rareté + toggle d'activation + points de statut
        JsonObject t = tierObj(tier);
        // Wraps around: from tier 0, ◀ goes to the last rarity.
        button(x0, y - 1, 18, "◀", () -> { tier = (tier + RARITIES.length - 1) % RARITIES.length; modScroll = 0; m_7856_(); });
        label(x0 + 24, y + 3, R_COLOR[tier] + "§l" + rarityName(tier));
        button(x0 + 100, y - 1, 18, "▶", () -> { tier = (tier + 1) % RARITIES.length; modScroll = 0; m_7856_(); });
        boolean present = t != null;
        // A tier with no "enabled" key counts as enabled.
        boolean enabled = present && HordeJson.bool(t, "enabled", true);
        String toggle = !present ? "§7✘ " + WSLang.t("blessed.tier_none")
                : enabled ? "§a✔ " + WSLang.t("blessed.tier_on")
                : "§c✘ " + WSLang.t("blessed.tier_off");
        button(x0 + 124, y - 1, 170, toggle, this::toggleTier);
        StringBuilder dots = new StringBuilder();
        for (int k = 0; k < RARITIES.length; k++) {
            JsonObject tk = tierObj(k);
            boolean on = tk != null && HordeJson.bool(tk, "enabled", true);
            dots.append(on ? R_COLOR[k] + "■ " : "§8□ ");
        }
        label(x0 + 300, y + 3, dots.toString());
        y += 22;

        // A missing tier shows only this hint; the toggle button creates it.
        if (!present) {
            label(x0, y, WSLang.t("blessed.no_tier"));
            return;
        }

        // 3) nom du palier (override optionnel)
        label(x0, y + 3, WSLang.t("blessed.tier_name"));
        EditBox nb = text(x0 + lw + 20, y, Math.min(fw - lw - 20, 300), HordeJson.str(t, "name", ""), v -> {
            // A blank name removes the key, so the automatic name applies.
            if (v.isBlank()) t.remove("name"); else t.addProperty("name", v);
        });
        nb.m_257771_(Component.m_237113_("§7" + WSLang.t("blessed.auto")));
        y += 18;

        // 4) soin accordé à ce palier
        label(x0, y + 3, WSLang.t("blessed.heal"));
        num(x0 + lw + 20, y, 40, String.valueOf(HordeJson.num(t, "heal", 0)),
                v -> t.addProperty("heal", (int) Math.round(parse(v))));
        y += 22;

        // 4b) effets du palier
        label(x0, y + 3, "§b" + WSLang.t("blessed.fx.title"));
        // The effect type list follows the key order of PARAMS, and fxAddIdx is clamped into it on
        // every pass.
        java.util.List<String> fxTypes = new java.util.ArrayList<>(BlessingEffects.PARAMS.keySet());
        fxAddIdx = Math.max(0, Math.min(fxAddIdx, fxTypes.size() - 1));
        button(x0 + lw + 20, y - 1, 150, "§7" + WSLang.t("blessed.fx_type") + " §f"
                        + WSLang.t("blessed.fxname." + fxTypes.get(fxAddIdx)), () -> {
            fxAddIdx = (fxAddIdx + 1) % fxTypes.size();
            m_7856_();
        }).m_257544_(Tooltip.m_257550_(Component.m_237113_(WSLang.t("blessed.fxdesc." + fxTypes.get(fxAddIdx)))));
        button(x0 + lw + 174, y - 1, 70, "§a+ " + WSLang.t("blessed.fx_add"), () -> {
            // A new effect starts with the default value of each parameter of its type.
            JsonObject fx = new JsonObject();
            String ty = fxTypes.get(fxAddIdx);
            fx.addProperty("type", ty);
            for (BlessingEffects.ParamDef pd : BlessingEffects.PARAMS.get(ty))
                fx.addProperty(pd.key(), pd.def());
            HordeJson.arr(t, "effects").add(fx);
            changed();
            m_7856_();
        });
        y += 20;
        // If the tier has no effects, a detached empty array is used, so showing the tier adds no
        // key.
        JsonArray fxs = t.has("effects") && t.get("effects").isJsonArray()
                ? t.getAsJsonArray("effects") : new JsonArray();
        for (int fi = 0; fi < fxs.size(); fi++) {
            if (!fxs.get(fi).isJsonObject()) continue;
            // The index is captured per row; removal shifts later rows, so a relayout follows.
            int fidx = fi;
            JsonObject fx = fxs.get(fi).getAsJsonObject();
            String ty = HordeJson.str(fx, "type", "?");
            boolean known = BlessingEffects.PARAMS.containsKey(ty);
            Button hb = button(x0, y - 1, 150,
                    "§b" + (known ? WSLang.t("blessed.fxname." + ty) : ty), () -> {});
            if (known) hb.m_257544_(Tooltip.m_257550_(Component.m_237113_(WSLang.t("blessed.fxdesc." + ty))));
            if (known) label(x0 + 156, y + 3, "§7" + WSLang.t("blessed.fxshort." + ty));
            button(x0 + 304, y - 1, 16, "§c✕", () -> {
                fxs.remove(fidx);
                // Removing the last effect also removes the "effects" key.
                if (fxs.size() == 0) t.remove("effects");
                changed();
                m_7856_();
            });
            y += 18;
            int px = x0;
            // Unknown types show their raw name and no parameter fields. Parameters sit side by
            // side: label width + 4, a 44 px box, then a step of label width + 50.
            if (known) for (BlessingEffects.ParamDef pd : BlessingEffects.PARAMS.get(ty)) {
                label(px, y + 3, "§8" + WSLang.t("blessed.fxs." + pd.key()));
                int lwid = f_96547_.m_92895_(WSLang.t("blessed.fxs." + pd.key())) + 4;
                EditBox pb = num(px + lwid, y, 44, fmt(HordeJson.dbl(fx, pd.key(), pd.def())),
                        v -> fx.addProperty(pd.key(), parse(v)));
                pb.m_257544_(Tooltip.m_257550_(Component.m_237113_(WSLang.t("blessed.fxp." + pd.key()))));
                px += lwid + 50;
            }
            y += 20;
        }
        y += 2;

        // 5) modificateurs d'attributs du palier (défilant)
        label(x0, y + 3, "§6" + WSLang.t("blessed.mods"));
        // A new modifier starts as +1 max health by addition, like the defaults in toggleTier and
        // createNew.
        button(x0 + lw + 20, y - 1, 90, "§a+ " + WSLang.t("blessed.add_mod"), () -> {
            JsonObject m = new JsonObject();
            m.addProperty("attribute", "minecraft:generic.max_health");
            m.addProperty("amount", 1);
            m.addProperty("operation", "addition");
            HordeJson.arr(t, "modifiers").add(m);
            changed();
            m_7856_();
        });
        // Replaces this tier's modifiers and heal with those of the previous rarity. Effects and
        // the tier name are kept.
        Button prev = button(x0 + lw + 114, y - 1, 170, WSLang.t("blessed.copy_prev"), () -> {
            JsonObject p = tierObj(tier - 1);
            if (p == null) return;
            t.add("modifiers", HordeJson.arr(p, "modifiers").deepCopy());
            t.addProperty("heal", HordeJson.num(p, "heal", 0));
            changed();
            m_7856_();
        });
        prev.f_93623_ = tier > 0 && tierObj(tier - 1) != null;
        y += 20;
        JsonArray mods = HordeJson.arr(t, "modifiers");
        // One 18 px row per modifier fits above a 30 px bottom margin, with at least one row.
        // modScroll is clamped to [0, size - rows]; with 7 modifiers and 4 rows the maximum is 3.
        int rows = Math.max(1, (top + H - 30 - y) / 18);
        modScroll = Math.max(0, Math.min(modScroll, Math.max(0, mods.size() - rows)));
        for (int i = 0; i < rows && i + modScroll < mods.size(); i++) {
            int idx = i + modScroll;
            if (!mods.get(idx).isJsonObject()) continue;
            JsonObject m = mods.get(idx).getAsJsonObject();
            int ry = y + i * 18;
            String attr = HordeJson.str(m, "attribute", "");
            // The tooltip is built from the attribute as it was at layout time, so it does not
            // follow typing until the next relayout.
            EditBox ab = text(x0, ry, 150, attr, v -> m.addProperty("attribute", v.trim()));
            Attribute a = BlessingCatalog.attribute(attr);
            ab.m_257544_(Tooltip.m_257550_(Component.m_237113_(a != null
                    ? Component.m_237115_(a.m_22087_()).getString()
                    : WSLang.t("blessed.attr_unknown"))));
            // The picker's callback writes the chosen id into this same modifier object and marks
            // the edit as changed.
            button(x0 + 153, ry - 1, 24, "…", () ->
                    this.f_96541_.m_91152_(new AttributePickerScreen(
                            this, attr, id -> { m.addProperty("attribute", id); changed(); })));
            num(x0 + 180, ry, 50, fmt(HordeJson.dbl(m, "amount", 0)),
                    v -> m.addProperty("amount", parse(v)));
            String op = HordeJson.str(m, "operation", "addition");
            int oi = 0;
            // An unknown operation keeps index 0, so it shows "+" and the first click sets
            // "multiply_base".
            for (int k = 0; k < OPS.length; k++) if (OPS[k].equals(op)) oi = k;
            final int fi = oi;
            Button ob = button(x0 + 234, ry - 1, 46, OP_LABEL[oi], () -> {
                m.addProperty("operation", OPS[(fi + 1) % OPS.length]);
                changed();
                m_7856_();
            });
            ob.m_257544_(Tooltip.m_257550_(WSLang.c("blessed.op_tip")));
            button(x0 + 284, ry - 1, 16, "§c✕", () -> {
                mods.remove(idx);
                changed();
                m_7856_();
            });
        }
        if (mods.size() > rows) {
            // Scrolls a whole page at a time. ▼ does not clamp, because the next pass clamps
            // modScroll.
            button(x0 + 304, y - 1, 14, "▲", () -> { modScroll = Math.max(0, modScroll - rows); m_7856_(); }).f_93623_ = modScroll > 0;
            button(x0 + 304, y + (rows - 1) * 18 - 1, 14, "▼", () -> { modScroll += rows; m_7856_(); }).f_93623_ = modScroll + rows < mods.size();
        }
        if (mods.size() == 0) label(x0, y + 3, "§8" + WSLang.t("blessed.no_mods"));
    }

    /**
     * Kept as a field outside buildCategory so the chosen type survives the relayout that each
     * click triggers.
     */
    private int fxAddIdx = 0; // type d'effet sélectionné à la création (hors buildCategory : clic → relayout)

    /** Active/désactive le palier courant ; le crée en copiant le palier précédent si besoin. */
    private void toggleTier() {
        // A missing tier is created enabled. It takes a deep copy of the previous rarity's
        // modifiers and heal, or +1 max health and heal 0 at the first rarity or after a gap.
        JsonObject t = tierObj(tier);
        if (t == null) {
            // Le créer : il hérite des modificateurs du palier juste avant, sinon de santé max.
            JsonObject nt = new JsonObject();
            nt.addProperty("enabled", true);
            JsonObject p = tier > 0 ? tierObj(tier - 1) : null;
            if (p != null) {
                nt.add("modifiers", HordeJson.arr(p, "modifiers").deepCopy());
                nt.addProperty("heal", HordeJson.num(p, "heal", 0));
            } else {
                JsonArray ms = new JsonArray();
                JsonObject m = new JsonObject();
                m.addProperty("attribute", "minecraft:generic.max_health");
                m.addProperty("amount", 1);
                m.addProperty("operation", "addition");
                ms.add(m);
                nt.add("modifiers", ms);
                nt.addProperty("heal", 0);
            }
            tiers().add(RARITIES[tier], nt);
        } else {
            // An existing tier flips its flag; a missing key counts as true, so the first flip
            // sets false.
            t.addProperty("enabled", !HordeJson.bool(t, "enabled", true));
        }
        changed();
        m_7856_();
    }

    /**
     * Builds a draft with one enabled COMMON tier and an id derived from "NOUVELLE". editOldId
     * stays empty until the server confirms through refresh.
     */
    private void createNew() {
        JsonObject c = new JsonObject();
        c.addProperty("id", uniqueId("NOUVELLE"));
        c.addProperty("name", WSLang.t("blessed.new_name"));
        c.addProperty("icon", "✨");
        c.addProperty("description", "");
        c.addProperty("family", "utility");
        JsonObject ts = new JsonObject();
        JsonObject t = new JsonObject();
        t.addProperty("enabled", true);
        JsonArray ms = new JsonArray();
        JsonObject m = new JsonObject();
        m.addProperty("attribute", "minecraft:generic.max_health");
        m.addProperty("amount", 1);
        m.addProperty("operation", "addition");
        ms.add(m);
        t.add("modifiers", ms);
        t.addProperty("heal", 0);
        ts.add("COMMON", t);
        c.add("tiers", ts);
        this.edit = c;
        this.editOldId = "";
        this.sel = -1;
        this.tier = 0;
        changed();
        this.status = WSLang.t("blessed.new_made");
        this.m_7856_();
    }

    private void save() {
        // Does nothing without unsaved changes. An empty editOldId tells the server it is a new
        // category. dirty stays true until refresh() installs the server's snapshot.
        if (edit == null || !dirty) return;
        NetworkHandler.CHANNEL.sendToServer(new BlessingEditorPackets.Save(editOldId, edit.toString()));
        status = WSLang.t("blessed.sending");
    }

    // ---------- rendu ----------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Draws the panel, an accent bar and the title; a red dot after the title means unsaved
        // changes.
        this.m_280273_(g);
        g.m_280509_(left, top, left + W, top + H, 0xF0101418);
        g.m_280509_(left, top, left + W, top + 2, 0xFFF59E0B);
        g.m_280056_(this.f_96547_, "§e🙏 " + WSLang.t("blessed.title") + (dirty ? " §c●" : ""), left + 8, top + 8, 0xFFFFFF, false);

        // liste des catégories (panneau gauche)
        int lx = left + 6;
        int ly = top + 26;
        int lw = 150;
        int rows = rows();
        // The background height follows rows(), the same count that the mouse click uses.
        g.m_280509_(lx - 1, ly - 1, lx + lw + 1, ly + rows * ROW_H + 1, 0x88000000);
        JsonArray a = cats();
        for (int r = 0; r < rows && r + listScroll < a.size(); r++) {
            if (!a.get(r + listScroll).isJsonObject()) continue;
            JsonObject c = a.get(r + listScroll).getAsJsonObject();
            int ry = ly + r * ROW_H;
            // A row is highlighted by list index, or by matching a saved id after sel was reset.
            boolean cur = sel == r + listScroll
                    || (edit != null && !editOldId.isEmpty() && idOf(c).equals(editOldId));
            if (cur) g.m_280509_(lx, ry, lx + lw, ry + ROW_H, 0xFF3A3A55);
            else if (mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW_H) g.m_280509_(lx, ry, lx + lw, ry + ROW_H, 0x44FFFFFF);
            String src = sourceOf(idOf(c));
            // "+" marks categories created in game and "*" marks overridden ones.
            String mark = src.equals("CUSTOM") ? "§a+ " : src.equals("OVERRIDE") ? "§e* " : "";
            // The name is cut to lw - 52 px, which leaves room for the rarity squares on the
            // right.
            String name = this.f_96547_.m_92834_(WSLang.t(HordeJson.str(c, "name", idOf(c))), lw - 52);
            g.m_280056_(this.f_96547_, mark + "§f" + HordeJson.str(c, "icon", "") + " " + name,
                    lx + 2, ry + 2, 0xFFFFFF, false);
            // mini-points par rareté : pleins pour les paliers activés
            JsonObject ts = HordeJson.obj(c, "tiers");
            for (int k = 0; k < RARITIES.length; k++) {
                boolean on = ts.has(RARITIES[k]) && ts.get(RARITIES[k]).isJsonObject()
                        && HordeJson.bool(ts.getAsJsonObject(RARITIES[k]), "enabled", true);
                // Each 7 px square is 10 px from the next, starting 42 px from the list's right
                // edge.
                int dx = lx + lw - 42 + k * 10;
                g.m_280509_(dx, ry + 3, dx + 7, ry + 10, on ? 0xFF000000 | R_RGB[k] : 0xFF303030);
            }
        }
        // Example: listScroll 0, 21 rows and 30 categories show "1–21/30".
        if (a.size() > rows) {
            g.m_280056_(this.f_96547_, "§8" + (listScroll + 1) + "–" + Math.min(a.size(), listScroll + rows) + "/" + a.size(),
                    lx, ly + rows * ROW_H + 3, 0xFFFFFF, false);
        }
        g.m_280509_(left + 158, top + 24, left + 159, top + H - 26, 0x55FFFFFF);

        // Labels are drawn before super, so widgets paint over them.
        for (Object[] l : labels) g.m_280056_(this.f_96547_, (String) l[2], (Integer) l[0], (Integer) l[1], 0xFFFFFF, false);
        if (!status.isEmpty()) {
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, W - 360), left + 162 + 180, top + H - 18, 0xFFFFFF, false);
        }
        super.m_88315_(g, mx, my, pt);
    }

    // ---------- entrées ----------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The row is (my - ly) / 12. Selecting another row drops unsaved edits and only warns
        // through the status line.
        int lx = left + 6;
        int ly = top + 26;
        int lw = 150;
        if (button == 0 && mx >= lx && mx < lx + lw && my >= ly) {
            int r = (int) ((my - ly) / ROW_H);
            int i = r + listScroll;
            if (r < rows() && i < cats().size()) {
                if (dirty && edit != null) status = WSLang.t("blessed.unsaved_switch");
                select(i);
                m_7856_();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Left of the divider, the list scrolls one row and is clamped here; it needs no relayout
        // because render draws it. On the right, modScroll only gets a lower bound here, and the
        // relayout clamps the upper end.
        if (mx < left + 158) {
            int max = Math.max(0, cats().size() - rows());
            listScroll = Math.max(0, Math.min(max, listScroll - (int) Math.signum(delta)));
        } else if (edit != null) {
            modScroll = Math.max(0, modScroll - (int) Math.signum(delta));
            m_7856_();
        }
        return true;
    }

    @Override
    public void m_7379_() {
        // The first close attempt with unsaved changes only arms confirmClose and warns; changed()
        // disarms it.
        if (dirty && !confirmClose) {
            confirmClose = true;
            status = WSLang.t("blessed.unsaved");
            return;
        }
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
