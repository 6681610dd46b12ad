package com.torlavel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuration des hordes : la liste des hordes ({@code hordeConfigMulti}), les créatures et
 * compétences personnalisées. Lue depuis {@code config/torlavel/hordes.json} ; absent ou
 * illisible, ce sont les défauts du jar ({@code /defaults/torlavel/hordes.json}).
 */
public class ModConfig {

    public static final String DEFAULTS = "/defaults/torlavel/hordes.json";
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public List<HordeConfigMultiData> hordeConfigMulti = new ArrayList<>();
    public List<CustomEntityData> customEntities = new ArrayList<>();
    public List<CustomSkillData> customSkills = new ArrayList<>();

    /** Fichier modifiable de la configuration. */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("hordes.json");
    }

    /** Lit le fichier du dossier config, sinon les défauts du jar ; jamais null. */
    public static ModConfig load() {
        Path f = file();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                ModConfig c = GSON.fromJson(r, ModConfig.class);
                if (c != null) {
                    c.normalize();
                    TorlaVelMod.LOGGER.info("[Config] {} : {} horde(s).", f.getFileName(), c.hordeConfigMulti.size());
                    return c;
                }
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Config] {} illisible : {} ; défauts du mod utilisés.", f.getFileName(), e.getMessage());
            }
        }
        return builtin();
    }

    /** Défauts livrés dans le jar (vide si la ressource manque). */
    public static ModConfig builtin() {
        ModConfig c = null;
        try (InputStream in = ModConfig.class.getResourceAsStream(DEFAULTS)) {
            if (in != null) c = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ModConfig.class);
            else TorlaVelMod.LOGGER.error("[Config] Ressource {} absente.", DEFAULTS);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Config] Lecture de {} impossible : {}", DEFAULTS, e.getMessage());
        }
        if (c == null) c = new ModConfig();
        c.normalize();
        return c;
    }

    /** Horde de ce nom (casse et espaces ignorés), ou null. */
    public HordeConfigMultiData findHorde(String name) {
        if (name == null || name.isBlank() || hordeConfigMulti == null) return null;
        String n = name.trim();
        for (HordeConfigMultiData h : hordeConfigMulti)
            if (h != null && h.hordeName != null && h.hordeName.trim().equalsIgnoreCase(n)) return h;
        return null;
    }

    /** Listes jamais nulles, hordes sans bloc nul ; les entrées nulles sont retirées. */
    void normalize() {
        if (hordeConfigMulti == null) hordeConfigMulti = new ArrayList<>();
        if (customEntities == null) customEntities = new ArrayList<>();
        if (customSkills == null) customSkills = new ArrayList<>();
        hordeConfigMulti.removeIf(h -> h == null);
        for (HordeConfigMultiData h : hordeConfigMulti) h.normalize();
    }
}
