/*
 * Lets level-2 operators view and edit horde, custom entity, custom skill and roulette chest
 * records through JSON strings sent between client and server. The server builds a snapshot of the
 * shared mod config and the chest registry, and the client opens or refreshes the editor screen
 * with it. Edits come back as Save, Delete or Action packets, queued onto the server thread. They
 * are checked for permission, then for no running horde, then parsed and validated before the
 * in-memory config lists are changed in place and saved. Chest records are written to the chest
 * file instead. Each success ends in done(), which sends a fresh snapshot followed by a Result.
 */
package com.torlavel.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.client.BlessingEditorScreen;
import com.torlavel.client.HordeEditorScreen;
import com.torlavel.config.HordeExchange;
import com.torlavel.config.ModConfig;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.editor.BlessingEditorManager;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.skill.SkillFactory;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.i18n.WSLang;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Réseau de l'éditeur de hordes (niveau 2) :
 * <ul>
 *   <li>{@link Open} (serveur → client) : instantané de la configuration (hordes, créatures et
 *       compétences personnalisées, coffres à roulette), ouvre ou rafraîchit
 *       {@link HordeEditorScreen} ;
 *   <li>{@link Save} / {@link Delete} (client → serveur) : une fiche d'une section
 *       ({@code horde}, {@code entity}, {@code skill}, {@code chest}), écrite dans
 *       {@code hordes.json} ou {@code roulette_chests.json} puis relue ;
 *   <li>{@link Action} (client → serveur) : rafraîchir, ouvrir l'import de hordes, ouvrir l'éditeur
 *       de bénédictions ;
 *   <li>{@link Result} (serveur → client) : bilan d'une opération d'éditeur (hordes ou bénédictions).
 * </ul>
 * Les modifications sont refusées pendant une horde en cours.
 */
public final class HordeEditorPackets {

    /**
     * Section keys are matched by an exact, case-sensitive switch in save and delete; any other
     * string gets the section error.
     */
    public static final String HORDE = "horde", ENTITY = "entity", SKILL = "skill", CHEST = "chest";
    /**
     * BIG caps server-to-client strings (snapshot, Result data) at 1,048,576 chars; SMALL caps
     * client-sent record JSON at 32,767, so a larger record cannot be decoded.
     */
    private static final int BIG = 1_048_576, SMALL = 32_767;
    /**
     * Used both for snapshot trees and for writing the chest file, so that file is indented and
     * characters such as < are written as-is rather than escaped.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private HordeEditorPackets() {}

    /* =============================== paquets =============================== */

    /** Serveur → client : instantané de la configuration éditable. */
    public static class Open {
        public final String json;
        /**
         * A null json becomes "{}" so encode never writes null and showEditor still receives an
         * object.
         */
        public Open(String json) { this.json = json != null ? json : "{}"; }
        public void encode(FriendlyByteBuf buf) { buf.m_130072_(json, BIG); }
        public static Open decode(FriendlyByteBuf buf) { return new Open(buf.m_130136_(BIG)); }
        public static void handle(Open pkt, Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork moves the work onto the main thread; DistExecutor keeps the client-only
            // showEditor from running on a dedicated server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> showEditor(pkt.json)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → serveur : enregistrer une fiche ({@code oldName} vide = nouvelle). */
    public static class Save {
        public final String section, oldName, json;
        public Save(String section, String oldName, String json) {
            this.section = section != null ? section : "";
            this.oldName = oldName != null ? oldName : "";
            this.json = json != null ? json : "";
        }
        /**
         * Field order section, oldName, json must stay identical in encode and decode, since the
         * buffer is read positionally.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(section); buf.m_130070_(oldName); buf.m_130072_(json, SMALL); }
        public static Save decode(FriendlyByteBuf buf) { return new Save(buf.m_130277_(), buf.m_130277_(), buf.m_130136_(SMALL)); }
        public static void handle(Save pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> save(p, pkt.section, pkt.oldName, pkt.json));
        }
    }

    /** Client → serveur : supprimer une fiche. */
    public static class Delete {
        public final String section, name;
        public Delete(String section, String name) {
            this.section = section != null ? section : "";
            this.name = name != null ? name : "";
        }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(section); buf.m_130070_(name); }
        public static Delete decode(FriendlyByteBuf buf) { return new Delete(buf.m_130277_(), buf.m_130277_()); }
        public static void handle(Delete pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> delete(p, pkt.section, pkt.name));
        }
    }

