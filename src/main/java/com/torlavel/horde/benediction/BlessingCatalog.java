package com.torlavel.horde.benediction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.ConfigLayers;
import com.torlavel.network.BlessingCatalogPacket;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Catalogue des bénédictions, défini en JSON.
 *
 * Les catégories sont fabriquées à l'exécution en {@link RogueUpgrade} et
 * indexées dans {@link RogueUpgradeRegistry}.
 */
public final class BlessingCatalog {
    /**
     * Index order is load-bearing. RARITY_LABELS_FR, RARITY_COLORS, the weight arrays in
     * BlessingDraw and each upgrade's stored rarity all use these positions, so entries must not
     * be reordered or inserted in the middle.
     */
    public static final String[] RARITIES = {"COMMON", "RARE", "EPIC", "LEGENDARY"};
    /** Libellé FR de chaque palier de rareté (index fixe, comme RARITIES). */
    private static final String[] RARITY_LABELS_FR = {"Commun", "Rare", "Épique", "Légendaire"};
    private static final ChatFormatting[] RARITY_COLORS = {
            ChatFormatting.WHITE, ChatFormatting.BLUE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.YELLOW};

    /** Catalogue effectif : défauts intégrés + surcharges du créateur fusionnés. */
    private static volatile JsonArray effective = new JsonArray();
    /**
     * install sets this even for an empty array, so an empty catalogue still counts as loaded and
     * ensureLoaded will not retry.
     */
    private static volatile boolean loaded = false;

    /** Réglages des bénédictions effectifs : défauts intégrés + surcharge du créateur. */
    private static volatile JsonObject settings = new JsonObject();

    /** Catégories construites dans le RogueUpgradeRegistry. */
    private static volatile boolean built = false;

    private BlessingCatalog() {}

    /** (Re)charge le catalogue et les réglages. */
    public static synchronized void load() {
        // The deep copies keep the merge and the settings overlay from changing the built-in
        // layer, so every reload starts from the same defaults.
        JsonArray base = ConfigLayers.builtin().blessings.deepCopy();
        JsonArray merged = CustomBlessingStore.mergeInto(base);
        settings = CustomBlessingStore.applySettings(ConfigLayers.builtin().blessingSettings.deepCopy());
        // install resets built, so the registry keeps serving the previous upgrades until buildNow
        // runs again.
        install(merged);
        TorlaVelMod.LOGGER.info("[Bénédictions] {} catégories chargées.", merged.size());
    }

