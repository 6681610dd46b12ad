package com.torlavel.horde.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/** Vague spéciale : un groupe nommé, tiré au sort selon son poids, entre deux vagues. */
public class SpecialWave {

    private static final Gson GSON = new Gson();

    /** Une unité du groupe : sa fiche et son effectif. */
    public static class SpecialWaveEntity extends HordeEntity {
        public int count = 1;

        /** Copie de la fiche seule (sans l'effectif). */
        public HordeEntity toHordeEntity() {
            return GSON.fromJson(GSON.toJsonTree(this), HordeEntity.class);
        }
    }

    /** Nom (clé de lang possible). */
    public String name = "";
    /** Poids du tirage (et chance en % dans les tirages simples). */
    public int chance = 10;
    /** Vagues où le groupe peut paraître (0 = sans borne). */
    public int minWave = 0;
    public int maxWave = 0;
    public List<SpecialWaveEntity> entities = new ArrayList<>();

    public boolean allowedAt(int wave) {
        return (minWave <= 0 || wave >= minWave) && (maxWave <= 0 || wave <= maxWave);
    }
}