    /** Client → serveur : {@link #REFRESH}, {@link #IMPORT} (écran d'import), {@link #BLESSINGS} (éditeur de bénédictions). */
    public static class Action {
        /**
         * action() treats any byte other than IMPORT and BLESSINGS as REFRESH.
         */
        public static final byte REFRESH = 0, IMPORT = 1, BLESSINGS = 2;
        public final byte action;
        public Action(byte action) { this.action = action; }
        public void encode(FriendlyByteBuf buf) { buf.writeByte(action); }
        public static Action decode(FriendlyByteBuf buf) { return new Action(buf.readByte()); }
        public static void handle(Action pkt, Supplier<NetworkEvent.Context> ctx) {
            server(ctx, p -> action(p, pkt.action));
        }
    }

    /** Serveur → client : bilan d'une opération ({@code data} : détail facultatif, vide sinon). */
    public static class Result {
        public final boolean ok;
        public final String message;
        public final String data;
        public Result(boolean ok, String message, String data) {
            this.ok = ok;
            this.message = message != null ? message : "";
            this.data = data != null ? data : "";
        }
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(ok);
            // Message is limited to 4096 chars and data to BIG; decode must use the same limits.
            buf.m_130072_(message, 4096);
            buf.m_130072_(data, BIG);
        }
        public static Result decode(FriendlyByteBuf buf) {
            return new Result(buf.readBoolean(), buf.m_130136_(4096), buf.m_130136_(BIG));
        }
        public static void handle(Result pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> showResult(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /* =============================== côté client =============================== */

    @OnlyIn(Dist.CLIENT)
    private static void showEditor(String json) {
        // Unparseable JSON yields null and the packet is dropped without any message.
        JsonObject data = HordeJson.parseObject(json);
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // An already open editor is refreshed in place; otherwise a new one opens with the current
        // screen passed as its parent.
        if (mc.f_91080_ instanceof HordeEditorScreen s) s.refresh(data);
        else mc.m_91152_(new HordeEditorScreen(mc.f_91080_, data));
    }

    /** Le bilan va à l'éditeur ouvert ; sans éditeur, dans le chat. */
    @OnlyIn(Dist.CLIENT)
    private static void showResult(Result r) {
        Minecraft mc = Minecraft.m_91087_();
        // Result is shared by both editors, so the blessing editor is tried first, then the horde
        // editor, then the chat with a green check or red cross prefix.
        if (mc.f_91080_ instanceof BlessingEditorScreen b) b.onResult(r);
        else if (mc.f_91080_ instanceof HordeEditorScreen h) h.onResult(r);
        else if (mc.f_91074_ != null)
            mc.f_91074_.m_213846_(Component.m_237113_((r.ok ? "§a✔ " : "§c✘ ") + r.message));
    }

    /* =============================== côté serveur =============================== */

    private static void server(Supplier<NetworkEvent.Context> ctx, Consumer<ServerPlayer> work) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p != null) work.accept(p);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * A refused player gets a plain chat message rather than a Result.
     */
    private static boolean allowed(ServerPlayer p) {
        if (p.m_20310_(2)) return true;
        p.m_213846_(Component.m_237113_(WSLang.t("srv.editeur_reserve_aux_operateurs")));
        return false;
    }

    /**
     * Unlike allowed(), this refusal travels as a Result, so an open editor can display it.
     */
    private static boolean idle(ServerPlayer p) {
        if (!HordeManager.get().isRunning()) return true;
        result(p, false, WSLang.t("horde.ed.err.running"));
        return false;
    }

    /**
     * Data is always empty here; only message and ok reach the client.
     */
    private static void result(ServerPlayer p, boolean ok, String msg) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Result(ok, msg, ""));
    }