    /** Recharge depuis le JSON reçu (catalogue + réglages). */
    public static synchronized void loadFromJson(String json, String settingsJson) {
        try {
            // A null settings string is read as an empty object, which replaces the current
            // settings. Only unparsable or non-object text keeps the old ones.
            JsonElement se = JsonParser.parseString(settingsJson == null ? "{}" : settingsJson);
            if (se.isJsonObject()) settings = se.getAsJsonObject();
        } catch (Exception ignored) {
            // réglages illisibles : on garde les précédents
        }
        try {
            // The received array is installed as it is, with no merge through CustomBlessingStore.
            // Non-array JSON is ignored and the previous catalogue stays.
            JsonElement el = JsonParser.parseString(json);
            if (el.isJsonArray()) install(el.getAsJsonArray());
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Bénédictions] Catalogue reçu illisible : {}", e.getMessage());
        }
    }

    /** Charge le catalogue si rien n'a encore été chargé ni reçu ; no-op ensuite. */
    public static void ensureLoaded() {
        // This check is not synchronized, so two first callers can both run load. Because load is
        // synchronized, the two loads run one after the other.
        if (!loaded) load();
    }

    private static void install(JsonArray cats) {
        effective = cats;
        loaded = true;
        built = false;
    }

    /** Vrai une fois les catégories construites dans RogueUpgradeRegistry. */
    public static boolean isBuilt() { return built; }

    /** Réglages des bénédictions (couches du créateur + défauts intégrés). */
    public static JsonObject settings() {
        ensureLoaded();
        return settings;
    }

    /**
     * Construit les catégories dans le RogueUpgradeRegistry. Sans effet tant que
     * le registre des attributs est vide.
     */
    static synchronized void buildNow() {
        // Returning before built is set leaves isBuilt false, so a caller can try again once
        // attributes are registered.
        if (net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getKeys().isEmpty()) return; // attributs pas encore prêts
        Map<String, RogueUpgrade> map = build(effective);
        RogueUpgradeRegistry.replaceAll(map);
        built = true;
        TorlaVelMod.LOGGER.info("[Bénédictions] {} bénédictions construites.", map.size());
    }

    /** Catalogue effectif sérialisé (server → client). */
    public static String toJson() {
        ensureLoaded();
        return effective.toString();
    }

    /** Copie du catalogue effectif. */
    public static JsonArray categories() { ensureLoaded(); return effective.deepCopy(); }

    /** Envoie catalogue + réglages au client d'un joueur. */
    public static void syncTo(ServerPlayer p) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new BlessingCatalogPacket(toJson(), settings().toString()));
    }

    /** Diffuse catalogue + réglages à tous les clients. */
    public static void syncAll(MinecraftServer server) {
        if (server == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new BlessingCatalogPacket(toJson(), settings().toString()));
    }

    /** Construit UNE upgrade par (catégorie × palier RARITIES[] déclaré). */
    private static Map<String, RogueUpgrade> build(JsonArray cats) {
        // Insertion order follows the catalogue, then COMMON to LEGENDARY. A repeated category id
        // overwrites the earlier tiers under the same ids, and those ids keep their first
        // position.
        Map<String, RogueUpgrade> out = new LinkedHashMap<>();
        for (JsonElement ce : cats) {
            if (!ce.isJsonObject()) continue;
            JsonObject cat = ce.getAsJsonObject();
            String cid = str(cat, "id");
            if (cid.isBlank() || !cat.has("tiers") || !cat.get("tiers").isJsonObject()) continue;
            JsonObject tiers = cat.getAsJsonObject("tiers");
            for (int i = 0; i < RARITIES.length; i++) {
                if (!tiers.has(RARITIES[i]) || !tiers.get(RARITIES[i]).isJsonObject()) continue;
                JsonObject t = tiers.getAsJsonObject(RARITIES[i]);
                // Only a false value disables a tier. Gson reads a non-boolean primitive through
                // its text, so any primitive other than true or "true" also disables it.
                if (t.has("enabled") && t.get("enabled").isJsonPrimitive() && !t.get("enabled").getAsBoolean()) continue;
                RogueUpgrade u = tier(cat, cid, t, i);
                if (u != null) out.put(u.id(), u);
            }
        }
        return out;
    }

    /** ID stable et explicite d'un palier : BENEDICTION_DE_<catégorie>_<RARITÉ>. */
    public static String idOf(String categoryId, String rarity) {
        // The category id is used unchanged, e.g. ("vigueur", "RARE") gives
        // BENEDICTION_DE_vigueur_RARE. Player levels are looked up by this id, so changing the
        // format loses the link to existing levels.
        return "BENEDICTION_DE_" + categoryId + "_" + rarity;
    }

    /** Upgrade d'un palier — null si le palier n'a ni modificateur, ni soin, ni effet exploitable. */
    private static RogueUpgrade tier(JsonObject cat, String cid, JsonObject t, int rarityIndex) {
        List<RogueUpgrade.AttributeMod> mods = new ArrayList<>();
        if (t.has("modifiers") && t.get("modifiers").isJsonArray()) {
            for (JsonElement me : t.getAsJsonArray("modifiers")) {
                if (!me.isJsonObject()) continue;
                JsonObject m = me.getAsJsonObject();
                Attribute attr = attribute(str(m, "attribute"));
                if (attr == null) { // attribut absent → ignoré avec un log, pas un crash
                    TorlaVelMod.LOGGER.warn("[Bénédictions] Attribut inconnu « {} » ({}) : ignoré (mod absent ?).", str(m, "attribute"), cid);
                    continue;
                }
                // A missing or non-primitive amount gives 0. The modifier is still added, so the
                // tier still counts as non-empty.
                double amount = m.has("amount") && m.get("amount").isJsonPrimitive() ? m.get("amount").getAsDouble() : 0;
                mods.add(new RogueUpgrade.AttributeMod(attr, amount, operation(str(m, "operation"))));
            }
        }
        // heal keeps a tier alive only when it is positive.
        int heal = t.has("heal") && t.get("heal").isJsonPrimitive() ? t.get("heal").getAsInt() : 0;
        List<RogueUpgrade.Effect> effects = new ArrayList<>();
        if (t.has("effects") && t.get("effects").isJsonArray()) {
            for (JsonElement fe : t.getAsJsonArray("effects")) {
                if (fe.isJsonObject() && !str(fe.getAsJsonObject(), "type").isBlank()) {
                    // paramètres de l'effet = l'objet sans sa clé "type"
                    JsonObject params = fe.getAsJsonObject().deepCopy();
                    params.remove("type");
                    effects.add(new RogueUpgrade.Effect(str(fe.getAsJsonObject(), "type"), params));
                }
            }
        }
        // A negative maxLevel is clamped to 0, which BlessingDraw treats as no level cap.
        int maxLevel = t.has("maxLevel") && t.get("maxLevel").isJsonPrimitive() ? Math.max(0, t.get("maxLevel").getAsInt()) : 0;
        if (mods.isEmpty() && heal <= 0 && effects.isEmpty()) return null;
        // Fallback name: category "Vigueur" at index 1 gives "Vigueur (Rare)".
        String name = t.has("name") && !str(t, "name").isBlank() ? str(t, "name")
                : str(cat, "name") + " (" + RARITY_LABELS_FR[rarityIndex] + ")";
        String desc = t.has("description") && !str(t, "description").isBlank() ? str(t, "description") : str(cat, "description");
        // Categories without a family go to "utility", never to the curse family.
        String family = str(cat, "family").isBlank() ? "utility" : str(cat, "family");
        return new RogueUpgrade(idOf(cid, RARITIES[rarityIndex]), name, desc, str(cat, "icon"), RARITY_COLORS[rarityIndex], mods, heal, cid, family, rarityIndex, effects, maxLevel);
    }

    /** Attribut par clé « ns:chemin », ou null s'il est inconnu (mod absent). */
    public static Attribute attribute(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            // The id is trimmed first. An id the ResourceLocation constructor rejects becomes
            // null, the same as an unknown one.
            return ForgeRegistries.ATTRIBUTES.getValue(new net.minecraft.resources.ResourceLocation(id.trim()));
        } catch (Exception e) { return null; }
    }

    public static AttributeModifier.Operation operation(String s) {
        // Matching ignores case. Null, empty or unknown text falls back to ADDITION.
        return switch (s == null ? "" : s.toLowerCase()) {
            case "multiply_base" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "multiply_total" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> AttributeModifier.Operation.ADDITION;
        };
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, a null object and non-primitive values all give "". Numbers come back as
        // their text, so callers test isBlank instead of null.
        return (o != null && o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsString() : "";
    }
}
