/*
 * Moves hordes between games through JSON archives kept in a folder beside the config. export
 * packs a configured horde with HordeArchive.pack, writes it, and sends the folder path to the
 * player's client. list reads every archive there into an Entry for the import screen. doImport
 * re-reads one archive, merges its horde, creatures and skills into the live config lists, saves
 * and reloads the config, then merges its chests into the roulette chest file; it restores the
 * lists if the config write fails.
 */
package com.torlavel.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.HordeExchangePackets;
import com.torlavel.network.NetworkHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Échange de hordes entre parties : exporte une horde de la configuration en archive
 * ({@link HordeArchive}) dans {@code config/torlavel/horde_exchange/}, liste les archives de ce
 * dossier et en importe une dans la configuration (hordes.json, et roulette_chests.json pour les
 * coffres), sauvegardée puis relue.
 */
public final class HordeExchange {

    /** Import : garder les deux (la horde importée est renommée si son nom est pris). */
    public static final int MODE_COPY = 0;
    /** Import : remplacer la horde (et les fiches) du même nom. */
    public static final int MODE_REPLACE = 1;

    private HordeExchange() {}

    /** Une archive du dossier d'échanges, telle que l'écran d'import la montre. */
    public record Entry(String file, String name, String type, String description,
                        int waves, int bosses, int entities, int skills, int chests,
                        List<String> missingMods, boolean conflict, String author,
                        List<HordeArchive.Msg> warnings, HordeArchive.Msg reject) {
        /**
         * Null lists become empty, and the lists are copied, so an Entry cannot change through
         * lists passed to it.
         */
        public Entry {
            missingMods = missingMods == null ? List.of() : List.copyOf(missingMods);
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }
    }

    /** Dossier des échanges (créé au besoin par l'export). */
    public static Path folder() {
        return ModConfig.file().getParent().resolve("horde_exchange");
    }

    /** Nom de fichier sûr pour une horde : minuscules, chiffres, « _ » et « - ». */
    static String fileName(String hordeName) {
        // Example, "§cDark Legion!!": each "§" and the character after it are removed, and the
        // text is lowercased. Runs of other characters become "_", giving "dark_legion_", then
        // repeated and edge underscores go, leaving "dark_legion.json". "!!!" becomes
        // "horde.json".
        String s = hordeName == null ? "" : hordeName.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
        s = s.replaceAll("[^a-z0-9_-]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
        // The 48-character cut comes after edge trimming, so a cut name can end in "_".
        if (s.length() > 48) s = s.substring(0, 48);
        return (s.isEmpty() ? "horde" : s) + ".json";
    }

    /* ============================== export ============================== */

    /** Exporte la horde {@code name} ; réponse en chat et lien du dossier. */
    public static void export(ServerPlayer p, String name) {
        ModConfig cfg = TorlaVelMod.getConfig();
        HordeConfigMultiData h = cfg.findHorde(name);
        if (h == null) {
            p.m_213846_(WSLang.c("exchange.export.unknown", name));
            return;
        }
        Path dir = folder();
        // Names that reduce to the same text map to one file, and the write replaces whatever is
        // already there.
        Path f = dir.resolve(fileName(h.hordeName));
        try {
            Files.createDirectories(dir);
            JsonObject root = HordeArchive.pack(h, cfg, p.m_36316_().getName(), "");
            writeJson(f, root);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Échange] Export de « {} » impossible : {}", h.hordeName, e.toString());
            p.m_213846_(WSLang.c("exchange.export.error", String.valueOf(e.getMessage())));
            return;
        }
        TorlaVelMod.LOGGER.info("[Échange] {} a exporté « {} » vers {}", p.m_36316_().getName(), h.hordeName, f);
        p.m_213846_(WSLang.c("exchange.export.done", h.hordeName, f.getFileName().toString()));
        // The absolute folder path goes to this player only, in an Exported packet.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new HordeExchangePackets.Exported(dir.toAbsolutePath().toString()));
    }

    /* ============================== liste ============================== */

