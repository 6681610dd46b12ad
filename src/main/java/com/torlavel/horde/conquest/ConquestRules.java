package com.torlavel.horde.conquest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.kingdom.KingdomAlchemy;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.model.LootEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConquestRules {

    /**
     * Static helpers only; never instantiated.
     */
    private ConquestRules() {}

    

    /* ───────────── Tuning (tout surchargeable par la config Horde) ───────────── */

    static HordeConfigMultiData horde;

    public static final int MAX_LEVEL = 10;

    /* Accès typé aux réglages (jamais null). */
    public static HordeConfigMultiData.ConquestSettings cfg() {
        // Without config, each call builds a new default settings object, so changes made to the
        // returned object are not kept.
        return horde != null && horde.configData != null
                ? horde.configData.conquest()
                : new HordeConfigMultiData.ConquestSettings();
    }

    /* Multiplicateur d'équipe pour le budget du camp ennemi :
     *  1 joueur = 1, 2 = teamDuo, 3 = teamTrio, puis +teamExtra par joueur en plus. */
    public static double teamMult(int players) {
        HordeConfigMultiData.ConquestSettings c = cfg();
        if (players <= 1) return 1.0;
        if (players == 2) return c.teamDuo;
        // For example, 4 players give teamTrio + teamExtra. Zero or negative player counts fall
        // into the single-player case above.
        return c.teamTrio + Math.max(0, players - 3) * c.teamExtra;
    }

    /* Budget du camp ennemi défendant la forteresse numéro N, à l'étage K.
     * L'étage ajoute de la pression via le facteur floorGrowth. */
    public static double budget(int n, int k, int players) {
        HordeConfigMultiData.ConquestSettings c = cfg();
        // With n = 1 the growth factor is 1. With n = 3 it is (1 + budgetGrowth)². Floors add
        // linearly: k = 2 gives 1 + 2 × floorGrowth.
        return c.budgetBase
                * Math.pow(1 + c.budgetGrowth, Math.max(0, n - 1))
                * (1 + k * c.floorGrowth)
                * teamMult(players);
    }

    /* Vague « virtuelle » pour dériver difficulté et composition (plafonnée à 60). */
    public static int virtualWave(int n, int k) {
        // For example, n = 5 and k = 2 give 17. The cap of 60 is reached from n = 20 on the first
        // floor.
        return Math.min(60, 3 * n + k);
    }

    /* Coût en budget d'un type : le coût défini dans la config s'il existe,
     * sinon un coût dérivé de la santé et des dégâts. */
    public static int cost(HordeEntity t) {
        if (t.conquestCost > 0) return t.conquestCost;
        // Health is clamped to at least 1 and damage to at least 0. For example, 20 health and 6
        // damage give 20/20 × (1 + 6/6) = 2. The result is never below 1.
        double c = Math.max(1, t.maxHealth) / 20.0 * (1 + Math.max(0, t.attackDamage) / 6.0);
        return Math.max(1, (int) Math.round(c));
    }

    /* Choisit les objectifs des étages selon les poids de la config
     * (CLEAR pour tous si aucun poids positif). */
    public static List<FortressGen.Objective> objectives(int floors, Random rng) {
        HordeConfigMultiData.ConquestSettings c = cfg();
        FortressGen.Objective[] o = {FortressGen.Objective.CLEAR, FortressGen.Objective.ALTAR,
                FortressGen.Objective.PRISONER, FortressGen.Objective.ELITE, FortressGen.Objective.TRAP,
                FortressGen.Objective.TIMED};
        int[] w = {c.weightClear, c.weightAltar, c.weightPrisoner,
                c.weightElite, c.weightTrap, c.weightTimed};
        int total = 0;
        // Negative weights count as zero both here and in the scan below, so a floor with a
        // negative weight is never chosen.
        for (int x : w) total += Math.max(0, x);
        List<FortressGen.Objective> out = new ArrayList<>();
        for (int k = 0; k < floors; k++) {
            if (total <= 0) { out.add(FortressGen.Objective.CLEAR); continue; }
            // Cumulative scan over [0, total). With weights 3,1,0,0,0,0, r = 0..2 gives CLEAR and
            // r = 3 gives ALTAR.
            int r = rng.nextInt(total);
            int acc = 0;
            FortressGen.Objective pick = FortressGen.Objective.CLEAR;
            for (int i = 0; i < o.length; i++) {
                acc += Math.max(0, w[i]);
                if (r < acc) { pick = o[i]; break; }
            }
            out.add(pick);
        }
        return out;
    }

    /* ───────────── Pool de composition (réutilise le pool du mode) ───────────── */

    /* Renvoie les types du pool filtrés par déblocage (vague virtuelle) et par
     * thèmes compatibles avec la forteresse courante — le même pool que le mode
     * vagues, mais restreint à ce que ce camp peut recruter. */
    public static List<HordeEntity> pool(int vwave) {
        List<HordeEntity> src = horde != null && horde.configData != null
                && horde.configData.hordeEntities != null
                && !horde.configData.hordeEntities.isEmpty()
                ? horde.configData.hordeEntities : DEFAULTS;
        List<HordeEntity> out = new ArrayList<>();
        String theme = currentTheme();
        for (HordeEntity t : src) {
            if (t == null || t.entityType == null) continue;
            if (!installed(t.entityType)) continue;
            if (!inTheme(t.conquestThemes, theme)) continue;
            // A bound of 0 means no limit on that side.
            if (t.minWave > 0 && vwave < t.minWave) continue;
            if (t.maxWave > 0 && vwave > t.maxWave) continue;
            out.add(t);
        }
        // Second pass ignores theme and wave bounds but still keeps only installed entity types.
        if (out.isEmpty()) {                  /* robustesse : jamais de pool vide */
            for (HordeEntity t : src)
                if (t != null && t.entityType != null && installed(t.entityType)) out.add(t);
        }
        // The last resort returns the shared DEFAULTS list itself, without the install check.
        // Callers must not modify the returned list.
        return out.isEmpty() ? DEFAULTS : out;
    }

    /* Fiche de stats du type voulu (pour les gardiens).
     * On essaie de matcher aussi le nom personnalisé (le même type peut exister
     * en plusieurs versions) ; à défaut, le 1er du même type, à défaut une fiche
     * vide de ce type (zombie si type absent). */
    public static HordeEntity findEntity(String type, String name) {
        List<HordeEntity> src = horde != null && horde.configData != null
                && horde.configData.hordeEntities != null
                && !horde.configData.hordeEntities.isEmpty()
                ? horde.configData.hordeEntities : DEFAULTS;
        HordeEntity byType = null;
        for (HordeEntity t : src) {
            if (t == null || t.entityType == null || !t.entityType.equals(type)) continue;
            // A null customName and a null name both compare as "", so a request without a name
            // matches an entry without a name first.
            String cn = t.customName == null ? "" : t.customName;
            if (cn.equals(name == null ? "" : name)) return t;
            // The first entry of the right type is kept as a fallback, but a later exact name
            // match still wins.
            if (byType == null) byType = t;
        }
        if (byType != null) return byType;
        // Fresh sheet with HordeEntity's own defaults and only the type set.
        HordeEntity h = new HordeEntity();
        h.entityType = (type == null || type.isEmpty()) ? "minecraft:zombie" : type;
        return h;
    }

    /* ───────────── Boss (réutilise les BossWave de la config) ───────────── */

    /* Boss assignables (rôle gardien). */
    public static List<BossWave> bosses() { return bosses(0, false); }

    /* Boss assignables, filtrés par RÔLE (gardien · chef de guerre · les deux),
     * par fourchette de forteresses (conquestFrom..conquestTo, ignorée si n ≤ 0)
     * et par thème. On retombe sur les boss du bon rôle, puis sur tous, si rien
     * ne correspond (config absente → aucun boss). */
    public static List<BossWave> bosses(int n, boolean warlord) {
        // Without config this returns an immutable empty list, and pickBoss then returns null.
        if (horde == null || horde.configData == null || horde.configData.bossWaves == null) return List.of();
        String theme = currentTheme();
        List<BossWave> out = new ArrayList<>();
        List<BossWave> roleOnly = new ArrayList<>();
        List<BossWave> all = new ArrayList<>();
        for (BossWave b : horde.configData.bossWaves) {
            if (b == null) continue;
            all.add(b);
            // A null role counts as "both", so the boss is eligible as guardian and as warlord.
            String role = b.conquestRole == null ? "both" : b.conquestRole;
            boolean roleOk;
            if (warlord) roleOk = role.equals("both") || role.equals("warlord");
            else roleOk = role.equals("both") || role.equals("guardian");
            if (!roleOk) continue;
            roleOnly.add(b);
            // When n ≤ 0 the range filter is off, and a bound ≤ 0 leaves that side open. For
            // example, with conquestFrom 3 and conquestTo 0, n = 2 is rejected and n = 5 is
            // accepted.
            boolean range = n <= 0
                    || ((b.conquestFrom <= 0 || n >= b.conquestFrom)
                        && (b.conquestTo   <= 0 || n <= b.conquestTo));
            if (range && inTheme(b.conquestThemes, theme)) out.add(b);
        }
        // Fallback order: full match, then role match ignoring range and theme, then every
        // non-null boss whatever its role.
        return !out.isEmpty() ? out : (!roleOnly.isEmpty() ? roleOnly : all);
    }

    /* Choix pondéré dans une liste de candidats. */
    public static BossWave pickBoss(List<BossWave> list, Random rng) {
        if (list.isEmpty()) return null;
        int total = 0;
        for (BossWave b : list) total += Math.max(0, b.conquestWeight);
        // When no weight is positive, the pick is uniform over the list.
        if (total <= 0) return list.get(rng.nextInt(list.size()));
        // r lies in [0, total). Subtracting each non-negative weight in turn goes below zero on
        // the first boss whose cumulative weight exceeds r.
        int r = rng.nextInt(total);
        for (BossWave b : list) {
            r -= Math.max(0, b.conquestWeight);
            if (r < 0) return b;
        }
        return list.get(list.size() - 1);
    }

    /* ───────────── Thèmes (cohérence décor ↔ composition) ───────────── */

    private static String currentTheme() {
        // The running fortress takes precedence over the manager's current one. A null theme makes
        // inTheme accept every list.
        ConquestFortress f = ConquestRun.fortress();
        if (f == null) f = ConquestManager.current();
        return f == null ? null : f.gen.theme.id;
    }

    private static boolean inTheme(List<String> themes, String theme) {
        // A null or empty theme list means the entry fits any fortress.
        return themes == null || themes.isEmpty() || theme == null
                || themes.contains(theme);
    }

    /* ───────────── Réglages de la config Horde ───────────── */

    /* Sous-objet de config s'il existe. */
    private static JsonObject sub(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject()
                ? o.getAsJsonObject(key) : null;
    }

    /* Bannière active dans le pool ? (réglage ``banners.<id>.enabled``) */
    public static boolean bannerEnabled(ConquestBanner b) {
        JsonObject o = sub(cfg().banners, b.id);
        return o == null || !o.has("enabled") || o.get("enabled").getAsBoolean();
    }

    /* Condition de déblocage de la bannière (défaut : constante du code ;
     * vide ou ``"none"`` = toujours dispo). */
    public static String bannerUnlock(ConquestBanner b) {
        JsonObject o = sub(cfg().banners, b.id);
        if (o != null && o.has("unlock")) {
            String u = o.get("unlock").getAsString();
            // A present but blank or "none" value overrides the built-in unlock and makes the
            // banner always available.
            return (u.isBlank() || u.equals("none")) ? null : u;
        }
        return b.unlock;
    }

    /* Catégorie de bénédiction bannie ? (liste ``banned`` du réglage ``blessings``) */
    public static boolean blessingBanned(String category) {
        JsonObject b = cfg().blessings;
        return b != null && b.has("banned") && b.get("banned").isJsonArray()
                && b.getAsJsonArray("banned").contains(new JsonPrimitive(category));
    }

    /* Réglage d'intensité d'une bénédiction (défaut si absent). */
    public static int blessInt(String key, int def) {
        JsonObject b = cfg().blessings;
        return b != null && b.has(key) ? b.get(key).getAsInt() : def;
    }

    public static boolean blessBool(String key, boolean def) {
        JsonObject b = cfg().blessings;
        return b != null && b.has(key) ? b.get(key).getAsBoolean() : def;
    }

    /* Kit SUPERPOSÉ de la bannière pour le palier ``level`` : fusion de la grille
     * ``banners.<id>.levels`` des paliers ≤ level — chaque palier ajoute ou
     * écrase les champs qu'il définit, les autres paliers héritent des leurs
     * (ex. L3 = armure seule → épée L2 + arc L1 conservés). Un slot vide ou
     * ``minecraft:air`` retire l'équipement hérité. Null si aucune grille définie. */
    /* Slots explicites lus par palier (les autres champs — items/attributes/
     * spellbook — se fondent à part). */
    private static final String[] KIT_SLOT_KEYS = {"head","chest","legs","feet","off"};

    public static JsonObject levelKit(ConquestBanner b, int level) {
        return mergedKit(sub(sub(cfg().banners, b.id), "levels"), level, false);
    }

    /* Kit superposé depuis une grille de paliers (``{"1":{…},"2":{…}}``), palier
     * ≤ ``level``. ``tag`` : chaque entrée garde son ``_lv`` (palier d'origine)
     * et chaque slot son ``_lv_<slot>``. Null si rien défini. */
    public static JsonObject mergedKit(JsonObject levels, int level, boolean tag) {
        if (levels == null) return null;
        // Sorted by tier, so lower tiers are applied first and higher tiers overwrite them. Keys
        // that are not integers after trimming are skipped, and tiers above level are ignored.
        TreeMap<Integer, JsonObject> sheets = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : levels.entrySet()) {
            int k;
            try { k = Integer.parseInt(e.getKey().trim()); }
            catch (NumberFormatException ex) { continue; }
            if (k <= level && e.getValue().isJsonObject()) sheets.put(k, e.getValue().getAsJsonObject());
        }
        if (sheets.isEmpty()) return null;
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        JsonArray attrs = new JsonArray();
        for (Map.Entry<Integer, JsonObject> en : sheets.entrySet()) {
            int lv = en.getKey();
            JsonObject s = en.getValue();
            for (String k : KIT_SLOT_KEYS) {
                if (s.has(k) && s.get(k).isJsonPrimitive()) {
                    String v = s.get(k).getAsString().trim();
                    // An empty value or air removes the inherited slot together with its _lv tag,
                    // so a higher tier can strip equipment granted by a lower one.
                    if (v.isEmpty() || v.equals("minecraft:air")) {
                        out.remove(k);
                        out.remove("_lv_" + k);
                    } else {
                        out.addProperty(k, v);
                        out.addProperty("_lv_" + k, lv);
                    }
                }
            }
            // The spellbook is not merged: the highest tier that defines it replaces it whole.
            if (s.has("spellbook")) out.add("spellbook", s.get("spellbook"));
            /* items : REMPLACENT ceux des paliers inférieurs de même id ou de même groupe d'arme */
            if (s.has("items") && s.get("items").isJsonArray()) {
                for (JsonElement el : s.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String id = o.has("item") ? o.get("item").getAsString() : "";
                    if (id.isBlank()) continue;
                    String g = weaponGroup(id);
                    // Walk backwards so that removing an entry by index does not skip the next
                    // one. Only entries from strictly lower tiers are removed, so two entries in
                    // the same tier that share an id or group both stay. For example, iron_sword
                    // at tier 1 and diamond_sword at tier 2 are both in the "sword" group, so tier
                    // 2 drops the tier 1 sword.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        JsonObject p = items.get(i).getAsJsonObject();
                        // Every element in items is a copy tagged with _lv at the add below, so
                        // this read always finds the key during the merge.
                        if (p.get("_lv").getAsInt() >= lv) continue;
                        String pid = p.get("item").getAsString();
                        if (pid.equals(id) || (g != null && g.equals(weaponGroup(pid))))
                            items.remove(i);
                    }
                    // A count of zero or less still removes the inherited item of the same id or
                    // group but adds nothing in its place, so a tier can take a weapon away.
                    int n = o.has("count") ? o.get("count").getAsInt() : 1;
                    if (n > 0) { JsonObject c = o.deepCopy(); c.addProperty("_lv", lv); items.add(c); }
                }
            }
            /* attributes : REMPLACENT par (attr,op) */
            if (s.has("attributes") && s.get("attributes").isJsonArray()) {
                for (JsonElement el : s.getAsJsonArray("attributes")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // Attributes are matched on attr plus op, with op defaulting to "add". The
                    // same attribute with a different op is kept alongside it.
                    String key = (o.has("attr") ? o.get("attr").getAsString().trim() : "") + "|"
                               + (o.has("op") ? o.get("op").getAsString() : "add");
                    for (int i = attrs.size() - 1; i >= 0; i--) {
                        JsonObject p = attrs.get(i).getAsJsonObject();
                        String pk = (p.has("attr") ? p.get("attr").getAsString().trim() : "") + "|"
                                  + (p.has("op") ? p.get("op").getAsString() : "add");
                        if (pk.equals(key)) attrs.remove(i);
                    }
                    // A missing or zero amount only deletes the inherited entry with the same key,
                    // so it works as a removal.
                    if (o.has("amount") && o.get("amount").getAsDouble() != 0) {
                        JsonObject c = o.deepCopy(); c.addProperty("_lv", lv);
                        attrs.add(c);
                    }
                }
            }
        }
        // The _lv tags drive the replacement rules above, so they are stripped only after every
        // tier has been merged.
        if (!tag) {
            for (String k : KIT_SLOT_KEYS) out.remove("_lv_" + k);
            for (JsonElement el : items) el.getAsJsonObject().remove("_lv");
            for (JsonElement el : attrs) el.getAsJsonObject().remove("_lv");
        }
        out.add("items", items);
        out.add("attributes", attrs);
        return out;
    }

    /* Groupe d'arme d'un item — les items du même groupe se remplacent entre
     * paliers. null = item sans groupe (nourriture, blocs…) : ajouté sans
     * remplacement. */
    public static String weaponGroup(String id) {
        if (id == null) return null;
        String s = id.trim();
        // NBT after '{' or a suffix after '#' is cut before the registry lookup. A cut at position
        // 0 leaves the string as it is.
        int cut = s.indexOf('{');
        if (cut < 0) cut = s.indexOf('#');
        if (cut > 0) s = s.substring(0, cut);
        ResourceLocation rl = ResourceLocation.m_135820_(s);
        if (rl == null || !BuiltInRegistries.f_257033_.m_7804_(rl)) return null;
        Item it = BuiltInRegistries.f_257033_.m_7745_(rl);
        if (it instanceof SwordItem) return "sword";
        if (it instanceof AxeItem) return "axe";
        if (it instanceof CrossbowItem) return "crossbow";
        if (it instanceof BowItem) return "bow";
        if (it instanceof TridentItem) return "trident";
        if (it instanceof ShieldItem) return "shield";
        if (it instanceof PickaxeItem) return "pickaxe";
        if (it instanceof ShovelItem) return "shovel";
        if (it instanceof HoeItem) return "hoe";
        return null;
    }

    /* Valeurs par défaut d'un passif aux paliers I/II/III (idx 0 = passif
     * principal, 1 = second passif). */
    public static double[] passiveDefaults(ConquestBanner b, int idx) {
        // This switch expression has no default, so every banner constant needs a case here.
        return switch (b) {
            case WARRIOR -> idx == 0 ? new double[]{1.0, 2.0, 3.0}
                                     : new double[]{5.0, 8.0, 12.0};
            case VETERAN -> new double[]{3.0, 4.0, 5.0};
            case HERALD -> idx == 0 ? new double[]{10.0, 20.0, 30.0}
                                    : new double[]{16.0, 20.0, 24.0};
            case ARCHER, CRUSADER -> new double[]{10.0, 15.0, 20.0};
            case MAGE -> idx == 0 ? new double[]{15.0, 25.0, 35.0}
                                  : new double[]{50.0, 75.0, 100.0};
            case RAIDER -> new double[]{20.0, 30.0, 40.0};
            case ALCHEMIST -> new double[]{50.0, 75.0, 100.0};
        };
    }

    /* Valeur d'un passif : le réglage ``banners.<id>.passive`` / ``passive2``
     * (tableau de 3 valeurs) si présent, sinon le défaut. */
    public static double passive(ConquestBanner b, int tier, int idx) {
        // The tier is clamped to 0..2, so tier 5 reads index 2. An array that is too short, or an
        // entry that cannot be read, falls back to the default for that tier.
        int t = Math.max(0, Math.min(2, tier));
        JsonObject o = sub(cfg().banners, b.id);
        String key = idx == 0 ? "passive" : "passive2";
        if (o != null && o.has(key) && o.get(key).isJsonArray()
                && o.getAsJsonArray(key).size() > t) {
            try { return o.getAsJsonArray(key).get(t).getAsDouble(); }
            catch (Exception ignored) { }
        }
        return passiveDefaults(b, idx)[t];
    }

    /* ``n`` × l'item d'id ``id`` pour le kit de départ : la fiole d'acide et le
     * flacon de conquête (``conquest_flask#<n°>``) sont construits par le code ;
     * le reste passe par ``LootItems.resolve``. Vide si id absent. */
    public static ItemStack kitStack(String id, int n) {
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        String s = id.trim();
        if (s.equals("torlavel:acid_vial")) return ConquestBanner.acidVial(Math.max(1, n));
        if (s.startsWith("torlavel:conquest_flask#")) {
            int t = 0;
            // An unreadable flask number leaves t at 0.
            try { t = Integer.parseInt(s.substring(s.indexOf('#') + 1).trim()); }
            catch (NumberFormatException ignored) { }
            ItemStack st = KingdomAlchemy.conquestFlask(t);
            // The count is at least 1, so n ≤ 0 still gives one item.
            st.m_41764_(Math.max(1, n));
            return st;
        }
        return LootItems.resolve(s, Math.max(1, n));
    }

    /* kitExtra : items ADDITIONNELS donnés en plus du kit, séparés par des
     * virgules. Le dernier ``*n`` est la QUANTITÉ (sauf si l'entrée se termine
     * par ``}``) ; défaut 1. Les items introuvables sont ignorés. */
    public static List<ItemStack> kitExtra(ConquestBanner b) {
        List<ItemStack> out = new ArrayList<>();
        JsonObject o = sub(cfg().banners, b.id);
        if (o == null || !o.has("kitExtra")) return out;
        for (String part : o.get("kitExtra").getAsString().split(",")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            int n = 1;
            int star = s.lastIndexOf('*');
            // star > 0 keeps a leading '*' from being read as a count. Entries ending in '}' keep
            // their '*' as part of the NBT. For example, "minecraft:arrow*16" gives 16 arrows, and
            // "*0" gives 1.
            if (star > 0 && !s.endsWith("}")) {
                try { n = Math.max(1, Integer.parseInt(s.substring(star + 1).trim())); }
                catch (NumberFormatException ignored) { }
                // The suffix is cut even when the count cannot be parsed; n then stays 1.
                s = s.substring(0, star).trim();
            }
            ItemStack st = LootItems.resolve(s, n);
            if (!st.m_41619_()) out.add(st);
        }
        return out;
    }

    /* Sort associé à une école : l'override de config (``mageSpells``) s'il
     * existe, sinon le défaut de l'école, sinon ``firebolt``. */
    public static String mageSpell(String school) {
        JsonObject o = cfg().mageSpells;
        // A blank override is ignored and the school default is used.
        if (o != null && o.has(school) && !o.get(school).getAsString().isBlank())
            return o.get(school).getAsString().trim();
        return ConquestIrons.SCHOOLS.getOrDefault(school, "firebolt");
    }

    /* Réglage d'un événement (``events.<id>``), avec défaut. */
    public static int eventInt(String id, String key, int def) {
        JsonObject o = sub(cfg().events, id);
        return o != null && o.has(key) ? o.get(key).getAsInt() : def;
    }

    public static boolean eventEnabled(String id) {
        JsonObject o = sub(cfg().events, id);
        return o == null || !o.has("enabled") || o.get("enabled").getAsBoolean();
    }

    /* ───── Pool par défaut (vanilla + ajouts Cataclysm et du mod), en
     * secours quand la config ne définit pas son propre pool. Filtré à
     * l'exécution sur la présence du mod (voir {@link #installed}). ───── */
    private static final List<HordeEntity> DEFAULTS = new ArrayList<>();
    static {
        /* ── vanilla ── */
        def("minecraft:zombie",          20, 3,   0.23, "stone,ruins"           , 0);
        // Static initializers run in textual order, so DEFAULTS already exists when these calls
        // run. The same type can appear more than once with different themes, and findEntity
        // returns the first such entry.
        def("minecraft:skeleton",        20, 2,   0.25, "stone,ruins,desert,frost", 0);
        def("minecraft:spider",          16, 2,   0.30, "stone,ruins,desert"    , 0);
        def("minecraft:cave_spider",     12, 2,   0.30, "ruins,stone"           , 0);
        def("minecraft:zombie_villager", 20, 3,   0.23, "ruins"                 , 0);
        def("minecraft:vindicator",      24, 6,   0.33, "stone,ruins"           , 6);
        def("minecraft:pillager",        24, 4,   0.33, "stone"                 , 3);
        def("minecraft:witch",           26, 2,   0.25, "ruins,stone"           , 9);
        def("minecraft:evoker",          24, 2,   0.30, "stone"                 , 15);
        def("minecraft:zombified_piglin",20, 5,   0.23, "nether"                , 0);
        def("minecraft:piglin",          16, 5,   0.33, "nether"                , 0);
        def("minecraft:magma_cube",      16, 3,   0.30, "nether"                , 0);
        def("minecraft:blaze",           20, 6,   0.23, "nether"                , 3);
        def("minecraft:wither_skeleton", 30, 7,   0.25, "nether"                , 6);
        def("minecraft:hoglin",          40, 6,   0.30, "nether"                , 9);
        def("minecraft:piglin_brute",    50, 7,   0.35, "nether"                , 12);
        /* ── + Cataclysm ── */
        def("cataclysm:ignited_berserker", 40, 8, 0.30, "nether"                , 15);
        def("cataclysm:ignited_revenant",  60, 6, 0.25, "nether"                , 21);
        /* ── GIVRE ── */
        def("minecraft:stray",           20, 2,   0.25, "frost"                 , 0);
        def("minecraft:zombie",          20, 3,   0.23, "frost"                 , 0);
        def("minecraft:polar_bear",      30, 6,   0.27, "frost"                 , 3);
        def("cataclysm:draugr",          24, 5,   0.25, "frost"                 , 6);
        def("torlavel:snow_sorcerer",30, 2,   0.30, "frost"                 , 9);
        def("cataclysm:elite_draugr",    40, 7,   0.25, "frost"                 , 15);
        def("torlavel:frost_golem",  80,10,   0.25, "frost"                 , 15);
        def("torlavel:frost_ravager",70, 9,   0.30, "frost"                 , 12);
        /* ── DÉSERT ── */
        def("minecraft:husk",            20, 3,   0.23, "desert"                , 0);
        def("minecraft:cave_spider",     12, 2,   0.30, "desert"                , 3);
        def("cataclysm:koboleton",       22, 4,   0.28, "desert"                , 3);
        def("torlavel:djinn",        30, 3,   0.30, "desert"                , 12);
        def("torlavel:scarab",        8, 3,   0.36, "desert"                , 0);
        def("torlavel:jackal",       16, 4,   0.38, "desert"                , 0);
        def("torlavel:scorpion",     34, 5,   0.30, "desert"                , 6);
        def("torlavel:royal_guard",  40, 8,   0.27, "desert"                , 9);
        def("torlavel:sandstone_golem",120,14,0.22, "desert"                , 18);
        /* ── RIFT ── */
        def("minecraft:enderman",        40, 7,   0.30, "rift"                  , 0);
        def("minecraft:endermite",        8, 2,   0.25, "rift"                  , 0);
        def("cataclysm:endermaptera",    20, 4,   0.30, "rift"                  , 0);
        def("minecraft:shulker",         30, 4,   0.00, "rift"                  , 6);
        def("minecraft:skeleton",        20, 2,   0.25, "rift"                  , 0);
        def("cataclysm:ender_golem",     90,12,   0.25, "rift"                  , 18);
        def("torlavel:rootling",     10,3,0.36, "rift"                      , 0);
        def("torlavel:eclat_neant",  14,4,0.32, "rift"                      , 0);
        def("torlavel:neantide",     34,7,0.30, "rift"                      , 6);
        def("torlavel:geodon",       60,6,0.22, "rift"                      , 9);
        def("torlavel:ancreur",      80,9,0.20, "rift"                      , 12);
        def("torlavel:stone_brute", 120,12,0.25, "rift"                     , 18);

        /* Butins thématiques ajoutés aux fiches par défaut (chances en %) :
         * poudre à canon, verre à potion et poussière de glowstone. */
        drop("minecraft:witch",          "minecraft:glowstone_dust",1,2,40);
        drop("minecraft:witch",          "minecraft:glass_bottle",  1,1,35);
        drop("minecraft:witch",          "minecraft:gunpowder",       1,1,20);
        drop("minecraft:blaze",          "minecraft:glowstone_dust",1,2,30);
        drop("minecraft:evoker",         "minecraft:glowstone_dust",1,2,30);
        drop("minecraft:evoker",         "minecraft:glass_bottle",  1,1,20);
        drop("torlavel:snow_sorcerer","minecraft:glowstone_dust",1,1,25);
        drop("torlavel:snow_sorcerer","minecraft:glass_bottle",   1,1,15);
        drop("torlavel:djinn",       "minecraft:glowstone_dust",1,1,25);
        drop("torlavel:djinn",       "minecraft:glass_bottle",   1,1,15);
        drop("minecraft:magma_cube",     "minecraft:glowstone_dust",1,1,15);
        drop("minecraft:enderman",       "minecraft:glowstone_dust",1,1,15);
        drop("torlavel:neantide",    "minecraft:glowstone_dust",1,1,15);
        drop("minecraft:skeleton",       "minecraft:gunpowder",       1,1,15);
        drop("minecraft:stray",          "minecraft:gunpowder",       1,1,15);
        drop("minecraft:husk",           "minecraft:gunpowder",       1,1,10);
        drop("minecraft:husk",           "minecraft:glass_bottle",    1,1,8);
        drop("minecraft:zombie",         "minecraft:gunpowder",       1,1,8);
        drop("minecraft:pillager",       "minecraft:gunpowder",       1,2,25);
        drop("minecraft:piglin",         "minecraft:gunpowder",       1,1,20);
        drop("cataclysm:koboleton",      "minecraft:gunpowder",       1,1,20);
        drop("torlavel:scarab",      "minecraft:gunpowder",       1,1,10);
        drop("cataclysm:draugr",         "minecraft:gunpowder",       1,1,12);
        drop("minecraft:zombie_villager","minecraft:glass_bottle",    1,1,20);
    }

    public static JsonArray defaultsJson() {
        JsonArray a = new JsonArray();
        for (HordeEntity t : DEFAULTS) {
            JsonObject o = new JsonObject();
            o.addProperty("entity_type", t.entityType);
            o.addProperty("max_health", t.maxHealth);
            o.addProperty("attack_damage", t.attackDamage);
            o.addProperty("movement_speed", t.movementSpeed);
            o.addProperty("follow_range", t.followRange);
            // min_wave is written only when positive. Max wave, custom name and conquest cost are
            // not exported.
            if (t.minWave > 0) o.addProperty("min_wave", t.minWave);
            if (t.conquestThemes != null && !t.conquestThemes.isEmpty()) {
                JsonArray th = new JsonArray();
                for (String s : t.conquestThemes) th.add(s);
                o.add("conquestThemes", th);
            }
            if (t.lootTable != null && !t.lootTable.isEmpty()) {
                JsonArray lt = new JsonArray();
                for (LootEntry e : t.lootTable) {
                    JsonObject le = new JsonObject();
                    le.addProperty("item", e.item);
                    le.addProperty("minQty", e.minQty);
                    le.addProperty("maxQty", e.maxQty);
                    le.addProperty("chance", e.chance);
                    lt.add(le);
                }
                o.add("loot_table", lt);
            }
            a.add(o);
        }
        return a;
    }

    private static void def(String id, double hp, double dmg, double speed, String themes, int minWave) {
        HordeEntity t = new HordeEntity();
        t.entityType = id;
        t.maxHealth = hp;
        t.attackDamage = dmg;
        t.movementSpeed = speed;
        // The follow range is fixed at 32 for every default sheet.
        t.followRange = 32;
        t.minWave = minWave;
        // Themes are split on commas without trimming, so the theme strings must not contain
        // spaces.
        if (!themes.isEmpty()) t.conquestThemes = new ArrayList<>(List.of(themes.split(",")));
        DEFAULTS.add(t);
    }

    /* Ajoute une entrée de butin (chances en %) à toutes les fiches par défaut du type. */
    private static void drop(String type, String item, int min, int max, int chance) {
        for (HordeEntity t : DEFAULTS) {
            if (!type.equals(t.entityType)) continue;
            if (t.lootTable == null) t.lootTable = new ArrayList<>();
            LootEntry e = new LootEntry();
            e.item = item;
            e.minQty = min;
            e.maxQty = max;
            e.chance = chance;
            t.lootTable.add(e);
        }
    }

    private static boolean installed(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An id whose parse result is null counts as not installed.
        return rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl);
    }

    /* Renforce un défenseur selon le numéro N de la forteresse et les
     * multiplicateurs de la fiche : santé et dégâts montent linéairement avec N
     * (santé max plafonnée à 4096, le défenseur est soigné au maximum). */
    public static void scale(LivingEntity e, int n, double extraHp, double extraDmg) {
        HordeConfigMultiData.ConquestSettings c = cfg();
        // n = 1 leaves only the sheet multiplier. With hpPerFortress 0.1, n = 4 and extraHp 1, the
        // factor is 1.3, so a base of 20 becomes 26.
        double hp = (1 + c.hpPerFortress * Math.max(0, n - 1)) * extraHp;
        double dmg = (1 + c.damagePerFortress * Math.max(0, n - 1)) * extraDmg;
        AttributeInstance h = e.m_21051_(Attributes.f_22276_);
        // A factor of exactly 1 leaves the base untouched. After scaling, health is refilled to
        // the new maximum.
        if (h != null && hp != 1.0) {
            h.m_22100_(Math.min(4096.0, h.m_22115_() * hp));
            e.m_21153_(e.m_21233_());
        }
        AttributeInstance d = e.m_21051_(Attributes.f_22281_);
        // Damage has no cap, unlike health.
        if (d != null && dmg != 1.0) d.m_22100_(d.m_22115_() * dmg);
    }

    /* Chance (0-1) qu'une recrue soit un ÉLITE pour la forteresse ``n`` : nulle
     * avant eliteFrom, puis eliteChance% + eliteChancePerFortress% par forteresse
     * au-delà, plafonnée à eliteChanceMax%. */
    public static double eliteChance(int n) {
        HordeConfigMultiData.ConquestSettings c = cfg();
        // For example, with eliteFrom 3, eliteChance 5, eliteChancePerFortress 2 and max 30, n = 6
        // gives 5 + 2 × 3 = 11%, that is 0.11.
        if (n < c.eliteFrom) return 0;
        return Math.min(c.eliteChanceMax,
                c.eliteChance + c.eliteChancePerFortress * (n - c.eliteFrom)) / 100.0;
    }

}
