/*
 * Lazily loads the roulette chest's 3D model from a JSON resource into one shared instance: a list
 * of axis-aligned boxes, each flagged as lid or body, plus named medallion slots. The first get()
 * parses the file and caches the result; any failure, such as a missing resource, a missing key or
 * a wrong JSON type, sets a flag so later calls return null at once without reading or logging
 * again. reset() clears both the instance and the flag so the next get() reloads the file.
 */
package com.torlavel.client.roulette;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Modèle 3D du coffre Roulette, chargé depuis
 * assets/torlavel/roulette/chest_model.json. Un JSON absent/corrompu est
 * signalé une fois et laisse le modèle à null jusqu'au prochain {@link #reset()}.
 *
 * Conventions : « part == lid » → élément du COUVERCLE ; « medallion_slots » →
 * zones des médaillons ; tout autre élément → CORPS fixe.
 */
@OnlyIn(Dist.CLIENT)
public final class RouletteChestModel {

    /** Élément de mesh : boîte alignée sur les axes + texture. */
    public record Element(String name, float[] from, float[] to, boolean lid, String texture) {}

    /** Slot du médaillon : zone + face portant le symbole. */
    public record Slot(float[] from, float[] to, String face, boolean lid) {}

    public final List<Element> elements = new ArrayList<>();
    /**
     * Slots are stored in the iteration order of the JSON object's entries, so consumers see them
     * in file order.
     */
    public final Map<String, Slot> slots = new LinkedHashMap<>();

    private static RouletteChestModel instance;
    /**
     * Once set, get() keeps returning null until reset() clears it.
     */
    private static boolean failed;

    private RouletteChestModel() {
    }

    public static RouletteChestModel get() {
        // After a failure this returns null, so every caller must handle a missing model.
        if (instance != null || failed) return instance;
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                    .m_213713_(new ResourceLocation("torlavel", "roulette/chest_model.json"));
            if (res.isEmpty()) throw new IllegalStateException("chest_model.json introuvable");
            try (InputStreamReader in = new InputStreamReader(
                    res.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                // The model is filled in a local variable and published only once parsing has
                // fully succeeded, so a partly read file never leaves a half-built instance
                // behind.
                RouletteChestModel m = new RouletteChestModel();
                for (JsonElement e : o.getAsJsonArray("elements")) {
                    JsonObject eo = e.getAsJsonObject();
                    // Here "part" is required: if it is absent, get returns null and getAsString
                    // throws, which fails the whole load.
                    m.elements.add(new Element(eo.get("name").getAsString(),
                            vec(eo.getAsJsonArray("from")), vec(eo.getAsJsonArray("to")),
                            "lid".equals(eo.get("part").getAsString()),
                            eo.get("texture").getAsString()));
                }
                JsonObject sl = o.getAsJsonObject("medallion_slots");
                for (Map.Entry<String, JsonElement> e : sl.entrySet()) {
                    JsonObject so = e.getValue().getAsJsonObject();
                    // For slots "part" is optional; without it the slot belongs to the body.
                    m.slots.put(e.getKey(), new Slot(vec(so.getAsJsonArray("from")),
                            vec(so.getAsJsonArray("to")), so.get("face").getAsString(),
                            so.has("part") && "lid".equals(so.get("part").getAsString())));
                }
                instance = m;
            }
        } catch (Exception e) {
            failed = true;
            TorlaVelMod.LOGGER.error("[Roulette] Modèle du coffre illisible : {}", e.getMessage());
        }
        return instance;
    }

    /** Force le rechargement au prochain appel de {@link #get()}. */
    public static void reset() {
        instance = null;
        failed = false;
    }

    private static float[] vec(JsonArray a) {
        // Only the first three values are read; extra values are ignored, and fewer than three
        // throws, which fails the load.
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }
}