    /** Archives du dossier d'échanges, par nom de fichier ; un fichier abîmé y figure avec son refus. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        Path dir = folder();
        // Without the folder there are no archives; only export creates it.
        if (!Files.isDirectory(dir)) return out;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            // The suffix test ignores case, so "Raid.JSON" is listed. Sorting paths within one
            // folder orders them by file name.
            files = s.filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            TorlaVelMod.LOGGER.warn("[Échange] Dossier {} illisible : {}", dir, e.toString());
            return out;
        }
        ModConfig cfg = TorlaVelMod.getConfig();
        for (Path f : files) out.add(entry(f, cfg));
        return out;
    }

    private static Entry entry(Path f, ModConfig cfg) {
        String file = f.getFileName().toString();
        HordeArchive.Contents c;
        try {
            c = HordeArchive.read(readJson(f), cfg);
        } catch (Exception e) {
            // A file that cannot be read or parsed still appears, with a damaged reason and its
            // name minus the extension: "Raid.JSON" shows as "Raid".
            return new Entry(file, file.replaceFirst("(?i)\\.json$", ""), "", "", 0, 0, 0, 0, 0,
                    List.of(), false, "", List.of(), HordeArchive.Msg.of("exchange.err.damaged", String.valueOf(e.getMessage())));
        }
        String name = c.name.isEmpty() ? file.replaceFirst("(?i)\\.json$", "") : c.name;
        // A conflict is flagged only for an importable archive whose name is already a horde in
        // the config.
        boolean conflict = c.reject == null && cfg.findHorde(c.name) != null;
        return new Entry(file, name, c.type, c.description, c.waves(), c.bosses(), c.entities.size(),
                c.skills.size(), c.chests.size(), c.missingMods(), conflict, c.author, c.warnings, c.reject);
    }

    /* ============================== import ============================== */

    /** Importe l'archive {@code file} du dossier ({@link #MODE_COPY} ou {@link #MODE_REPLACE}). */
    public static void doImport(ServerPlayer p, String file, int mode) {
        // Un nom de fichier seul : pas de chemin.
        if (file == null || file.isBlank() || file.contains("/") || file.contains("\\") || file.contains("..")) {
            p.m_213846_(WSLang.c("exchange.import.missing", String.valueOf(file)));
            return;
        }
        Path f = folder().resolve(file);
        if (!Files.isRegularFile(f)) {
            p.m_213846_(WSLang.c("exchange.import.missing", file));
            return;
        }
        // A running horde refuses the import before the archive is even read.
        if (HordeManager.get().isRunning()) {
            p.m_213846_(WSLang.c("exchange.import.running"));
            return;
        }
        ModConfig cfg = TorlaVelMod.getConfig();
        HordeArchive.Contents c;
        try {
            c = HordeArchive.read(readJson(f), cfg);
        } catch (Exception e) {
            c = new HordeArchive.Contents();
            c.reject = HordeArchive.Msg.of("exchange.err.damaged", String.valueOf(e.getMessage()));
        }
        if (c.reject != null) {
            p.m_213846_(WSLang.c("exchange.import.refused", file, c.reject.text()));
            return;
        }
        // Any mode other than MODE_REPLACE acts as a copy.
        boolean replace = mode == MODE_REPLACE;

        // 1) La horde.
        HordeConfigMultiData h = HordeArchive.GSON.fromJson(c.horde, HordeConfigMultiData.class);
        h.normalize();
        h.hordeName = h.hordeName.trim();
        // These snapshots, taken before any change, are what the catch below restores.
        List<HordeConfigMultiData> prevHordes = new ArrayList<>(cfg.hordeConfigMulti);
        List<CustomEntityData> prevEntities = new ArrayList<>(cfg.customEntities);
        List<CustomSkillData> prevSkills = new ArrayList<>(cfg.customSkills);
        HordeConfigMultiData old = cfg.findHorde(h.hordeName);
        if (old != null && replace) {
            // Replacing keeps the old horde's place in the list.
            cfg.hordeConfigMulti.set(cfg.hordeConfigMulti.indexOf(old), h);
        } else {
            // In copy mode a taken name gets the first free suffix: "Siege" becomes "Siege (2)",
            // or "Siege (3)" if that is taken too.
            if (old != null) h.hordeName = freeName(cfg, h.hordeName);
            cfg.hordeConfigMulti.add(h);
        }

        // 2) Créatures et compétences : ajoutées, ou remplacées en mode remplacement.
        int added = 0, kept = 0;
        // "added" counts new and replaced entries together. "kept" counts existing entries left
        // alone in copy mode; the config keeps its own versions of those names.
        for (JsonObject e : c.entities) {
            CustomEntityData d = HordeArchive.GSON.fromJson(e, CustomEntityData.class);
            int at = indexOfEntity(cfg, d.name);
            if (at < 0) { cfg.customEntities.add(d); added++; }
            else if (replace) { cfg.customEntities.set(at, d); added++; }
            else kept++;
        }
        for (JsonObject s : c.skills) {
            CustomSkillData d = HordeArchive.GSON.fromJson(s, CustomSkillData.class);
            int at = indexOfSkill(cfg, d.skillName);
            if (at < 0) { cfg.customSkills.add(d); added++; }
            else if (replace) { cfg.customSkills.set(at, d); added++; }
            else kept++;
        }
        // saved records whether the config write finished. Only a failed saveConfig restores the
        // lists. A failure in mergeChests leaves the saved config in place but still reports an
        // error.
        boolean saved = false;
        try {
            saveConfig(cfg);
            saved = true;
            int chests = c.chests.isEmpty() ? 0 : mergeChests(c.chests, replace);
            added += chests;
            // Chests that were not merged count as kept: 3 chests with 1 merged add 1 and keep 2.
            kept += c.chests.size() - chests;
        } catch (Exception e) {
            if (!saved) {
                cfg.hordeConfigMulti.clear();
                cfg.hordeConfigMulti.addAll(prevHordes);
                cfg.customEntities.clear();
                cfg.customEntities.addAll(prevEntities);
                cfg.customSkills.clear();
                cfg.customSkills.addAll(prevSkills);
            }
            TorlaVelMod.LOGGER.error("[Échange] Import de {} : écriture impossible : {}", file, e.toString());
            p.m_213846_(WSLang.c("exchange.import.error", String.valueOf(e.getMessage())));
            return;
        }
        TorlaVelMod.LOGGER.info("[Échange] {} a importé « {} » depuis {}", p.m_36316_().getName(), h.hordeName, file);
        p.m_213846_(WSLang.c("exchange.import.done", h.hordeName, added, kept));
        // Missing mods and warnings reach the player only after a successful import, one chat line
        // each.
        for (String m : c.missingMods()) p.m_213846_(WSLang.c("exchange.import.missing_mod", m));
        for (HordeArchive.Msg w : c.warnings) p.m_213846_(WSLang.c("exchange.import.warning", w.text()));
    }

