/*
 * Reads fusion settings from torlavel/fusion.json in the config directory, writing a default file
 * on first access. Every public getter goes through cfg(), which parses again whenever the file's
 * modification time differs from stamp, so edits apply without a restart. Missing keys fall back
 * to the defaults that match the written file, and negative costs clamp to 0. blocked() combines a
 * fixed namespace rule with blacklist entries that are either item ids or #tags.
 */
package com.torlavel.fusion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuration rechargée à chaud : config/torlavel/fusion.json
 * {@code cost_fuse_pr}, {@code cost_separate_pr}, {@code catalyst_required},
 * {@code blacklist} ("mod:objet" ou "#mod:tag"). Le fichier est créé au premier
 * usage et rechargé sur changement de date de modification.
 */
public final class FusionConfig {
  private FusionConfig() {}
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * cfg is the last parsed object and stamp its file time; a null cfg forces the first read.
   */
  private static JsonObject cfg;
  private static long stamp = -1;

  private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("fusion.json"); }

  private static JsonObject cfg() {
    Path f = file();
    try {
      if (!Files.exists(f)) {
        JsonObject d = new JsonObject();
        d.addProperty("cost_fuse_pr", 40);
        d.addProperty("cost_separate_pr", 20);
        d.addProperty("catalyst_required", true);
        d.add("blacklist", new JsonArray());
        d.addProperty("_comment", "blacklist : identifiants d'objets (\"mod:objet\") ou tags (\"#mod:tag\") qui ne peuvent pas \u00eatre fusionn\u00e9s.");
        Files.createDirectories(f.getParent());
        Files.writeString(f, GSON.toJson(d), StandardCharsets.UTF_8);
      }
      long m = Files.getLastModifiedTime(f).toMillis();
      if (cfg == null || m != stamp) {
        JsonObject p = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        // When parsing yields null, the previous config is kept, or an empty object if there is
        // none, so the getters use their defaults.
        cfg = p != null ? p : (cfg != null ? cfg : new JsonObject());
        stamp = m;
      }
    } catch (Exception e) {
      TorlaVelMod.LOGGER.warn("[Fusion] config/torlavel/fusion.json illisible : {}", e.toString());
      // A failed read keeps the previous config; stamp is not updated, so the next call retries.
      if (cfg == null) cfg = new JsonObject();
    }
    return cfg;
  }

  /**
   * A missing key gives 40, and a configured -5 gives 0.
   */
  public static int costFuse() { return cfg().has("cost_fuse_pr") ? Math.max(0, cfg().get("cost_fuse_pr").getAsInt()) : 40; }
  public static int costSeparate() { return cfg().has("cost_separate_pr") ? Math.max(0, cfg().get("cost_separate_pr").getAsInt()) : 20; }
  /**
   * The catalyst is required unless the key exists and is false.
   */
  public static boolean catalystRequired() { return !cfg().has("catalyst_required") || cfg().get("catalyst_required").getAsBoolean(); }

  /** Les objets du mod (namespace torlavel) ne se fusionnent jamais. */
  public static boolean blocked(ItemStack st) {
    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
    // Items in the torlavel namespace are blocked whatever the blacklist says.
    if ("torlavel".equals(id.m_135827_())) return true;
    JsonObject c = cfg();
    if (!c.has("blacklist") || !c.get("blacklist").isJsonArray()) return false;
    for (JsonElement el : c.getAsJsonArray("blacklist")) {
      // Entries are trimmed so that padded strings still match.
      String s = el.getAsString().trim();
      // "#" entries are parsed as tag ids and skipped when parsing returns null; other entries
      // must equal the item id's full "namespace:path" string.
      if (s.startsWith("#")) {
        ResourceLocation t = ResourceLocation.m_135820_(s.substring(1));
        if (t != null && st.m_204117_(TagKey.m_203882_(Registries.f_256913_, t))) return true;
      } else if (s.equals(id.toString())) {
        return true;
      }
    }
    return false;
  }
}
