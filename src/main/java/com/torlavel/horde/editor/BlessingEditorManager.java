package com.torlavel.horde.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.benediction.BlessingCatalog;
import com.torlavel.horde.benediction.CustomBlessingStore;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.BlessingEditorPackets;
import com.torlavel.network.HordeEditorPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-authoritative logic of the in-game blessing (superpower) editor: level-2 authorization,
 * save/revert/delete of a single superpower category, the settings override, and pack
 * export/import, then in every case the catalogue+settings are reloaded and pushed back to all
 * players so the changes apply without a restart.
 * Category and pack mutations are refused while a horde is running, to keep the catalogue coherent mid-run.
 */
public final class BlessingEditorManager {

    /** Technical superpower-category id: upper-case alphanumerics and underscore, 2..40 characters. */
    private static final Pattern ID = Pattern.compile("[A-Z0-9_]{2,40}");

    /* =============================== AUTHORIZATION =============================== */

    private BlessingEditorManager() {
    }

    /**
     * Both gates report the refusal to the player themselves, so callers only need to return when
     * they get false. This one replies in chat, while idle replies through the editor's result
     * packet.
     */
    private static boolean allowed(ServerPlayer player) {
        if (player.m_20310_(2)) {
            return true;
        }
        player.m_213846_(Component.m_237113_(WSLang.t("srv.editeur_reserve_aux_operateurs")));
        return false;
    }

    /**
     * Category and pack changes are refused while a horde is running. Settings saves and the
     * opener skip this check.
     */
    private static boolean idle(ServerPlayer player) {
        if (!HordeManager.get().isRunning()) {
            return true;
        }
        result(player, false, WSLang.t("blessed.err.running"));
        return false;
    }

    /* =============================== REQUESTS =============================== */

    /** Builds the full-catalogue snapshot (effective categories, sources, settings, packs). */
    private static String payload() {
        JsonObject root = new JsonObject();
        JsonArray cats = BlessingCatalog.categories();
        // Per-superpower origin label; overrides also list their modified fields.
        JsonObject sources = new JsonObject();
        for (JsonElement e : cats) {
            if (!e.isJsonObject()) {
                continue;
            }
            // Sources are keyed by the id as stored in the effective catalogue.
            String id = HordeJson.str(e.getAsJsonObject(), "id", "");
            String s = CustomBlessingStore.sourceOf(id);
            // An override is labelled "OVERRIDE:" followed by its modified-field list, so the
            // client can show what changed.
            if (s.equals("OVERRIDE")) {
                s = s + ":" + CustomBlessingStore.modifiedFields(id);
            }
            sources.addProperty(id, s);
        }
        root.add("categories", cats);
        root.add("sources", sources);
        root.add("settings", BlessingCatalog.settings().deepCopy());
        JsonArray packs = new JsonArray();
        for (String n : CustomBlessingStore.listPacks()) {
            packs.add(n);
        }
        root.add("packs", packs);
        root.addProperty("settingsModified", CustomBlessingStore.settingsModified());
        root.addProperty("deletedCount", CustomBlessingStore.deletedBaseIds().size());
        return root.toString();
    }

    /** Sends the explorer the full-catalogue snapshot, the GUI opener. */
    public static void open(ServerPlayer player) {
        if (!allowed(player)) {
            return;
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BlessingEditorPackets.Data(payload()));
    }

    /** Saves a superpower category from editor JSON after validation; a new id may not collide. */
    public static void save(ServerPlayer player, String oldId, String json) {
        if (!allowed(player) || !idle(player)) {
            return;
        }
        JsonObject cat;
        try {
            JsonElement el = JsonParser.parseString(json);
            if (!el.isJsonObject()) {
                throw new IllegalArgumentException("pas un objet");
            }
            cat = el.getAsJsonObject();
        } catch (Exception e) {
            result(player, false, WSLang.t("srv.json_invalide") + e.getMessage());
            return;
        }
        // The id is trimmed and upper-cased before the pattern check, so " fire_aura " passes as
        // "FIRE_AURA". The normalised id is written back into the object that gets stored.
        String id = HordeJson.str(cat, "id", "").trim().toUpperCase();
        if (!ID.matcher(id).matches()) {
            result(player, false, WSLang.t("blessed.err.id"));
            return;
        }
        cat.addProperty("id", id);
        if (HordeJson.str(cat, "name", "").isBlank()) {
            result(player, false, WSLang.t("blessed.err.name"));
            return;
        }
        // An existing category (non-blank oldId) may only be saved under its own id, ignoring
        // case. This means a rename is always refused.
        if (oldId != null && !oldId.isBlank() && !oldId.equalsIgnoreCase(id)) {
            result(player, false, WSLang.t("blessed.err.rename"));
            return;
        }
        // A null or blank oldId means a new category. Its id must not match any effective id,
        // ignoring case.
        boolean existed = oldId != null && !oldId.isBlank();
        if (!existed && categoryExists(id)) {
            result(player, false, WSLang.t("blessed.err.exists", id));
            return;
        }
        // Normalise the tiers: drop unknown rarities, require a known attribute and ≥1 enabled tier.
        JsonObject tiers = HordeJson.obj(cat, "tiers");
        // The keys are iterated over a copy because removing from the object while walking its
        // live key set would fail.
        for (String k : new ArrayList<>(tiers.keySet())) {
            boolean known = false;
            for (String r : BlessingCatalog.RARITIES) {
                if (r.equals(k)) {
                    known = true;
                }
            }
            if (!known) {
                tiers.remove(k);
            }
        }
        // Every modifier of every present tier must name a known attribute, disabled tiers
        // included. The first unknown one aborts the whole save. A tier counts as usable when
        // "enabled" is absent or true.
        int usable = 0;
        for (String r : BlessingCatalog.RARITIES) {
            if (!tiers.has(r) || !tiers.get(r).isJsonObject()) {
                continue;
            }
            JsonObject t = tiers.getAsJsonObject(r);
            for (JsonElement me : HordeJson.arr(t, "modifiers")) {
                if (!me.isJsonObject()) {
                    continue;
                }
                String attr = HordeJson.str(me.getAsJsonObject(), "attribute", "");
                if (BlessingCatalog.attribute(attr) == null) {
                    result(player, false, WSLang.t("blessed.err.attribute", attr));
                    return;
                }
            }
            if (HordeJson.bool(t, "enabled", true)) {
                usable++;
            }
        }
        if (usable == 0) {
            result(player, false, WSLang.t("blessed.err.notier"));
            return;
        }
        // The store is written only after every check has passed, so a rejected save leaves it
        // untouched.
        CustomBlessingStore.put(cat);
        reloadAndSync(player, WSLang.t("blessed.saved", HordeJson.str(cat, "name", id)));
    }

