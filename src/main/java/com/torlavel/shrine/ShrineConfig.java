/*
 * Holds the shrine settings as one merged JSON tree. Defaults bundled with the mod are patched by
 * an optional file in the config directory, then read on demand by static getters that fall back
 * to built-in defaults and clamp values to minimum bounds. The offering list is parsed once per
 * load, so item lookups don't walk the JSON. The first getter call loads lazily, and calling load
 * again rereads both files and replaces the tree and list together.
 */
package com.torlavel.shrine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.Patch;
import com.torlavel.horde.editor.HordeJson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Paramètres du Sanctuaire, lus dans {@code shrine_offerings.json}.
 *
 * <p>Chaque valeur est accessible par une méthode nommée
 * ({@link #stockCap()}, {@link #corruptionMax(int)}, …).
 */
public final class ShrineConfig
{
    private ShrineConfig() {}

    /** Offrande lue ; un {@code item} préfixé par {@code #} est un TAG. */
    private record Offering(ResourceLocation id, boolean tag, int value) {}

    /**
     * Both fields are replaced whole by load. offerings is written before root, so a thread that
     * sees a non-null root also sees the list built with it.
     */
    private static volatile JsonObject root = null;
    private static volatile List<Offering> offerings = List.of();

    // ── Chargement ──────────────────────────────────────────────────────────

    private static JsonObject base()
    {
        // A missing resource or a parse error yields an empty object, so every getter then uses
        // its own default.
        try (InputStream in = ShrineConfig.class.getResourceAsStream("/defaults/torlavel/shrine_offerings.json"))
        {
            if (in != null)
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        catch (Exception e)
        {
            TorlaVelMod.LOGGER.error("[Sanctuaire] Lecture de la base impossible : {}", e.getMessage());
        }
        return new JsonObject();
    }

    public static synchronized void load()
    {
        JsonObject cfg = base();

        Path override = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("shrine_offerings.json");
        if (Files.exists(override))
        {
            try
            {
                JsonObject patch = JsonParser.parseString(
                    Files.readString(override, StandardCharsets.UTF_8)).getAsJsonObject();
                // Patch.apply merges the file over the defaults. If the file can't be read or
                // parsed, the error is logged and the defaults are used alone.
                cfg = Patch.apply(cfg, patch);
            }
            catch (Exception e)
            {
                TorlaVelMod.LOGGER.error("[Sanctuaire] {} illisible : {}", override.getFileName(), e.getMessage());
            }
        }

        List<Offering> list = new ArrayList<>();
        if (cfg.has("offerings") && cfg.get("offerings").isJsonArray())
            for (JsonElement el : cfg.getAsJsonArray("offerings"))
            {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String item = HordeJson.str(o, "item", "").trim();
                int value   = HordeJson.num(o, "value", 0);
                // Entries with no item or a value of 0 are dropped; 0 is also what offerValue
                // returns when nothing matches.
                if (item.isEmpty() || value == 0) continue;
                // "#ns:path" becomes a tag entry for ns:path, while text without # names a single
                // item.
                boolean tag = item.startsWith("#");
                ResourceLocation id = ResourceLocation.m_135820_(tag ? item.substring(1) : item);
                // A string that gives no id is skipped, so one bad entry does not fail the whole
                // load.
                if (id != null) list.add(new Offering(id, tag, value));
            }
        offerings = list;
        root = cfg;
        TorlaVelMod.LOGGER.info("[Sanctuaire] {} offrandes chargées.", list.size());
    }

    private static JsonObject cfg()
    {
        if (root == null) load();
        return root;
    }

    private static JsonObject sub(String k)
    {
        JsonObject c = cfg();
        // A missing or non-object section yields a fresh empty object, so each getter falls back
        // to its default.
        return c.has(k) && c.get(k).isJsonObject() ? c.getAsJsonObject(k) : new JsonObject();
    }

    // ── Foi ─────────────────────────────────────────────────────────────────

    public static int maxFaith()
    {
        // Never below 10; the default is 600.
        return Math.max(10, HordeJson.num(cfg(), "maxFaith", 600));
    }

    public static int pure()      { return HordeJson.num(sub("stages"), "pure",      +400); }
    public static int calm()      { return HordeJson.num(sub("stages"), "calm",      +100); }
    public static int soiled()    { return HordeJson.num(sub("stages"), "soiled",    -100); }
    public static int corrupted() { return HordeJson.num(sub("stages"), "corrupted", -400); }

    /** Palier correspondant à une valeur de foi. */
    public static int stageOf(int faith)
    {
        // Thresholds assume pure ≥ calm > soiled > corrupted. With the defaults, 400 gives stage
        // 0, 100 gives 1, -99 gives 2, -100 gives 3 and -400 gives 4.
        if (faith >= pure())    return 0;
        if (faith >= calm())    return 1;
        if (faith > soiled())   return 2;
        if (faith > corrupted()) return 3;
        return 4;
    }

    /** Foi posée sur un Sanctuaire FRAIS, dans le palier voulu (milieu du palier). */
    public static int defaultFaithOf(int stage)
    {
        // With the defaults, stage 0 gives (400+600)/2 = 500, stage 1 gives 250, stage 3 gives
        // -250, and stage 4 gives (-600-400)/2 = -500.
        return switch (stage)
        {
            case 0 -> (pure()      + maxFaith()) / 2;
            case 1 -> (calm()      + pure())     / 2;
            case 2 -> 0;
            case 3 -> (corrupted() + soiled())   / 2;
            case 4 -> (-maxFaith() + corrupted()) / 2;
            default -> 0;
        };
    }

    public static int eventRadius()
    {
        return Math.max(1, HordeJson.num(sub("events"), "radius", 16));
    }

    public static int hordeKill()     { return HordeJson.num(sub("events"), "hordeMonsterKill", +1); }
    public static int animalKill()    { return HordeJson.num(sub("events"), "animalKill",      -3); }
    public static int villagerKill()  { return HordeJson.num(sub("events"), "villagerKill",   -50); }

    // ── Récoltes ────────────────────────────────────────────────────────────

    private static JsonObject prod() { return sub("production"); }

    /** Intervalle d'un palier, en TICKS (0 = récolte arrêtée). */
    public static int intervalTicks(int stage)
    {
        JsonObject c = prod();
        if (!c.has("intervalSeconds") || !c.get("intervalSeconds").isJsonArray()) return 0;
        JsonArray arr = c.getAsJsonArray("intervalSeconds");
        if (stage < 0 || stage >= arr.size()) return 0;
        // Seconds are clamped to at least 0 and multiplied by 20. For example, 30 at this stage's
        // index gives 600 ticks. A missing array or an index outside it gives 0.
        return Math.max(0, arr.get(stage).getAsInt()) * 20;
    }

    public static int  stockCap()         { return Math.max(1, HordeJson.num(prod(), "stockCap", 64)); }
    /**
     * The default of 10 seconds gives 200 ticks.
     */
    public static int  killBonusTicks()   { return Math.max(0, HordeJson.num(prod(), "killBonusSeconds", 10)) * 20; }
    public static int  fusionCost()       { return Math.max(2, HordeJson.num(prod(), "fusionCost", 9)); }
    public static double bossHeartChance(){ return Math.max(0, Math.min(1, HordeJson.dbl(prod(), "bossHeartChance", 0.05))); }

    // ── Corruption (paliers 3-4) ────────────────────────────────────────────

    private static JsonObject corr() { return sub("corruption"); }

    private static JsonObject corrStage(int stage)
    {
        JsonObject c = corr();
        // Stage 4 and above read stage4; every other stage, including those below 3, reads stage3.
        String key = stage >= 4 ? "stage4" : "stage3";
        return c.has(key) && c.get(key).isJsonObject() ? c.getAsJsonObject(key) : new JsonObject();
    }

    /** Cadence de génération, en TICKS (0 = aucune corruption à ce palier). */
    public static int corruptionInterval(int stage)
    {
        if (stage < 3) return 0;
        // The default of 180 seconds gives 3600 ticks.
        return Math.max(0, HordeJson.num(corrStage(stage), "intervalSeconds", 180)) * 20;
    }

    public static int    corruptionMin(int s)    { return Math.max(1, HordeJson.num(corrStage(s), "min", 2)); }
    /**
     * Raised to at least corruptionMin, so min and max never cross; the defaults give 2 to 3.
     */
    public static int    corruptionMax(int s)    { return Math.max(corruptionMin(s), HordeJson.num(corrStage(s), "max", 3)); }
    public static double bruteChance(int s)      { return Math.max(0, Math.min(1, HordeJson.dbl(corrStage(s), "bruteChance", 0))); }

    public static int corruptionPlayerRange() { return Math.max(8, HordeJson.num(corr(), "playerRange", 32)); }
    public static int corruptionRadiusMin()   { return Math.max(2, HordeJson.num(corr(), "spawnRadiusMin", 5)); }
    /**
     * Raised to at least corruptionRadiusMin, so the spawn ring is never inverted.
     */
    public static int corruptionRadiusMax()   { return Math.max(corruptionRadiusMin(), HordeJson.num(corr(), "spawnRadiusMax", 12)); }
    public static int corruptionMaxAlive()    { return Math.max(1, HordeJson.num(corr(), "maxAlive", 8)); }

    // ── Offrandes ───────────────────────────────────────────────────────────

    public static int offerValue(ItemStack st)
    {
        if (st.m_41619_()) return 0;
        if (root == null) load();
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        // Scans offerings in file order and returns the first match. When an item appears both
        // directly and through a tag, whichever entry comes first wins; no match gives 0.
        for (Offering o : offerings)
            if (o.tag()
                ? st.m_204117_(TagKey.m_203882_(Registries.f_256913_, o.id()))
                : o.id().equals(key))
                return o.value();
        return 0;
    }
}
