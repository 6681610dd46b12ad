/*
 * Builds and reads self-contained horde archives. pack turns a horde into JSON and walks it with
 * collect, gathering cited names and ids into a Refs. It then copies each cited custom creature,
 * skill and roulette chest, scanning every copied piece too so what it cites is gathered, and
 * lists the third-party namespaces of all ids. read checks an archive in a fixed order (format,
 * horde object, model parse, name) and keeps the sections that parse. warn then compares the
 * gathered references with the archive, the current config and the loaded registries.
 */
package com.torlavel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.i18n.WSLang;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Archive d'échange d'une horde : un fichier JSON autonome qui porte la horde, les créatures et
 * compétences personnalisées qu'elle cite, les coffres à roulette de ses clés, et les mods dont ses
 * identifiants dépendent.
 *
 * <pre>{ "format": 1, "name", "type", "author", "description", "created",
 *   "horde": {…}, "customEntities": [ … ], "customSkills": [ … ], "chests": { clé: {…} },
 *   "mods": [ … ] }</pre>
 *
 * La relecture ({@link #read}) signale ce qui empêche l'import ({@link Contents#reject}) et ce qui
 * mérite l'attention ({@link Contents#warnings}) sous forme de messages traduisibles ({@link Msg}).
 */
public final class HordeArchive {

    /** Version du format écrit ; un fichier plus récent est refusé. */
    public static final int FORMAT = 1;
    /**
     * Pretty printing with HTML escaping off keeps exported files readable. pack, read and the
     * exchange file code share this instance, so writing and reading use one mapping.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * An item value starting with this prefix is a chest key; the part after it is the key.
     */
    private static final String KEY_PREFIX = "roulettechest:key_";
    /** Espaces de noms qui ne désignent pas un mod à installer. */
    private static final Set<String> OWN = Set.of("minecraft", "torlavel", "roulettechest", "forge");
    /** Listes de compétences citées par nom. */
    private static final Set<String> SKILL_LISTS = Set.of("skills", "conquestSkills", "eliteSkills",
            "guardianSkills", "warlordSkills");

    private HordeArchive() {}

    /** Message traduisible : une clé de langue et ses arguments. */
    public record Msg(String key, List<String> args) {
        public Msg {
            key = key == null ? "" : key;
            args = args == null ? List.of() : List.copyOf(args);
        }

        /**
         * Each argument goes through String.valueOf, so numbers such as the format version become
         * text and null becomes "null".
         */
        public static Msg of(String key, Object... args) {
            List<String> a = new ArrayList<>();
            for (Object o : args) a.add(String.valueOf(o));
            return new Msg(key, a);
        }

        /** Texte dans la langue du mod. */
        public String text() {
            return WSLang.t(key, args.toArray());
        }
    }

    /** Contenu relu d'une archive. */
    public static final class Contents {
        public String name = "";
        public String type = "";
        public String author = "";
        public String description = "";
        public JsonObject horde;
        public final List<JsonObject> entities = new ArrayList<>();
        public final List<JsonObject> skills = new ArrayList<>();
        public final Map<String, JsonObject> chests = new LinkedHashMap<>();
        public final List<String> mods = new ArrayList<>();
        public final List<Msg> warnings = new ArrayList<>();
        /** Raison du refus, ou null si l'archive s'importe. */
        public Msg reject;

        /** Vagues, boss de la horde (0 si elle est illisible). */
        public int waves() {
            // A missing horde or configData counts as 0. "totalWaves" falls back to 0 when absent.
            JsonObject d = horde == null ? null : HordeJson.obj(horde, "configData");
            return d == null ? 0 : HordeJson.num(d, "totalWaves", 0);
        }

        public int bosses() {
            JsonObject d = horde == null ? null : HordeJson.obj(horde, "configData");
            return d == null ? 0 : HordeJson.arr(d, "bossWaves").size();
        }

        /** Mods cités qui ne sont pas chargés. */
        public List<String> missingMods() {
            List<String> out = new ArrayList<>();
            // The check runs against the loaded mod list at call time, so the same Contents can
            // answer differently on different setups.
            for (String m : mods) if (!ModList.get().isLoaded(m)) out.add(m);
            return out;
        }
    }

    /* ============================== références ============================== */

    /** Ce qu'une horde (ou une fiche) cite par nom ou par identifiant. */
    static final class Refs {
        /**
         * Linked sets keep first-seen order and drop repeats, so each name is handled once and
         * warnings follow the order in which the horde cites things.
         */
        final Set<String> customEntities = new LinkedHashSet<>();
        final Set<String> entityIds = new LinkedHashSet<>();
        final Set<String> itemIds = new LinkedHashSet<>();
        final Set<String> skills = new LinkedHashSet<>();
        final Set<String> chests = new LinkedHashSet<>();

        /** Espaces de noms tiers cités. */
        Set<String> mods() {
            Set<String> out = new LinkedHashSet<>();
            for (String id : entityIds) addNs(out, id);
            for (String id : itemIds) addNs(out, id);
            return out;
        }

        private static void addNs(Set<String> out, String id) {
            int c = id.indexOf(':');
            // An index of -1 (no colon) or 0 (leading colon) leaves no namespace. "somemod:beast"
            // yields "somemod", while "minecraft:zombie" is dropped because minecraft is in OWN.
            if (c <= 0) return;
            String ns = id.substring(0, c).toLowerCase(Locale.ROOT);
            if (!OWN.contains(ns)) out.add(ns);
        }
    }

    private static boolean entityKey(String k) {
        // Matches the fixed spellings plus any key ending in "Entity", such as "bossEntity". The
        // comparison is case-sensitive.
        return k.equals("entity_type") || k.equals("entityType") || k.equals("baseEntityType") || k.equals("entity") || k.endsWith("Entity");
    }

    /** Parcourt un arbre JSON et relève les créatures, objets, compétences et coffres cités. */
    static void collect(JsonElement e, String key, Refs out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonObject()) {
            // Each child of an object is walked under its own key, so a value's meaning comes from
            // the nearest key above it.
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) collect(en.getValue(), en.getKey(), out);
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                // Array elements inherit the array's key. String entries of a skill list become
                // skill names. Anything else is walked again under the same key, so objects inside
                // "skills" are still searched.
                if (key != null && SKILL_LISTS.contains(key) && x.isJsonPrimitive()) {
                    String s = x.getAsString().trim();
                    if (!s.isEmpty()) out.skills.add(s);
                } else {
                    collect(x, key, out);
                }
            }
        } else if (e.isJsonPrimitive() && key != null && ((JsonPrimitive) e).isString()) {
            // Only strings under a key are recorded; numbers, booleans and strings at the root are
            // skipped.
            String s = e.getAsString().trim();
            if (s.isEmpty()) return;
            if (entityKey(key)) {
                // A value with a colon is a registry id and is lowercased, so "Somemod:Beast" and
                // "somemod:beast" count once. A plain name is a custom creature and keeps its
                // case.
                if (s.contains(":")) out.entityIds.add(s.toLowerCase(Locale.ROOT));
                else out.customEntities.add(s);
            } else if (key.equals("item")) {
                // The prefix test is case-sensitive and runs before any lowercasing.
                // "roulettechest:key_gold" records chest "gold".
                if (s.startsWith(KEY_PREFIX)) {
                    out.chests.add(s.substring(KEY_PREFIX.length()).trim());
                } else {
                    // Everything from the first brace on is cut, so
                    // "minecraft:diamond_sword{Damage:5}" records "minecraft:diamond_sword".
                    int brace = s.indexOf('{');
                    String id = (brace >= 0 ? s.substring(0, brace) : s).trim().toLowerCase(Locale.ROOT);
                    // Sans espace de noms : objet de base ou pseudo-objet (« pr ») : rien à vérifier.
                    if (id.contains(":")) out.itemIds.add(id);
                }
            }
        }
    }

    /* ============================== écriture ============================== */

    private static CustomEntityData entity(ModConfig cfg, String name) {
        // Each stored name is trimmed and compared ignoring case against the name as given. Null
        // entries and entries without a name are skipped.
        for (CustomEntityData d : cfg.customEntities)
            if (d != null && d.name != null && d.name.trim().equalsIgnoreCase(name)) return d;
        return null;
    }

    private static CustomSkillData skill(ModConfig cfg, String name) {
        for (CustomSkillData d : cfg.customSkills)
            if (d != null && d.skillName != null && d.skillName.trim().equalsIgnoreCase(name)) return d;
        return null;
    }

    /** L'archive de {@code horde}, avec ce qu'elle cite dans {@code cfg} et les coffres connus. */
    public static JsonObject pack(HordeConfigMultiData horde, ModConfig cfg, String author, String description) {
        JsonObject hj = GSON.toJsonTree(horde).getAsJsonObject();
        Refs refs = new Refs();
        collect(hj, null, refs);

        JsonArray ents = new JsonArray();
        Set<String> done = new LinkedHashSet<>();
        // Iterating a copy lets collect add names inside the loop without a concurrent
        // modification error. The done set, keyed by lowercased trimmed name, keeps a single entry
        // when the horde cites both "Golem" and "golem".
        for (String n : new ArrayList<>(refs.customEntities)) {
            CustomEntityData d = entity(cfg, n);
            if (d == null || !done.add(d.name.trim().toLowerCase(Locale.ROOT))) continue;
            JsonObject dj = GSON.toJsonTree(d).getAsJsonObject();
            collect(dj, null, refs); // compétences et type de base de la créature
            ents.add(dj);
        }
        JsonArray skills = new JsonArray();
        Set<String> sdone = new LinkedHashSet<>();
        // This loop runs after the creature loop, so skills cited only by an exported creature are
        // exported too.
        for (String n : new ArrayList<>(refs.skills)) {
            CustomSkillData d = skill(cfg, n);
            if (d == null || !sdone.add(d.skillName.trim().toLowerCase(Locale.ROOT))) continue;
            JsonObject sj = GSON.toJsonTree(d).getAsJsonObject();
            collect(sj, null, refs);
            skills.add(sj);
        }
        JsonObject chests = new JsonObject();
        List<String> todo = new ArrayList<>(refs.chests);
        for (int i = 0; i < todo.size(); i++) {
            String c = todo.get(i);
            RouletteChestConfig rc = LootItems.findChestConfig(c);
            if (rc == null || chests.has(rc.configKey())) continue;
            JsonObject cj = GSON.toJsonTree(rc).getAsJsonObject();
            collect(cj, null, refs); // objets des récompenses
            for (String k : refs.chests) if (!todo.contains(k)) todo.add(k);
            chests.add(rc.configKey(), cj);
        }
        JsonArray mods = new JsonArray();
        for (String m : refs.mods()) mods.add(m);

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("name", horde.hordeName);
        root.addProperty("type", horde.configData == null ? "waves" : horde.configData.mode);
        root.addProperty("author", author == null ? "" : author);
        root.addProperty("description", description == null ? "" : description);
        root.addProperty("created", LocalDate.now().toString());
        root.add("horde", hj);
        root.add("customEntities", ents);
        root.add("customSkills", skills);
        root.add("chests", chests);
        root.add("mods", mods);
        return root;
    }

    /* ============================== relecture ============================== */

    /** Relit une archive ; {@code cfg} sert à signaler les noms manquants. Jamais null. */
    public static Contents read(JsonObject root, ModConfig cfg) {
        Contents c = new Contents();
        // Header text is read before the format check, so a refused archive can still show its
        // name and author.
        if (root == null) {
            c.reject = Msg.of("exchange.err.not_archive");
            return c;
        }
        c.name = HordeJson.str(root, "name", "");
        c.type = HordeJson.str(root, "type", "");
        c.author = HordeJson.str(root, "author", "");
        c.description = HordeJson.str(root, "description", "");
        // A missing format reads as -1 and counts as not an archive. Format 2 against FORMAT 1 is
        // refused, with 2 and 1 as the message arguments.
        int format = HordeJson.num(root, "format", -1);
        if (format < 1) {
            c.reject = Msg.of("exchange.err.not_archive");
            return c;
        }
        if (format > FORMAT) {
            c.reject = Msg.of("exchange.err.format", format, FORMAT);
            return c;
        }
        if (!root.has("horde") || !root.get("horde").isJsonObject()) {
            c.reject = Msg.of("exchange.err.no_horde");
            return c;
        }
        c.horde = root.getAsJsonObject("horde");
        // La horde doit se relire dans le modèle de la config.
        HordeConfigMultiData h;
        try {
            // Parsing into the model catches JSON whose shape does not fit. Gson's message becomes
            // the damaged reason.
            h = GSON.fromJson(c.horde, HordeConfigMultiData.class);
        } catch (Exception e) {
            c.reject = Msg.of("exchange.err.damaged", String.valueOf(e.getMessage()));
            return c;
        }
        if (h == null || h.hordeName == null || h.hordeName.isBlank()) {
            c.reject = Msg.of("exchange.err.no_name");
            return c;
        }
        // The name inside the horde overrides the header name. The header type is replaced only
        // when it is empty.
        c.name = h.hordeName;
        if (c.type.isEmpty() && h.configData != null) c.type = h.configData.mode;

        Refs refs = new Refs();
        collect(c.horde, null, refs);
        try {
            // Entries that are not objects or have no name are skipped silently. An entry that
            // fails to parse throws, and the catch below refuses the whole archive.
            for (JsonElement e : HordeJson.arr(root, "customEntities")) {
                if (!e.isJsonObject()) continue;
                CustomEntityData d = GSON.fromJson(e, CustomEntityData.class);
                if (d == null || d.name == null || d.name.isBlank()) continue;
                c.entities.add(e.getAsJsonObject());
                collect(e, null, refs);
            }
            for (JsonElement e : HordeJson.arr(root, "customSkills")) {
                if (!e.isJsonObject()) continue;
                CustomSkillData d = GSON.fromJson(e, CustomSkillData.class);
                if (d == null || d.skillName == null || d.skillName.isBlank()) continue;
                c.skills.add(e.getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> en : HordeJson.obj(root, "chests").entrySet()) {
                if (!en.getValue().isJsonObject() || en.getKey().isBlank()) continue;
                // The parsed chest is discarded; the call only proves the object fits
                // RouletteChestConfig. Blank keys are skipped and the rest are stored trimmed.
                GSON.fromJson(en.getValue(), RouletteChestConfig.class);
                c.chests.put(en.getKey().trim(), en.getValue().getAsJsonObject());
                collect(en.getValue(), null, refs);
            }
        } catch (Exception e) {
            c.reject = Msg.of("exchange.err.damaged", String.valueOf(e.getMessage()));
            return c;
        }
        // Namespaces derived from ids are merged with the mods the file lists. The set drops
        // repeats, and listed names are lowercased so they match.
        Set<String> mods = new LinkedHashSet<>(refs.mods());
        for (JsonElement m : HordeJson.arr(root, "mods"))
            if (m.isJsonPrimitive() && !m.getAsString().isBlank()) mods.add(m.getAsString().trim().toLowerCase(Locale.ROOT));
        c.mods.addAll(mods);
        warn(c, refs, cfg);
        return c;
    }

    /** Avertissements : noms cités absents, identifiants inconnus des mods chargés. */
    private static void warn(Contents c, Refs refs, ModConfig cfg) {
        Set<String> ents = new LinkedHashSet<>();
        // Each cited name is looked up lowercased among the archive's own creatures, then in cfg.
        // With a null cfg, only the archive counts.
        for (JsonObject e : c.entities) ents.add(HordeJson.str(e, "name", "").trim().toLowerCase(Locale.ROOT));
        for (String n : refs.customEntities)
            if (!ents.contains(n.toLowerCase(Locale.ROOT)) && (cfg == null || entity(cfg, n) == null))
                c.warnings.add(Msg.of("exchange.warn.custom_entity", n));
        Set<String> skills = new LinkedHashSet<>();
        for (JsonObject s : c.skills) skills.add(HordeJson.str(s, "skillName", "").trim().toLowerCase(Locale.ROOT));
        for (String n : refs.skills)
            if (!skills.contains(n.toLowerCase(Locale.ROOT)) && (cfg == null || skill(cfg, n) == null))
                c.warnings.add(Msg.of("exchange.warn.skill", n));
        // Chest keys must match exactly, first among the archive's chests, then through
        // LootItems.findChestConfig.
        for (String ch : refs.chests)
            if (!c.chests.containsKey(ch) && LootItems.findChestConfig(ch) == null)
                c.warnings.add(Msg.of("exchange.warn.chest", ch));
        for (String id : refs.entityIds) {
            // A malformed id parses to null and is reported as bad. Otherwise it is checked
            // against the registry only when its mod is loaded or it is minecraft; ids of absent
            // mods are left to missingMods.
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null) { c.warnings.add(Msg.of("exchange.warn.bad_id", id)); continue; }
            if (ModList.get().isLoaded(rl.m_135827_()) || "minecraft".equals(rl.m_135827_()))
                if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) c.warnings.add(Msg.of("exchange.warn.entity", id));
        }
        for (String id : refs.itemIds) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null) { c.warnings.add(Msg.of("exchange.warn.bad_id", id)); continue; }
            if (ModList.get().isLoaded(rl.m_135827_()) || "minecraft".equals(rl.m_135827_()))
                if (!ForgeRegistries.ITEMS.containsKey(rl)) c.warnings.add(Msg.of("exchange.warn.item", id));
        }
        // Au plus 32 avertissements, comme le réseau.
        while (c.warnings.size() > 32) c.warnings.remove(c.warnings.size() - 1);
    }
}