    /** Ouvre l'éditeur de hordes pour {@code p} (opérateurs de niveau 2). */
    public static void openFor(ServerPlayer p) {
        // Sends nothing but a chat refusal when the player lacks level 2.
        if (!allowed(p)) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Open(snapshot()));
    }

    /** Instantané : hordes, créatures, compétences, coffres (avec leur {@code configKey}), horde en cours. */
    static String snapshot() {
        ModConfig cfg = TorlaVelMod.getConfig();
        JsonObject root = new JsonObject();
        JsonArray hordes = new JsonArray();
        // Horde entries are serialized as-is; entity and skill lists below skip null entries.
        for (HordeConfigMultiData h : cfg.hordeConfigMulti) hordes.add(GSON.toJsonTree(h));
        JsonArray ents = new JsonArray();
        for (CustomEntityData d : cfg.customEntities) if (d != null) ents.add(GSON.toJsonTree(d));
        JsonArray skills = new JsonArray();
        for (CustomSkillData d : cfg.customSkills) if (d != null) skills.add(GSON.toJsonTree(d));
        JsonArray chests = new JsonArray();
        for (RouletteChestConfig c : RouletteChestRegistry.all()) {
            // configKey is added first, then every serialized field of the chest config is copied
            // into the same object.
            JsonObject o = new JsonObject();
            o.addProperty("configKey", c.configKey());
            for (var en : GSON.toJsonTree(c).getAsJsonObject().entrySet()) o.add(en.getKey(), en.getValue());
            chests.add(o);
        }
        root.add("hordes", hordes);
        root.add("customEntities", ents);
        root.add("customSkills", skills);
        root.add("chests", chests);
        // Lets the client know that edits will currently be refused by idle().
        root.addProperty("running", HordeManager.get().isRunning());
        return root.toString();
    }

    private static void done(ServerPlayer p, String msg) {
        // Logs the operator's profile name with the message on each successful save or delete.
        TorlaVelMod.LOGGER.info("[Éditeur] {} : {}", p.m_36316_().getName(), msg);
        // The snapshot is sent before the Result so the screen refreshes first and then shows the
        // outcome.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Open(snapshot()));
        result(p, true, msg);
    }

    static void action(ServerPlayer p, byte a) {
        if (!allowed(p)) return;
        switch (a) {
            // Import and blessing actions hand off to their own screens; only the default branch
            // resends this editor's snapshot.
            case Action.IMPORT -> HordeExchangePackets.openFor(p);
            case Action.BLESSINGS -> BlessingEditorManager.open(p);
            default -> NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Open(snapshot()));
        }
    }

    private static boolean same(String a, String b) {
        // Names compare trimmed and case-insensitively; a null on either side is never equal.
        // Example: " Goblins " and "goblins" match.
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /** Enregistre une fiche d'une section après vérification. */
    static void save(ServerPlayer p, String section, String oldName, String json) {
        // Permission is checked before the running horde, so non-operators never learn the horde
        // state.
        if (!allowed(p) || !idle(p)) return;
        JsonObject o = HordeJson.parseObject(json);
        if (o == null) {
            result(p, false, WSLang.t("srv.json_invalide"));
            return;
        }
        ModConfig cfg = TorlaVelMod.getConfig();
        String name;
        try {
            switch (section) {
                case HORDE -> {
                    HordeConfigMultiData h = GSON.fromJson(o, HordeConfigMultiData.class);
                    h.normalize();
                    // The trimmed name is written back into the record, so the stored name carries
                    // no surrounding spaces.
                    name = h.hordeName = h.hordeName.trim();
                    if (name.isEmpty()) { result(p, false, WSLang.t("horde.ed.err.name")); return; }
                    HordeConfigMultiData other = cfg.findHorde(name);
                    // A clash counts only when the found horde is not the one being edited.
                    // Example: renaming "A" to "B" while "B" exists finds other = B, which is not
                    // "A", so the save is refused.
                    if (other != null && !same(other.hordeName, oldName)) {
                        result(p, false, WSLang.t("horde.ed.err.exists", name)); return;
                    }
                    HordeConfigMultiData old = oldName.isBlank() ? null : cfg.findHorde(oldName);
                    // Replacing through indexOf keeps an edited horde at its list position; new
                    // hordes are appended.
                    if (old != null) cfg.hordeConfigMulti.set(cfg.hordeConfigMulti.indexOf(old), h);
                    else cfg.hordeConfigMulti.add(h);
                    HordeExchange.saveConfig(cfg);
                }
                case ENTITY -> {
                    CustomEntityData d = GSON.fromJson(o, CustomEntityData.class);
                    name = d.name == null ? "" : (d.name = d.name.trim());
                    // Entity names may not be blank or contain a colon.
                    if (name.isEmpty() || name.contains(":")) { result(p, false, WSLang.t("horde.ed.err.name")); return; }
                    // The base entity type must resolve through HordeSpawner.typeOf, otherwise the
                    // save stops before any list change.
                    if (HordeSpawner.typeOf(d.baseEntityType) == null) {
                        result(p, false, WSLang.t("horde.ed.err.entity_type", String.valueOf(d.baseEntityType))); return;
                    }
                    // at is the index of the record being edited and clash is another record
                    // already using the new name. Because of the else-if, the edited record is
                    // never its own clash, even when only the case changes.
                    int at = -1, clash = -1;
                    for (int i = 0; i < cfg.customEntities.size(); i++) {
                        CustomEntityData x = cfg.customEntities.get(i);
                        if (x == null) continue;
                        if (!oldName.isBlank() && same(x.name, oldName)) at = i;
                        else if (same(x.name, name)) clash = i;
                    }
                    if (clash >= 0) { result(p, false, WSLang.t("horde.ed.err.exists", name)); return; }
                    // A blank oldName, or an oldName that no longer exists, makes the record a new
                    // entry at the end.
                    if (at >= 0) cfg.customEntities.set(at, d); else cfg.customEntities.add(d);
                    HordeExchange.saveConfig(cfg);
                }
                case SKILL -> {
                    CustomSkillData d = GSON.fromJson(o, CustomSkillData.class);
                    name = d.skillName == null ? "" : (d.skillName = d.skillName.trim());
                    if (name.isEmpty()) { result(p, false, WSLang.t("horde.ed.err.name")); return; }
                    // The skill type must be one SkillFactory recognizes.
                    if (!SkillFactory.known(d.skillType)) {
                        result(p, false, WSLang.t("horde.ed.err.skill_type", String.valueOf(d.skillType))); return;
                    }
                    int at = -1, clash = -1;
                    for (int i = 0; i < cfg.customSkills.size(); i++) {
                        CustomSkillData x = cfg.customSkills.get(i);
                        if (x == null) continue;
                        if (!oldName.isBlank() && same(x.skillName, oldName)) at = i;
                        else if (same(x.skillName, name)) clash = i;
                    }
                    if (clash >= 0) { result(p, false, WSLang.t("horde.ed.err.exists", name)); return; }
                    if (at >= 0) cfg.customSkills.set(at, d); else cfg.customSkills.add(d);
                    HordeExchange.saveConfig(cfg);
                }
                case CHEST -> {
                    // The chest key comes from configKey in the JSON, defaulting to oldName; it is
                    // removed from the body because the file key holds it.
                    name = HordeJson.str(o, "configKey", oldName).trim();
                    o.remove("configKey");
                    if (name.isEmpty()) { result(p, false, WSLang.t("horde.ed.err.name")); return; }
                    // The parsed object is discarded; a failing parse throws into the catch below
                    // and nothing is written.
                    GSON.fromJson(o, RouletteChestConfig.class); // doit se relire
                    // The clash check uses the registry, so a new key cannot take the name of any
                    // loaded chest, file or jar.
                    if (!same(name, oldName) && RouletteChestRegistry.get(name) != null) {
                        result(p, false, WSLang.t("horde.ed.err.exists", name)); return;
                    }
                    JsonObject file = readChests();
                    // Renommé : l'ancienne entrée du fichier part (celles du jar restent).
                    if (!oldName.isBlank() && !same(name, oldName)) file.remove(oldName.trim());
                    // add replaces any existing file entry under the same key.
                    file.add(name, o);
                    writeChests(file);
                }
                default -> { result(p, false, WSLang.t("horde.ed.err.section", section)); return; }
            }
        } catch (Exception e) {
            result(p, false, WSLang.t("horde.ed.err.write", String.valueOf(e.getMessage())));
            return;
        }
        // Reached only after a section branch completed, each of which assigns name.
        done(p, WSLang.t("horde.ed.saved", name));
    }

    /** Supprime une fiche ; les coffres livrés avec le mod ne se suppriment pas. */
    static void delete(ServerPlayer p, String section, String name) {
        if (!allowed(p) || !idle(p)) return;
        ModConfig cfg = TorlaVelMod.getConfig();
        boolean removed;
        try {
            switch (section) {
                // removeIf drops every horde whose name matches, so duplicates all go at once.
                case HORDE -> removed = cfg.hordeConfigMulti.removeIf(h -> same(h.hordeName, name));
                case ENTITY -> removed = cfg.customEntities.removeIf(d -> d != null && same(d.name, name));
                case SKILL -> removed = cfg.customSkills.removeIf(d -> d != null && same(d.skillName, name));
                case CHEST -> {
                    JsonObject file = readChests();
                    // The file key is matched after trim but with exact case, unlike same(); a
                    // case-different name falls through to the checks below.
                    removed = file.remove(name.trim()) != null;
                    // A chest absent from the file but present in the registry is taken to be
                    // built in and gets its own error.
                    if (!removed && RouletteChestRegistry.get(name) != null) {
                        result(p, false, WSLang.t("horde.ed.err.builtin_chest", name)); return;
                    }
                    if (removed) writeChests(file);
                }
                default -> { result(p, false, WSLang.t("horde.ed.err.section", section)); return; }
            }
            if (!removed) { result(p, false, WSLang.t("horde.ed.err.unknown", name)); return; }
            // Chest changes are already on disk through writeChests, so only the other sections
            // save the config.
            if (!CHEST.equals(section)) HordeExchange.saveConfig(cfg);
        } catch (Exception e) {
            result(p, false, WSLang.t("horde.ed.err.write", String.valueOf(e.getMessage())));
            return;
        }
        done(p, WSLang.t("horde.ed.deleted", name));
    }

    private static JsonObject readChests() throws java.io.IOException {
        Path f = RouletteChestRegistry.file();
        // A missing file reads as an empty object, so the first chest save creates it.
        if (!Files.exists(f)) return new JsonObject();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            // Content that is not a JSON object is treated as empty; the next write then replaces
            // the file with only the new entries.
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    private static void writeChests(JsonObject root) throws java.io.IOException {
        Path f = RouletteChestRegistry.file();
        // Parent directories are created so the first write cannot fail on a missing folder.
        Files.createDirectories(f.getParent());
        try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        }
        // Reloading after the write lets the registry, and the snapshot done() sends next, reflect
        // the file.
        RouletteChestRegistry.load();
    }
}