    /** Saves the global blessing settings (or resets them all when {@code json} is blank). */
    public static void saveSettings(ServerPlayer player, String json) {
        if (!allowed(player)) {
            return;
        }
        // A null or blank body clears the settings override instead of being rejected as invalid
        // JSON.
        if (json == null || json.isBlank()) {
            CustomBlessingStore.putSettings(null);
            reloadAndSync(player, WSLang.t("blessset.reset_done"));
            return;
        }
        // A null from the parser is reported as invalid JSON, and nothing is stored.
        JsonObject s = HordeJson.parseObject(json);
        if (s == null) {
            result(player, false, WSLang.t("srv.json_invalide"));
            return;
        }
        CustomBlessingStore.putSettings(s);
        reloadAndSync(player, WSLang.t("blessset.saved"));
    }

    /**
     * Performs a superpower-pack action: 0 exports (all customs when {@code ids} is empty),
     * any other value imports, with 2 passing {@code true} to the import.
     */
    public static void pack(ServerPlayer player, byte action, String name, List<String> ids) {
        if (!allowed(player) || !idle(player)) {
            return;
        }
        // The pack name is checked before either branch, so an invalid name never reaches export
        // or import.
        if (!CustomBlessingStore.validPackName(name)) {
            result(player, false, WSLang.t("blesspack.err_name"));
            return;
        }
        if (action == 0) {
            try {
                // An empty id list exports every custom superpower. A null result means nothing
                // was written.
                if (CustomBlessingStore.exportPack(name, ids.isEmpty() ? null : new HashSet<>(ids)) == null) {
                    result(player, false, WSLang.t("blesspack.err_empty"));
                    return; // nothing to export
                }
                result(player, true, WSLang.t("blesspack.exported", name));
            } catch (Exception e) {
                result(player, false, WSLang.t("blesspack.err_io", e.getMessage()));
            }
            // Exporting leaves the catalogue unchanged, so it returns without a reload or resync.
            return;
        }
        CustomBlessingStore.ImportResult r = CustomBlessingStore.importPack(name, action == 2);
        if (r.error() != null) {
            result(player, false, WSLang.t("blesspack.err_import", name, r.error()));
            return;
        }
        String msg = WSLang.t("blesspack.imported", name, r.added(), r.replaced());
        // Skipped ids are appended to the summary as a count and a comma-separated list, e.g. 2
        // and "A, B".
        if (!r.skipped().isEmpty()) {
            msg += WSLang.t("blesspack.skipped", r.skipped().size(), String.join(", ", r.skipped()));
        }
        reloadAndSync(player, msg);
    }

    /** Deletes a superpower category, then reloads and syncs the catalogue. */
    public static void delete(ServerPlayer player, String id) {
        if (!allowed(player) || !idle(player)) {
            return;
        }
        CustomBlessingStore.delete(id);
        reloadAndSync(player, WSLang.t("blessed.deleted", id));
    }

    /** Reverts one superpower; an empty {@code id} restores all deleted base superpowers. */
    public static void revert(ServerPlayer player, String id) {
        if (!allowed(player) || !idle(player)) {
            return;
        }
        if (id == null || id.isBlank()) {
            // Every deleted base superpower is reverted first, followed by a single reload for the
            // whole batch.
            for (String d : CustomBlessingStore.deletedBaseIds()) {
                CustomBlessingStore.revert(d);
            }
            reloadAndSync(player, WSLang.t("blessed.restored"));
            return;
        }
        CustomBlessingStore.revert(id);
        reloadAndSync(player, WSLang.t("cfg.reverted", id));
    }

    /* =============================== INTERNAL =============================== */

    /** True if a superpower category with the given id already exists in the effective catalogue. */
    private static boolean categoryExists(String id) {
        // The case-insensitive match mirrors the upper-casing done in save.
        for (JsonElement e : BlessingCatalog.categories()) {
            if (e.isJsonObject() && HordeJson.str(e.getAsJsonObject(), "id", "")
                    .equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** Reloads + syncs every player, then pushes the explorer's fresh catalogue. */
    private static void reloadAndSync(ServerPlayer player, String message) {
        // The catalogue is reloaded before the sync and the snapshot, so players and the editor
        // both get the post-change state. The result message is sent last.
        BlessingCatalog.load();
        BlessingCatalog.syncAll(player.m_20194_());
        TorlaVelMod.LOGGER.info("[B\u00e9n\u00e9dictions] {} : {}", player.m_36316_().getName(), message);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BlessingEditorPackets.Data(payload()));
        result(player, true, message);
    }

    private static void result(ServerPlayer player, boolean ok, String msg) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HordeEditorPackets.Result(ok, msg, ""));
    }
}