    /** « nom (2) », « nom (3) »… le premier libre. */
    private static String freeName(ModConfig cfg, String base) {
        // The loop ends because the list of hordes is finite, so some number is always free.
        for (int n = 2; ; n++) {
            String s = base + " (" + n + ")";
            if (cfg.findHorde(s) == null) return s;
        }
    }

    private static int indexOfEntity(ModConfig cfg, String name) {
        for (int i = 0; i < cfg.customEntities.size(); i++) {
            CustomEntityData d = cfg.customEntities.get(i);
            // Both names are trimmed and compared ignoring case. A null entry, a null stored name
            // or a null argument never matches, so the caller adds the entry.
            if (d != null && d.name != null && name != null && d.name.trim().equalsIgnoreCase(name.trim())) return i;
        }
        return -1;
    }

    private static int indexOfSkill(ModConfig cfg, String name) {
        for (int i = 0; i < cfg.customSkills.size(); i++) {
            CustomSkillData d = cfg.customSkills.get(i);
            if (d != null && d.skillName != null && name != null && d.skillName.trim().equalsIgnoreCase(name.trim())) return i;
        }
        return -1;
    }

    /** Ajoute les coffres au fichier des coffres (clés absentes, ou toutes en remplacement) ; leur nombre. */
    static int mergeChests(Map<String, JsonObject> chests, boolean replace) throws IOException {
        Path f = RouletteChestRegistry.file();
        // The merge starts from the file on disk, not from the registry. Keys known only to the
        // registry are therefore not copied into the file.
        JsonObject root = Files.exists(f) ? readJson(f) : new JsonObject();
        int n = 0;
        for (Map.Entry<String, JsonObject> en : chests.entrySet()) {
            // A key counts as known if it is in the file or in the loaded registry. Without
            // replace, known keys are skipped.
            boolean known = root.has(en.getKey()) || RouletteChestRegistry.get(en.getKey()) != null;
            if (known && !replace) continue;
            // deepCopy keeps the written tree separate from the Contents map.
            root.add(en.getKey(), en.getValue().deepCopy());
            n++;
        }
        // When no chest was added, nothing is written and the registry is not reloaded.
        if (n > 0) {
            writeJson(f, root);
            RouletteChestRegistry.load();
        }
        return n;
    }

    /* ============================== fichiers ============================== */

    /** Écrit la configuration des hordes (hordes.json), d'un bloc, puis la relit. */
    public static void saveConfig(ModConfig cfg) throws IOException {
        // The whole config is serialised with the shared Gson, so the file's shape follows the
        // model's fields. The reload then reads back what was written.
        writeJson(ModConfig.file(), HordeArchive.GSON.toJsonTree(cfg));
        TorlaVelMod.reloadConfig();
    }

    static JsonObject readJson(Path f) throws IOException {
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            // This IOException is not a RuntimeException, so it passes through unchanged. The
            // catch only rewraps Gson's unchecked parse errors, keeping their message, so callers
            // handle one checked type.
            if (e == null || !e.isJsonObject()) throw new IOException(WSLang.t("exchange.err.not_object"));
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // Erreur de syntaxe JSON : son propre message.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Écrit via un fichier temporaire, puis le met en place. */
    static void writeJson(Path f, JsonElement json) throws IOException {
        Files.createDirectories(f.getParent());
        // The temp file sits beside the target as "<name>.tmp", so the move stays within one
        // folder.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            HordeArchive.GSON.toJson(json, w);
        }
        try {
            // An atomic move means readers see either the old file or the new one. Where the file
            // system cannot move atomically, the plain replacing move runs instead.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
