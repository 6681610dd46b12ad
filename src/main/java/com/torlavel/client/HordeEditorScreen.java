/*
 * Lets an operator edit the server's horde, creature, skill and chest lists as JSON trees and send
 * changes back. The screen holds a snapshot `data` from the server and a deep copy `edit` of the
 * selected entry; every edit goes into `edit` and sets `dirty`, and only save sends it, keyed by
 * section and the name the entry had when selected (`editOld`). Each change of view clears all
 * widgets and rebuilds the layout from `section`, `sel`, `path`, the scroll offsets and
 * `showRooms`, while plain text goes into `labels` and is drawn each frame. While `dirty` is set,
 * switching section, picking another entry, creating, refreshing and blessings are blocked. Server
 * replies come in through refresh, onResult and the static receiveRooms.
 */
package com.torlavel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlavel.client.roulette.ChestParticlePreview;
import com.torlavel.client.roulette.ChestPreview;
import com.torlavel.client.roulette.MedallionTextures;
import com.torlavel.client.roulette.RoulettePresets;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.roulette.CustomChestData;
import com.torlavel.horde.roulette.RouletteAnim;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.roulette.RouletteReward;
import com.torlavel.horde.roulette.RouletteStyle;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestRoomsPacket;
import com.torlavel.network.HordeEditorPackets;
import com.torlavel.network.HordeExchangePackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Éditeur in-game de la configuration des hordes (opérateurs) : quatre sections — hordes,
 * créatures personnalisées, compétences personnalisées, coffres à roulette. À gauche la liste de
 * la section ; à droite l'arbre JSON de la fiche choisie, parcouru champ par champ (on entre dans
 * un objet ou une liste, on remonte avec ↑). Les textes et nombres s'éditent en place, les
 * booléens se basculent, les listes s'allongent (copie du dernier élément) ou se raccourcissent.
 *
 * <p>Sous-éditeurs : attribut ({@link AttributePickerScreen}) pour un champ {@code attribute},
 * couleur ({@link ColorPickerScreen}) pour les noms et couleurs, symbole dessiné
 * ({@link SymbolDrawScreen}) dans {@code customSymbols}. Boutons : exporter la horde, importer,
 * bénédictions, salles de Conquête ({@link #receiveRooms}).
 *
 * <p>Section des coffres : à droite, l'aperçu du coffre choisi (coffre et particules, médaillon
 * avant, ses symboles et la clé), son test animé et les préréglages de particules
 * ({@link RoulettePresets}).
 */
@OnlyIn(Dist.CLIENT)
public class HordeEditorScreen extends Screen {

    /**
     * Shared Gson that turns model objects into JSON trees for blank entries and presets, and
     * reads the edited entry back as a chest config.
     */
    private static final Gson GSON = new Gson();
    /**
     * Section identifiers sent with save and delete; index i matches LISTS[i] and NAME_KEYS[i],
     * and index 3 is the chest section that gets the preview column.
     */
    private static final String[] SECTIONS = {HordeEditorPackets.HORDE, HordeEditorPackets.ENTITY,
            HordeEditorPackets.SKILL, HordeEditorPackets.CHEST};
    /**
     * Key of each section's array inside the snapshot.
     */
    private static final String[] LISTS = {"hordes", "customEntities", "customSkills", "chests"};
    /**
     * Field holding each entry's identifying name, used for the list labels, duplicate checks,
     * reselection after refresh and as the old name on save.
     */
    private static final String[] NAME_KEYS = {"hordeName", "name", "skillName", "configKey"};
    /**
     * Pixel heights: ROW_H for a field row on the right, LIST_H for an entry button on the left.
     */
    private static final int ROW_H = 18, LIST_H = 12;
    /** Colonne de l'aperçu des coffres ; le test attend {@code TEST_LEAD} ticks (particules au repos) puis dure 130 ticks. */
    private static final int PREVIEW_W = 96, TEST_LEAD = 20, TEST_END = 130;
    /**
     * Effect moments a preset writes or removes under custom.particles.fx.
     */
    private static final String[] MOMENTS = {"idle", "spin", "reveal"};

    /** Dernière liste des salles reçue (kind, nom, largeur, profondeur). */
    private static List<String[]> rooms = List.of();

    /**
     * Screen shown again when the editor closes.
     */
    private final Screen parent;
    /**
     * Latest snapshot from the server; edits never touch it, refresh replaces it whole.
     */
    private JsonObject data;
    /**
     * Index into SECTIONS, LISTS and NAME_KEYS.
     */
    private int section = 0;
    /**
     * Position of the selected entry in the section list, or -1 for none and for drafts made by
     * add or duplicate.
     */
    private int sel = -1;
    /**
     * Deep copy of the selected entry that all edits change; null while nothing is selected.
     */
    private JsonObject edit;
    /**
     * Entry name at selection time, empty for a draft never saved; save sends it so the server can
     * find the entry even after a rename, and delete and export use it as the entry's identity.
     */
    private String editOld = "";
    /** Chemin du nœud affiché depuis la fiche : clés d'objet ou indices de liste. */
    private final List<String> path = new ArrayList<>();
    /**
     * Set by every edit, cleared only by select, refresh and discarding a draft.
     */
    private boolean dirty = false;
    /**
     * Set by a first close attempt with unsaved edits so the second one goes through; any new edit
     * resets it.
     */
    private boolean confirmClose = false;
    /**
     * Name armed by the first click on delete; a second click on that same entry sends the delete.
     */
    private String pendingDelete = null;
    /**
     * Bottom message: the last server result or a local hint.
     */
    private String status = "";
    /**
     * Index of the first visible list entry and field row; clamped to the content on every layout.
     */
    private int listScroll = 0, fieldScroll = 0;
    /**
     * When true the right panel lists conquest rooms instead of the field tree.
     */
    private boolean showRooms = false;
    private int roomScroll = 0;
    private String newKey = "";
    /**
     * Kept so changed() can switch the save button on during typing, which does not rebuild the
     * layout.
     */
    private Button saveBtn;
    /** Test animé du coffre : début (ms, -1 = aucun), couleur et objet révélés, particules. */
    private long testStart = -1;
    /**
     * Beam colour for the test: rarity colour of the best reward, or the style accent without
     * rewards.
     */
    private int testBeam;
    /**
     * Item shown revealed in the test; empty stack when the chest has no rewards.
     */
    private ItemStack testIcon = ItemStack.f_41583_;
    /**
     * One particle preview reused by every test; each playTest starts it again.
     */
    private final ChestParticlePreview particles = new ChestParticlePreview();

    /**
     * Panel rectangle set by the layout and read by drawing and scrolling.
     */
    private int left, top, W, H;
    /**
     * Text drawn each frame as {x, y, string}; labels are not widgets, so the layout clears and
     * refills this list itself.
     */
    private final List<Object[]> labels = new ArrayList<>();

    /**
     * Nothing is selected until the user clicks an entry.
     */
    public HordeEditorScreen(Screen parent, JsonObject data) {
        super(Component.m_237113_(WSLang.t("horde.ed.title")));
        this.parent = parent;
        this.data = data;
    }

    /* ============================== réception ============================== */

    /** Salles de Conquête reçues du serveur : montrées par l'éditeur ouvert. */
    public static void receiveRooms(List<String[]> list) {
        // Copied so the caller's list can change without affecting the display; null becomes an
        // empty list.
        rooms = list == null ? List.of() : new ArrayList<>(list);
        // The panel opens only if the editor is the current screen; otherwise the rooms are just
        // kept in the static field.
        if (Minecraft.m_91087_().f_91080_ instanceof HordeEditorScreen s) {
            s.showRooms = true;
            s.roomScroll = 0;
            // Rebuild so the room panel replaces the fields at once.
            s.m_7856_();
        }
    }

    /** Instantané frais du serveur : la fiche éditée est resélectionnée par son nom. */
    public void refresh(JsonObject fresh) {
        // Remembers the edited entry's current name, which after a successful save is the name now
        // stored on the server.
        String keep = edit != null ? nameOf(edit) : null;
        this.data = fresh;
        this.sel = -1;
        this.edit = null;
        this.editOld = "";
        this.dirty = false;
        this.confirmClose = false;
        this.path.clear();
        // The entry is looked up again by name, ignoring case, in the new snapshot; if it no
        // longer exists nothing stays selected.
        if (keep != null) {
            JsonArray a = list();
            for (int i = 0; i < a.size(); i++)
                if (a.get(i).isJsonObject() && nameOf(a.get(i).getAsJsonObject()).equalsIgnoreCase(keep)) { select(i); break; }
        }
        // Any unsaved edit is dropped here, since edit and dirty were reset above.
        this.m_7856_();
    }

    public void onResult(HordeEditorPackets.Result result) {
        // Stays on screen until the next result or local message replaces it.
        this.status = (result.ok ? "§a✔ " : "§c✘ ") + result.message;
    }

    /* ============================== modèle ============================== */

    private JsonArray list() {
        // Array of the current section in the snapshot, found through LISTS.
        return HordeJson.arr(data, LISTS[section]);
    }

    private String nameOf(JsonObject o) {
        // Uses the section's name field, with an empty string as the fallback passed in.
        return HordeJson.str(o, NAME_KEYS[section], "");
    }

    /**
     * Slots out of range or not objects are ignored and leave the state as it was.
     */
    private void select(int i) {
        JsonArray a = list();
        if (i < 0 || i >= a.size() || !a.get(i).isJsonObject()) return;
        sel = i;
        // Works on a deep copy, so the snapshot keeps the server's version until the next refresh.
        edit = a.get(i).getAsJsonObject().deepCopy();
        editOld = nameOf(edit);
        path.clear();
        dirty = false;
        confirmClose = false;
        pendingDelete = null;
        fieldScroll = 0;
    }

    /**
     * Also enables the save button directly, because typing in a box calls this without a new
     * layout.
     */
    private void changed() {
        dirty = true;
        confirmClose = false;
        // La saisie ne refait pas la mise en page : le bouton d'enregistrement suit ici.
        if (saveBtn != null) saveBtn.f_93623_ = edit != null;
    }

    /** Fiche neuve de la section, avec les défauts du modèle. */
    private JsonObject blank() {
        // Starts from the translated base name and appends " 2", " 3" and so on until exists()
        // finds no match. The check uses the form actually stored: hordes as typed, chests as
        // their key, creatures and skills with spaces as underscores. Example: creature section,
        // "New_entry" taken, so "New entry 2" is tried as "New_entry_2".
        String base = WSLang.t("horde.ed.new_name");
        String name = base;
        for (int n = 2; exists(section == 0 ? name : section == 3 ? chestKey(name) : name.replace(' ', '_')); n++) name = base + " " + n;
        JsonObject o;
        switch (section) {
            case 1 -> {
                CustomEntityData d = new CustomEntityData();
                d.name = name.replace(' ', '_');
                d.baseEntityType = "minecraft:zombie";
                o = GSON.toJsonTree(d).getAsJsonObject();
            }
            case 2 -> {
                CustomSkillData d = new CustomSkillData();
                d.skillName = name.replace(' ', '_');
                d.skillType = "fireball";
                o = GSON.toJsonTree(d).getAsJsonObject();
            }
            // configKey is added before the default config's fields are copied in, so it is
            // written to the new object first.
            case 3 -> {
                RouletteChestConfig c = new RouletteChestConfig();
                c.chestName = name;
                o = new JsonObject();
                o.addProperty("configKey", chestKey(name));
                for (Map.Entry<String, JsonElement> en : GSON.toJsonTree(c).getAsJsonObject().entrySet()) o.add(en.getKey(), en.getValue());
            }
            default -> {
                HordeConfigMultiData h = new HordeConfigMultiData();
                h.hordeName = name;
                o = GSON.toJsonTree(h).getAsJsonObject();
            }
        }
        return o;
    }

    /**
     * Compares case-insensitively against the current section's name field; slots that are not
     * objects are skipped.
     */
    private boolean exists(String name) {
        for (JsonElement e : list())
            if (e.isJsonObject() && nameOf(e.getAsJsonObject()).equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Clé de coffre tirée d'un nom. */
    private static String chestKey(String name) {
        // Lowercases with the root locale, then turns each run of characters outside a-z, 0-9 and
        // underscore into one underscore: "Gold & Silver" gives "gold_silver".
        return name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }

    /** Nœud affiché : la fiche, ou l'élément au bout du chemin. */
    private JsonElement node() {
        // Walks `path` from the entry: objects step by key, arrays by the index string. Returns
        // null when a key is missing, an index is out of range, or a non-container sits on the
        // path, for example after a parent was removed.
        JsonElement cur = edit;
        for (String k : path) {
            if (cur == null) return null;
            if (cur.isJsonObject()) cur = cur.getAsJsonObject().get(k);
            else if (cur.isJsonArray()) {
                int i = Integer.parseInt(k);
                cur = i >= 0 && i < cur.getAsJsonArray().size() ? cur.getAsJsonArray().get(i) : null;
            } else return null;
        }
        return cur;
    }

    /** Les entrées du nœud : (clé ou indice, valeur). */
    private List<Map.Entry<String, JsonElement>> entries(JsonElement n) {
        // Objects give their own entries in stored order; arrays give each element under its index
        // as a string, the form put() and the remove button parse back.
        List<Map.Entry<String, JsonElement>> out = new ArrayList<>();
        if (n == null) return out;
        if (n.isJsonObject()) out.addAll(n.getAsJsonObject().entrySet());
        else if (n.isJsonArray()) {
            JsonArray a = n.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) out.add(Map.entry(String.valueOf(i), a.get(i)));
        }
        return out;
    }

    /**
     * Array keys must be index strings from entries(); every write marks the entry dirty.
     */
    private void put(JsonElement parent, String key, JsonElement value) {
        if (parent.isJsonObject()) parent.getAsJsonObject().add(key, value);
        else if (parent.isJsonArray()) parent.getAsJsonArray().set(Integer.parseInt(key), value);
        changed();
    }

    /** Nombre lu d'un texte : entier sans point, décimal sinon ; 0 si illisible. */
    private static JsonPrimitive number(String s) {
        // A comma counts as a decimal point. "42" gives the long 42, "1,5" gives 1.5, "1e3" gives
        // 1000.0; "", "-" and "." give 0, and so does text that fails to parse, such as "1e" or a
        // whole number too large for a long.
        String t = s.replace(',', '.').trim();
        try {
            if (t.isEmpty() || t.equals("-") || t.equals(".")) return new JsonPrimitive(0);
            if (!t.contains(".") && !t.contains("e") && !t.contains("E")) return new JsonPrimitive(Long.parseLong(t));
            return new JsonPrimitive(Double.parseDouble(t));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(0);
        }
    }

    /**
     * Numbers within 1e-9 of a whole value and below 1e15 in size show without a fraction: 3.0
     * shows as "3", 2.5 stays "2.5". Non-numbers show their string.
     */
    private static String fmt(JsonPrimitive p) {
        if (!p.isNumber()) return p.getAsString();
        double v = p.getAsDouble();
        return Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < 1e15 ? String.valueOf((long) Math.rint(v)) : String.valueOf(v);
    }

    /**
     * Fields treated as shown names: their colour picker writes a leading section-sign code into
     * the text.
     */
    private static boolean nameKey(String k) {
        return k.equals("displayName") || k.equals("customName") || k.equals("chestName") || k.equals("keyName");
    }

    /**
     * Any key ending in "color", in any case such as "beamColor", gets a colour picker that stores
     * "#RRGGBB".
     */
    private static boolean colorKey(String k) {
        return k.toLowerCase(java.util.Locale.ROOT).endsWith("color");
    }

    /* ============================== mise en page ============================== */

    private void label(int x, int y, String t) {
        // Drawn in render and cleared at the start of every layout.
        labels.add(new Object[]{x, y, t});
    }

    /**
     * Adds a 16-pixel-high button to the screen and returns it so callers can set its active state
     * or tooltip.
     */
    private Button button(int x, int y, int w, String text, Runnable action) {
        return this.<Button>m_142416_(Button.m_253074_(Component.m_237113_(text), b -> action.run())
                .m_252987_(x, y, w, 16).m_253136_());
    }

    /**
     * The value is set before the responder is attached, so filling the box does not call `set`
     * and does not mark the entry dirty; after that every keystroke goes to `set`.
     */
    private EditBox box(int x, int y, int w, String v, int max, Consumer<String> set) {
        EditBox e = new EditBox(this.f_96547_, x, y, w, 14, Component.m_237119_());
        e.m_94199_(max);
        e.m_94144_(v != null ? v : "");
        e.m_94151_(set);
        return this.<EditBox>m_142416_(e);
    }

    /**
     * Entry buttons that fit between the tabs and the bottom bar, at least 3: with H = 310, (310 −
     * 68) / 12 = 20.
     */
    private int listRows() {
        return Math.max(3, (H - 44 - 24) / LIST_H);
    }

    /**
     * Field rows that fit above the add row, at least 3: with H = 310, (310 − 88) / 18 = 12.
     */
    private int fieldRows() {
        return Math.max(3, (H - 62 - 26) / ROW_H);
    }

    @Override
    protected void m_7856_() {
        // All widgets are removed and rebuilt from the JSON; text typed earlier survives only
        // because each box already wrote it into `edit`.
        this.m_169413_();
        labels.clear();
        // Panel at most 520×310 with a 4-pixel margin, centred on the window.
        W = Math.min(this.f_96543_ - 8, 520);
        H = Math.min(this.f_96544_ - 8, 310);
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;
        // Top edge of the bottom button bar.
        int by = top + H - 22;

        // Onglets des sections (changement refusé tant qu'il reste des modifications).
        for (int i = 0; i < SECTIONS.length; i++) {
            // While dirty the tab is inactive and a click only rebuilds; otherwise the section
            // changes and selection, path, list scroll and armed delete are reset.
            final int s = i;
            Button b = button(left + 6 + i * 78, top + 6, 76, (i == section ? "§e§l" : "§7") + WSLang.t("horde.ed.section." + SECTIONS[i]), () -> {
                if (dirty) { m_7856_(); return; }
                section = s;
                sel = -1;
                edit = null;
                editOld = "";
                path.clear();
                listScroll = 0;
                pendingDelete = null;
                m_7856_();
            });
            b.f_93623_ = !dirty;
        }

        // The right panel shows rooms, a hint, or the field tree; in the chest section the tree is
        // narrowed to leave the preview column.
        buildList(by);
        // Right panel starts just past the divider drawn at left + 158.
        int x0 = left + 162;
        int fw = left + W - 8 - x0;
        if (showRooms) buildRooms(x0, fw);
        else if (edit == null) {
            label(x0, top + 40, "§7" + WSLang.t("horde.ed.hint_select"));
            label(x0, top + 54, "§8" + WSLang.t("horde.ed.hint_tree"));
        } else if (section == 3) {
            buildFields(x0, fw - PREVIEW_W - 4);
            buildChestPreview(left + W - 8 - PREVIEW_W);
        } else buildFields(x0, fw);

        // Barre du bas.
        saveBtn = button(x0, by, 60, "§a" + WSLang.t("horde.ed.save"), this::save);
        // Enabled only with an entry and unsaved edits; changed() can enable it later without a
        // rebuild.
        saveBtn.f_93623_ = edit != null && dirty;
        // Export names the stored horde by editOld, so it is offered only for saved horde entries
        // with no pending edits.
        boolean canExport = section == 0 && edit != null && !editOld.isEmpty() && !dirty;
        Button exp = button(x0 + 62, by, 56, WSLang.t("horde.ed.export"),
                () -> NetworkHandler.CHANNEL.sendToServer(new HordeExchangePackets.Export(editOld)));
        exp.f_93623_ = canExport;
        exp.m_257544_(Tooltip.m_257550_(WSLang.c("horde.ed.export_tip")));
        button(x0 + 120, by, 56, WSLang.t("horde.ed.import"),
                () -> NetworkHandler.CHANNEL.sendToServer(new HordeEditorPackets.Action(HordeEditorPackets.Action.IMPORT)))
                .m_257544_(Tooltip.m_257550_(WSLang.c("horde.ed.import_tip")));
        Button bless = button(x0 + 178, by, 56, WSLang.t("horde.ed.blessings"),
                () -> NetworkHandler.CHANNEL.sendToServer(new HordeEditorPackets.Action(HordeEditorPackets.Action.BLESSINGS)));
        // Blocked while dirty.
        bless.f_93623_ = !dirty;
        // Toggles: if rooms are shown it hides them; otherwise it asks the server, and
        // receiveRooms opens the panel when the reply arrives.
        button(x0 + 236, by, 50, (showRooms ? "§e" : "") + WSLang.t("horde.ed.rooms"), () -> {
            if (showRooms) { showRooms = false; m_7856_(); }
            else NetworkHandler.CHANNEL.sendToServer(ConquestRoomsPacket.ask());
        });
        // Goes through the close handler, so unsaved edits first produce a warning.
        button(left + W - 52, by, 46, WSLang.t("ui.fermer"), this::m_7379_);
    }

    private void buildList(int by) {
        JsonArray a = list();
        int rows = listRows();
        // Clamps so the last page stays full: 25 entries with 20 rows allow a scroll of 0 to 5.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, a.size() - rows)));
        for (int i = 0; i < rows && i + listScroll < a.size(); i++) {
            int idx = i + listScroll;
            JsonElement e = a.get(idx);
            String n = e.isJsonObject() ? nameOf(e.getAsJsonObject()) : "?";
            if (n.isEmpty()) n = "—";
            boolean cur = idx == sel;
            // idx and cur are captured per row for the click handler.
            Button b = this.<Button>m_142416_(Button.m_253074_(Component.m_237113_((cur ? "§e▶ " : "§f") + n), x -> {
                        // While dirty only the selected entry's button is active; clicking it
                        // selects it again from the snapshot, which drops the unsaved edits.
                        if (dirty && !cur) { m_7856_(); return; }
                        select(idx);
                        showRooms = false;
                        m_7856_();
                    })
                    .m_252987_(left + 6, top + 26 + i * LIST_H, 150, LIST_H - 1).m_253136_());
            b.f_93623_ = !dirty || cur;
        }
        // Nouveau, dupliquer, supprimer (second clic pour confirmer).
        Button add = button(left + 6, by, 22, "§a+", () -> {
            if (dirty) { m_7856_(); return; }
            edit = blank();
            editOld = "";
            sel = -1;
            path.clear();
            showRooms = false;
            changed();
            m_7856_();
        });
        add.f_93623_ = !dirty;
        // The copy is named "<name> <suffix>", numbered from 2 until free; in the chest section
        // the key form is stored. editOld is empty, so saving creates a new entry.
        Button dup = button(left + 30, by, 44, WSLang.t("horde.ed.dupl"), () -> {
            if (edit == null) return;
            JsonObject c = edit.deepCopy();
            String base = nameOf(edit) + " " + WSLang.t("horde.ed.copy_suffix");
            String n = base;
            for (int k = 2; exists(section == 3 ? chestKey(n) : n); k++) n = base + " " + k;
            c.addProperty(NAME_KEYS[section], section == 3 ? chestKey(n) : n);
            edit = c;
            editOld = "";
            sel = -1;
            path.clear();
            changed();
            status = WSLang.t("horde.ed.copy_made");
            m_7856_();
        });
        dup.f_93623_ = edit != null;
        // Armed when the first click stored this entry's name; the button then shows a question
        // mark.
        boolean armed = edit != null && !editOld.isEmpty() && editOld.equals(pendingDelete);
        Button del = button(left + 76, by, 22, armed ? "§c§l?" : "§c🗑", () -> {
            if (edit == null) return;
            if (editOld.isEmpty()) { // brouillon jamais enregistré : abandonné
                edit = null;
                sel = -1;
                dirty = false;
                m_7856_();
                return;
            }
            // Second click on the same entry sends the delete; the server's reply and refresh
            // update the list.
            if (editOld.equals(pendingDelete)) {
                NetworkHandler.CHANNEL.sendToServer(new HordeEditorPackets.Delete(SECTIONS[section], editOld));
                pendingDelete = null;
            } else {
                // First click only arms and shows the confirmation text.
                pendingDelete = editOld;
                status = WSLang.t("horde.ed.delete_confirm", editOld);
            }
            m_7856_();
        });
        del.f_93623_ = edit != null;
        // Asks the server for a new snapshot, which arrives through refresh(); blocked while
        // dirty.
        button(left + 100, by, 56, "↻", () -> {
            if (dirty) { m_7856_(); return; }
            NetworkHandler.CHANNEL.sendToServer(new HordeEditorPackets.Action(HordeEditorPackets.Action.REFRESH));
        }).f_93623_ = !dirty;
    }

    private void buildFields(int x0, int fw) {
        JsonElement n = node();
        // If the path no longer resolves, the view falls back to the entry root and the path is
        // cleared.
        if (n == null) { path.clear(); n = edit; }
        // Row actions change `cur`, a node inside `edit`, so every edit lands directly in the
        // edited entry.
        final JsonElement cur = n;
        // Chemin et remontée.
        StringBuilder crumb = new StringBuilder(nameOf(edit));
        for (String k : path) crumb.append(" › ").append(k);
        Button up = button(x0, top + 24, 20, "↑", () -> {
            if (!path.isEmpty()) path.remove(path.size() - 1);
            fieldScroll = 0;
            m_7856_();
        });
        up.f_93623_ = !path.isEmpty();
        label(x0 + 24, top + 28, "§e" + crumb + (dirty ? " §6*" : ""));

        List<Map.Entry<String, JsonElement>> rows = entries(cur);
        int vis = fieldRows();
        // Same clamp as the list: the last page of fields stays full.
        fieldScroll = Math.max(0, Math.min(fieldScroll, Math.max(0, rows.size() - vis)));
        int kw = 110;
        int y = top + 44;
        boolean inArray = cur.isJsonArray();
        // True only while viewing the object under a key named customSymbols; its array fields get
        // a draw button.
        boolean symbols = !path.isEmpty() && path.get(path.size() - 1).equals("customSymbols") && cur.isJsonObject();
        for (int i = 0; i < vis && i + fieldScroll < rows.size(); i++, y += ROW_H) {
            Map.Entry<String, JsonElement> en = rows.get(i + fieldScroll);
            String key = en.getKey();
            JsonElement v = en.getValue();
            label(x0, y + 3, "§7" + (inArray ? "#" + key : key));
            int vx = x0 + kw;
            // Leaves 20 pixels for the remove button on rows of objects and arrays.
            int vw = fw - kw - (inArray || cur.isJsonObject() ? 20 : 0);
            // A null value becomes an empty string when clicked, giving it a type that can be
            // edited.
            if (v == null || v.isJsonNull()) {
                button(vx, y - 1, Math.min(vw, 90), "§8∅ " + WSLang.t("horde.ed.null"), () -> {
                    put(cur, key, new JsonPrimitive(""));
                    m_7856_();
                }).m_257544_(Tooltip.m_257550_(WSLang.c("horde.ed.null_tip")));
            } else if (v.isJsonObject() || v.isJsonArray()) {
                int size = v.isJsonObject() ? v.getAsJsonObject().size() : v.getAsJsonArray().size();
                String tag = v.isJsonObject() ? "{…} " : "[…] ";
                int w = symbols && v.isJsonArray() ? vw - 24 : vw;
                button(vx, y - 1, w, "§b" + tag + "§7(" + size + ")", () -> {
                    path.add(key);
                    fieldScroll = 0;
                    m_7856_();
                });
                if (symbols && v.isJsonArray()) {
                    List<String> lines = new ArrayList<>();
                    // Only primitive elements are passed to the drawing screen, as strings; its
                    // result is stored through drawn().
                    for (JsonElement l : v.getAsJsonArray()) if (l.isJsonPrimitive()) lines.add(l.getAsString());
                    button(vx + w + 2, y - 1, 22, "✎", () -> this.f_96541_.m_91152_(new SymbolDrawScreen(this, key, lines,
                            (nm, rs) -> drawn(cur, key, nm, rs))));
                }
            } else if (v.getAsJsonPrimitive().isBoolean()) {
                // The value is read at layout time; the button writes its negation and rebuilds.
                boolean b = v.getAsBoolean();
                button(vx, y - 1, 60, b ? "§a✔ true" : "§c✘ false", () -> {
                    put(cur, key, new JsonPrimitive(!b));
                    m_7856_();
                });
            } else if (v.getAsJsonPrimitive().isNumber()) {
                // Each keystroke is parsed by number() and written back, so partial input is
                // stored too: "-" stores 0 and "1." stores 1.0.
                EditBox e = box(vx, y, Math.min(vw, 90), fmt(v.getAsJsonPrimitive()), 24, s -> put(cur, key, number(s)));
                // The filter accepts partial forms such as "-", "1.", "2e" or "2e-" so typing a
                // number is never blocked halfway.
                e.m_94153_(s -> s.isEmpty() || s.matches("-?\\d*[.,]?\\d*([eE]-?\\d*)?"));
            } else {
                // Attribute, shown-name and colour fields get a narrower box plus a 22-pixel
                // picker button.
                boolean picker = key.equals("attribute") || (nameKey(key) || colorKey(key));
                int w = picker ? vw - 24 : vw;
                box(vx, y, w, v.getAsString(), 512, s -> put(cur, key, new JsonPrimitive(s)));
                if (key.equals("attribute")) {
                    button(vx + w + 2, y - 1, 22, "…", () -> this.f_96541_.m_91152_(new AttributePickerScreen(this,
                            v.getAsString(), id -> { put(cur, key, new JsonPrimitive(id)); m_7856_(); })));
                } else if (nameKey(key) || colorKey(key)) {
                    String s = v.getAsString();
                    // Current colour code, the character after a leading section sign, handed to
                    // the picker as its starting choice.
                    Character now = s.length() >= 2 && s.charAt(0) == '§' ? s.charAt(1) : null;
                    // Colour fields receive "#RRGGBB" from hex(); name fields keep their text with
                    // the leading code replaced by tinted().
                    button(vx + w + 2, y - 1, 22, "§6§l■", () -> this.f_96541_.m_91152_(new ColorPickerScreen(this, now,
                            c -> { put(cur, key, new JsonPrimitive(colorKey(key) ? hex(c) : tinted(s, c))); m_7856_(); })));
                }
            }
            // Retirer un élément de liste ou un champ.
            if (inArray || cur.isJsonObject()) {
                // Arrays remove by index, objects by key; later array items shift down one index.
                button(x0 + fw - 18, y - 1, 18, "§c✕", () -> {
                    if (cur.isJsonArray()) cur.getAsJsonArray().remove(Integer.parseInt(key));
                    else cur.getAsJsonObject().remove(key);
                    changed();
                    m_7856_();
                });
            }
        }
        if (rows.isEmpty()) label(x0, y + 3, "§8" + WSLang.t("horde.ed.empty"));
        if (rows.size() > vis) {
            // The arrows move a whole page of rows and are inactive at either end.
            button(x0 + fw - 40, top + 24, 18, "▲", () -> { fieldScroll = Math.max(0, fieldScroll - vis); m_7856_(); }).f_93623_ = fieldScroll > 0;
            button(x0 + fw - 20, top + 24, 18, "▼", () -> { fieldScroll += vis; m_7856_(); }).f_93623_ = fieldScroll + vis < rows.size();
        }

        // Ajouter : élément de liste (copie du dernier) ou champ nommé d'un type.
        int ay = top + H - 42;
        // New array items are deep copies of the last element, so they keep its shape; an empty
        // array gets "". The scroll jumps to show the end.
        if (inArray) {
            button(x0, ay, 110, "§a+ " + WSLang.t("horde.ed.add_item"), () -> {
                JsonArray a = cur.getAsJsonArray();
                a.add(a.size() > 0 ? a.get(a.size() - 1).deepCopy() : new JsonPrimitive(""));
                changed();
                fieldScroll = Math.max(0, a.size() - fieldRows());
                m_7856_();
            });
        } else if (cur.isJsonObject()) {
            // Trimmed key kept in newKey across rebuilds, since each rebuild refills the box from
            // it.
            box(x0, ay + 1, 96, newKey, 64, s -> newKey = s.trim()).m_257771_(Component.m_237113_("§8" + WSLang.t("horde.ed.new_key")));
            // Button label and type code: string, number, boolean, object, array.
            String[][] kinds = {{"abc", "s"}, {"123", "n"}, {"✔", "b"}, {"{}", "o"}, {"[]", "a"}};
            int bx = x0 + 100;
            for (String[] k : kinds) {
                button(bx, ay, 30, "§a+" + k[0], () -> {
                    // Nothing is added for an empty key or one already present.
                    if (newKey.isEmpty() || cur.getAsJsonObject().has(newKey)) return;
                    JsonElement val = switch (k[1]) {
                        case "n" -> new JsonPrimitive(0);
                        case "b" -> new JsonPrimitive(false);
                        case "o" -> new JsonObject();
                        case "a" -> new JsonArray();
                        default -> new JsonPrimitive("");
                    };
                    cur.getAsJsonObject().add(newKey, val);
                    newKey = "";
                    changed();
                    m_7856_();
                });
                bx += 32;
            }
            // Starts a blank drawing; oldKey and name are the same, so the symbol is stored under
            // the name chosen in the drawing screen.
            if (symbols) {
                button(bx + 4, ay, 40, "§a+✎", () -> this.f_96541_.m_91152_(new SymbolDrawScreen(this, "", List.of(),
                        (nm, rs) -> drawn(cur, nm, nm, rs))));
            }
        }
    }

    /** Sous l'aperçu du coffre : son test animé et les préréglages, par nom. */
    private void buildChestPreview(int px) {
        // The test button sits below the preview that render draws around top + 70, with the
        // medallion row at top + 104.
        button(px, top + 128, PREVIEW_W, "▶ " + WSLang.t("horde.ed.chest_test"), this::testChest);
        label(px, top + 150, "§7" + WSLang.t("horde.ed.presets"));
        int y = top + 162;
        // One button per preset name, stacked 18 pixels apart.
        for (String name : RoulettePresets.names()) {
            button(px, y, PREVIEW_W, name, () -> {
                applyPreset(name);
                m_7856_();
            });
            y += 18;
        }
    }

    /** Le préréglage remplace les effets de particules du coffre (repos, tirage, révélation), puis se joue. */
    private void applyPreset(String name) {
        // Reaches the custom, particles and fx objects of the edited entry, then writes each
        // moment's effect.
        JsonObject fx = HordeJson.obj(HordeJson.obj(HordeJson.obj(edit, "custom"), "particles"), "fx");
        for (String moment : MOMENTS) {
            CustomChestData.Effect e = RoulettePresets.effect(name, moment);
            // Moments the preset has no effect for are removed, so old effects do not stay mixed
            // with the preset.
            if (e != null) fx.add(moment, GSON.toJsonTree(e));
            else fx.remove(moment);
        }
        changed();
        // Plays the test at once so the new effects can be seen.
        testChest();
    }

    /** La fiche éditée relue comme coffre ; null tant qu'elle ne se relit pas. */
    private RouletteChestConfig chest() {
        // Reading fails with a runtime exception when a field holds the wrong type, for example
        // text where a number is expected; null then makes the preview and test skip.
        try {
            return GSON.fromJson(edit, RouletteChestConfig.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Test animé : tirage, ouverture et révélation de la récompense la plus rare, comme en jeu. */
    private void testChest() {
        RouletteChestConfig cfg = chest();
        if (cfg == null) return;
        RouletteStyle style = RouletteChestManager.styleFor(cfg);
        RouletteReward best = null;
        // Highest rarity by ordinal; on a tie the first reward found is kept.
        for (RouletteReward r : cfg.rewards()) if (best == null || r.rarity().ordinal() > best.rarity().ordinal()) best = r;
        testBeam = best == null ? style.accent : RouletteChestManager.rarityColor(best.rarity());
        testIcon = best == null ? ItemStack.f_41583_ : LootItems.resolve(best.item(), 1);
        particles.playTest(style.fx.get("idle"), style.fx.get("spin"), style.fx.get("reveal"), style.accent,
                TEST_LEAD, RouletteAnim.of(ChestPreview.TEST_GIVE).stop(), ChestPreview.TEST_GIVE, TEST_END);
        // Start time in milliseconds; drawChest turns it into ticks.
        testStart = System.currentTimeMillis();
    }

    /** Aperçu du coffre choisi : le coffre (et son test), ses particules, puis médaillon avant, ses symboles et la clé. */
    private void drawChest(GuiGraphics g) {
        RouletteChestConfig cfg = chest();
        if (cfg == null) return;
        RouletteStyle style = RouletteChestManager.styleFor(cfg);
        int px = left + W - 8 - PREVIEW_W, cx = px + PREVIEW_W / 2, cy = top + 70;
        long now = System.currentTimeMillis();
        // Test time in ticks: elapsed ms / 50 minus the lead, negative while particles idle.
        // Example: 1500 ms after start gives 30 − 20 = 10.
        float test = testStart < 0 ? -1f : (now - testStart) / 50f - TEST_LEAD;
        // The idle clock wraps every hour (72,000 ticks) so the float stays precise.
        ChestPreview.draw(g, style, cx, cy, 40f, 30f, (now % 3_600_000L) / 50f, test, testBeam, testIcon);
        particles.draw(g, cx, cy, 40f, 30f);
        List<RouletteStyle.Layer> front = style.medallions.getOrDefault("front", List.of());
        int y = top + 104;
        g.m_280411_(MedallionTextures.get(front, style.accent, style.customSymbols), px, y, 16, 16, 0, 0, 16, 16, 16, 16);
        int x = px + 20;
        // Les symboles dessinés n'ont pas d'icône : ils n'existent que dans le médaillon.
        for (RouletteStyle.Layer l : front) {
            // Symbols stop once x passes px + 60, leaving room for the key at the right edge; with
            // PREVIEW_W 96 that allows at most three, at px + 20, 38 and 56.
            if (l.symbol.startsWith("custom:") || x > px + PREVIEW_W - 36) continue;
            ChestPreview.drawSymbol(g, l.symbol, l.small, l.color, x, y, 16);
            x += 18;
        }
        // A negative key colour falls back to the style accent.
        ChestPreview.drawKey(g, style.keyHead, style.keyBit, style.keyColor >= 0 ? style.keyColor : style.accent,
                style.gem, px + PREVIEW_W - 16, y, 16);
    }

    /** Symbole dessiné : rangé sous son (nouveau) nom dans {@code customSymbols}. */
    private void drawn(JsonElement symbolsObj, String oldKey, String name, List<String> rows) {
        // Rows are stored as a string array. On rename the old key is removed first so no stale
        // copy stays; a symbol already under the new name is replaced.
        if (!symbolsObj.isJsonObject()) return;
        JsonArray a = new JsonArray();
        for (String r : rows) a.add(r);
        if (!oldKey.equals(name)) symbolsObj.getAsJsonObject().remove(oldKey);
        symbolsObj.getAsJsonObject().add(name, a);
        changed();
    }

    /** Couleur "#RRGGBB" d'un code de couleur ("" sans couleur). */
    private static String hex(Character c) {
        // Null gives ""; formatting codes without a colour also give "". The colour is masked to
        // 24 bits and padded to six hex digits.
        if (c == null) return "";
        ChatFormatting f = ChatFormatting.m_126645_(c);
        Integer rgb = f == null ? null : f.m_126665_();
        return rgb == null ? "" : String.format("#%06X", rgb & 0xFFFFFF);
    }

    /** Nom teinté du code {@code c} (le code en tête remplacé ; null = sans couleur). */
    private static String tinted(String s, Character c) {
        // Strips a leading two-character code: "§cOrc" with 'e' gives "§eOrc", with null gives
        // "Orc".
        String bare = s.length() >= 2 && s.charAt(0) == '§' ? s.substring(2) : s;
        return c == null ? bare : "§" + c + bare;
    }

    /**
     * Each row shows kind, name and width×depth, 14 pixels apart; one more row fits than in the
     * field view because there is no add row.
     */
    private void buildRooms(int x0, int fw) {
        label(x0, top + 28, "§e" + WSLang.t("horde.ed.rooms_title", rooms.size()));
        int vis = fieldRows() + 1;
        roomScroll = Math.max(0, Math.min(roomScroll, Math.max(0, rooms.size() - vis)));
        int y = top + 44;
        if (rooms.isEmpty()) label(x0, y, "§8" + WSLang.t("horde.ed.rooms_none"));
        for (int i = 0; i < vis && i + roomScroll < rooms.size(); i++, y += 14) {
            String[] r = rooms.get(i + roomScroll);
            label(x0, y, "§b" + r[0] + " §f" + r[1] + " §8" + r[2] + "×" + r[3]);
        }
        if (rooms.size() > vis) {
            button(x0 + fw - 40, top + 24, 18, "▲", () -> { roomScroll = Math.max(0, roomScroll - vis); m_7856_(); }).f_93623_ = roomScroll > 0;
            button(x0 + fw - 20, top + 24, 18, "▼", () -> { roomScroll += vis; m_7856_(); }).f_93623_ = roomScroll + vis < rooms.size();
        }
    }

    /**
     * Sends section, old name (empty for a new entry) and the serialized entry. dirty stays set
     * until the server's fresh snapshot arrives through refresh.
     */
    private void save() {
        if (edit == null || !dirty) return;
        NetworkHandler.CHANNEL.sendToServer(new HordeEditorPackets.Save(SECTIONS[section], editOld, edit.toString()));
        status = WSLang.t("horde.ed.saving");
    }

    /* ============================== entrées ============================== */

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The wheel side decides what scrolls, one row per notch: left of the divider the list,
        // right of it rooms or fields. Only the lower bound is applied here; the layout called
        // next clamps the upper one.
        int d = (int) Math.signum(delta);
        if (mx < left + 158) listScroll = Math.max(0, listScroll - d);
        else if (showRooms) roomScroll = Math.max(0, roomScroll - d);
        else fieldScroll = Math.max(0, fieldScroll - d);
        m_7856_();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // Panel background, then a 1-pixel divider between list and right panel.
        g.m_280509_(left, top, left + W, top + H, 0xEE101018);
        g.m_280509_(left + 158, top + 22, left + 159, top + H - 26, 0xFF3A3F55);
        // Labels are drawn white, with colour codes inside the text.
        for (Object[] l : labels) g.m_280488_(this.f_96547_, (String) l[2], (int) l[0], (int) l[1], 0xFFFFFF);
        if (section == 3 && edit != null && !showRooms) drawChest(g);
        if (!status.isEmpty())
            g.m_280488_(this.f_96547_, status, left + 162, top + H - 36 + (edit != null && !showRooms ? -20 : 0), 0xFFFFFF);
        // Warning shown when the snapshot reports the horde as running.
        if (HordeJson.bool(data, "running", false))
            g.m_280488_(this.f_96547_, "§c" + WSLang.t("horde.ed.running"), left + W - 150, top + 10, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // Avec des modifications non enregistrées, le premier essai ne fait qu'avertir.
        if (dirty && !confirmClose) {
            confirmClose = true;
            status = WSLang.t("horde.ed.unsaved");
            return;
        }
        // Returns to the screen the editor was opened from.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the editor is open.
        return false;
    }
}
