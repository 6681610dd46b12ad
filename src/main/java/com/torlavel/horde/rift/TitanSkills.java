package com.torlavel.horde.rift;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.skill.BossSkill;
import com.torlavel.horde.skill.SkillFactory;
import com.torlavel.horde.spawn.CustomSkillRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Compétences associées au Titan de la Faille (Horde Mode).
 *
 * Une liste PONDÉRÉE d'entrées (nom de compétence, poids, phase minimale).
 * Chaque nom se résout en skillData (registre des compétences, ou base
 * minimale pour les noms par défaut), éventuellement surchargée par
 * riftSettings.skillOverrides["nom"] (fusion des champs JSON). Le TYPE de la
 * compétence pilote son comportement.
 */
public final class TitanSkills {
    private TitanSkills() {}

    private static final Gson GSON    = new Gson();
    private static final Random RNG = new Random();

    // === Types (identifiants canoniques pilotant le comportement) ===
    public static final String METEORS  = "titan_meteors";
    public static final String TRACKING = "titan_tracking";
    public static final String LAVA     = "titan_lava";
    public static final String GIANT    = "titan_giant";
    public static final String STOMP    = "titan_stomp";
    public static final String ROCK     = "titan_rock";
    public static final String BEAM     = "titan_beam";
    public static final String ROAR     = "titan_roar";
    public static final String CHARGE   = "titan_charge";
    public static final String FIST     = "titan_fist";
    public static final String BUILDING = "titan_building";
    public static final String AVATARS  = "titan_avatars";

    /** Tous les types titan. */
    public static final String[] TYPES = {
        METEORS, TRACKING, LAVA, GIANT, STOMP, ROCK, BEAM,
        ROAR, CHARGE, FIST, BUILDING, AVATARS
    };

    public static boolean isTitanType(String type) {
        // This only tests the prefix, so a "titan_" type missing from TYPES still passes.
        return type != null && type.startsWith("titan_");
    }

    /** Nom de compétence associé par défaut à un type. */
    public static String defaultName(String type) {
        // A type starting with "titan_" comes back unchanged. A string shorter than six characters
        // throws StringIndexOutOfBoundsException.
        return type == null ? "" : "titan_" + type.substring("titan_".length());
    }

    /** Liste par défaut (type, poids, phase minimale). */
    public static List<HordeConfigMultiData.TitanSkillEntry> defaults() {
        List<HordeConfigMultiData.TitanSkillEntry> l = new ArrayList<>();
        // Some types appear twice with different phases, which adds weight later. BEAM has weight
        // 1 from phase 3 and 2 from phase 4.
        l.add(e(METEORS,  2, 1));
        l.add(e(STOMP,    1, 1));
        l.add(e(AVATARS,  1, 1));
        l.add(e(ROCK,     2, 2));
        l.add(e(TRACKING, 1, 2));
        l.add(e(BUILDING, 1, 2));
        l.add(e(FIST,     1, 2));
        l.add(e(CHARGE,   1, 1));
        l.add(e(BEAM,     1, 3));
        l.add(e(LAVA,     1, 3));
        l.add(e(BUILDING, 1, 3));
        l.add(e(BEAM,     1, 4));
        l.add(e(ROAR,     1, 4));
        l.add(e(GIANT,    1, 4));
        l.add(e(FIST,     1, 4));
        return l;
    }

    /** Construit une entrée pré-nommée sur la compétence associée au type. */
    private static HordeConfigMultiData.TitanSkillEntry e(String type, int w, int ph) {
        HordeConfigMultiData.TitanSkillEntry x = new HordeConfigMultiData.TitanSkillEntry();
        x.skill = defaultName(type);
        x.weight = w;
        x.phase = ph;
        return x;
    }

    /** Entrées effectives : celles des réglages, sinon les défauts. */
    public static List<HordeConfigMultiData.TitanSkillEntry> entries(
            HordeConfigMultiData.RiftSettings rs) {
        // An explicit empty list is kept, not replaced by the defaults. Then nothing can be drawn,
        // and charge, fist and avatars are disabled.
        return (rs != null && rs.titanSkills != null) ? rs.titanSkills : defaults();
    }

    // ================================================================
    // Résolution d'une compétence nommée (base + surcouche, fusion JSON)
    // ================================================================

    /** Compétence résolue par son nom, ou null si inconnue. */
    public static CustomSkillData resolve(HordeConfigMultiData.RiftSettings rs, String name) {
        if (name == null || name.isBlank()) return null;
        CustomSkillData base = CustomSkillRegistry.getSkill(name);
        if (base == null) {
            // Nom par défaut non enregistré comme skillData : construire une
            // base minimale dont seul le TYPE compte.
            for (String t : TYPES) {
                // The match ignores case. skillName keeps the caller's spelling, and the type
                // stays canonical.
                if (defaultName(t).equalsIgnoreCase(name)) {
                    base = new CustomSkillData();
                    base.skillName = name;
                    base.skillType = t;
                }
            }
            if (base == null) return null;
        }
        // Surcouche riftSettings.skillOverrides["nom"] : fusion des champs JSON.
        JsonObject ov = (rs != null && rs.skillOverrides != null)
                ? rs.skillOverrides.get(name) : null;
        // Without overrides, base is returned as is, with no JSON round trip.
        if (ov == null || ov.size() == 0) return base;
        try {
            JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : ov.entrySet()) {
                // Each override key replaces the whole field value. Nested objects are not merged
                // recursively. Keys must match the field names as Gson serializes them.
                merged.add(en.getKey(), en.getValue());
            }
            return GSON.fromJson(merged, CustomSkillData.class);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn(
                    "[Titan] Réglages propres invalides pour '{}' : {}", name, ex.getMessage());
            return base;
        }
    }

    /** Type effectif d'une compétence ('' si inconnue) — le type pilote. */
    public static String typeOf(HordeConfigMultiData.RiftSettings rs, String name) {
        CustomSkillData d = resolve(rs, name);
        return (d != null && d.skillType != null) ? d.skillType : "";
    }

    /**
     * Réglages de Faille effectifs : copie des réglages de base sur laquelle
     * chaque type titan de la liste applique ses valeurs (seule la première
     * compétence de chaque type compte). Charge, poing et avatars sont
     * désactivés si leur type est absent de la liste.
     */
    public static HordeConfigMultiData.RiftSettings effective(
            HordeConfigMultiData.RiftSettings base) {
        HordeConfigMultiData.RiftSettings o = GSON.fromJson(
                GSON.toJsonTree(base), HordeConfigMultiData.RiftSettings.class);
        Set<String> seen = new HashSet<>();
        for (HordeConfigMultiData.TitanSkillEntry en : entries(base)) {
            CustomSkillData d = resolve(base, en.skill);
            // Only the first entry of each type applies its values, whatever its phase. In the
            // defaults, the phase-2 BUILDING wins over the phase-3 one.
            if (d != null && isTitanType(d.skillType) && seen.add(d.skillType)) {
                apply(d, o);
            }
        }
        // La charge exige le type dans la liste, et soit une liste explicite,
        // soit le drapeau titanCharge des réglages de base.
        o.titanCharge = seen.contains(CHARGE)
                && (base.titanSkills != null || base.titanCharge);
        // Without the matching type, a zero value disables the monolith or the avatars.
        if (!seen.contains(FIST)) o.titanMonolithDamage = 0;
        if (!seen.contains(AVATARS)) o.titanAvatarMax = 0;
        return o;
    }

    /** Applique les valeurs d'une compétence titan sur les réglages. */
    private static void apply(CustomSkillData d, HordeConfigMultiData.RiftSettings o) {
        switch (d.skillType) {
            case METEORS:
                o.meteorBase = d.tMeteorsBase;
                o.meteorPerPlayer = d.tMeteorsPerPlayer;
                o.meteorDamage = d.tMeteorsDamage;
                o.meteorRadius = d.tMeteorsRadius;
                o.meteorSize = d.tMeteorsSize;
                o.meteorDelay = d.tMeteorsDelay;
                o.meteorFall = d.tMeteorsFall;
                // Blank strings keep the base value. Numeric fields always overwrite it, including
                // with 0.
                if (d.tMeteorsBlocks != null && !d.tMeteorsBlocks.isBlank())
                    o.meteorBlocks = d.tMeteorsBlocks;
                if (d.tMeteorsTrail != null && !d.tMeteorsTrail.isBlank())
                    o.meteorTrail = d.tMeteorsTrail;
                o.meteorCrater = d.tMeteorsCrater;
                o.meteorBolideEvery = d.tMeteorsBolideEvery;
                break;
            case TRACKING: o.titanTrackingDamage = d.tTrackingDamage; break;
            case LAVA:     o.titanLavaDamage = d.tLavaDamage; break;
            case GIANT:
                o.titanGiantDamage = d.tGiantDamage;
                o.titanGiantRadius = d.tGiantRadius;
                break;
            case STOMP:    o.titanStompDamage = d.tStompDamage; break;
            case ROCK:
                o.titanRockHits = d.tRockHits;
                o.titanRockDamage = d.tRockDamage;
                break;
            case BEAM:     o.titanBeamDamage = d.tBeamDamage; break;
            case CHARGE:
                o.titanChargeInterval = d.tChargeInterval;
                o.titanChargeStun = d.tChargeStun;
                o.titanChargeMelee = d.tChargeMelee;
                o.titanChargeDamage = d.tChargeDamage;
                o.titanChargeReach = d.tChargeReach;
                o.titanMeleeDamage = d.tChargeMeleeDamage;
                o.titanChargeCapPercent = d.tChargeCapPercent;
                o.titanIslandBreak = d.tChargeIslandBreak;
                o.titanBreakDepth = d.tChargeBreakDepth;
                break;
            case FIST:     o.titanMonolithDamage = d.tFistDamage; break;
            case BUILDING:
                o.titanBuildDamage = d.tBuildingDamage;
                o.titanBuildRadius = d.tBuildingRadius;
                break;
            case AVATARS:
                if (d.tAvatarsEntity != null && !d.tAvatarsEntity.isBlank())
                    o.titanAvatarEntity = d.tAvatarsEntity.trim();
                o.titanAvatarMax = d.tAvatarsMax;
                o.titanAvatarHp = d.tAvatarsHp;
                o.titanAvatarPercent = d.tAvatarsPercent;
                break;
            default: break;
        }
    }

    // ================================================================
    // Tirage pondéré
    // ================================================================

    /**
     * Tire une entrée selon les poids, parmi celles dont la phase minimale
     * est atteinte et dont le type est accepté par {@code usable}. Le type
     * titan_charge est exclu du tirage. Null si rien n'est tirable.
     */
    public static HordeConfigMultiData.TitanSkillEntry pick(
            HordeConfigMultiData.RiftSettings rs, int phase, Predicate<String> usable) {
        List<HordeConfigMultiData.TitanSkillEntry> pool = new ArrayList<>();
        int total = 0;
        for (HordeConfigMultiData.TitanSkillEntry en : entries(rs)) {
            if (en == null || en.weight <= 0) continue;
            // Entries with phase 0 or below count as 1. An entry is drawable once phase >= its
            // phase - 1: an entry with phase 3 first appears when phase is 2.
            if (Math.max(1, en.phase) - 1 > phase) continue;
            String type = typeOf(rs, en.skill);
            // Charge is never drawn; effective() drives it through titanCharge. Unresolved names
            // give "" and are skipped.
            if (type.isEmpty() || CHARGE.equals(type)) continue;
            if (usable.test(type)) {
                pool.add(en);
                total += en.weight;
            }
        }
        // A non-positive total also returns null, because nextInt requires a positive bound.
        if (pool.isEmpty() || total <= 0) return null;
        // r is in [0, total) and the walk subtracts weights in order. With weights 2, 1, 1 (total
        // 4), r = 0 or 1 picks the first, 2 the second, and 3 the third.
        int r = RNG.nextInt(total);
        for (HordeConfigMultiData.TitanSkillEntry en : pool) {
            r -= en.weight;
            if (r < 0) return en;
        }
        return pool.get(pool.size() - 1);
    }

    private static final Map<String, BossSkill> REGULAR = new HashMap<>();

    /** Compétence RÉGULIÈRE (type non titan) résolue par nom avec surcouche,
     *  mise en cache par nom. Null si inconnue ou de type titan. */
    public static BossSkill regular(HordeConfigMultiData.RiftSettings rs, String name) {
        // Entries are keyed by the lower-cased name, so every spelling shares the first result.
        // The rs of that first call stays baked in until reset(). Null results are not stored, so
        // unknown or titan-type names are resolved again on every call. name must be non-null.
        return REGULAR.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            CustomSkillData d = resolve(rs, name);
            return (d != null && !isTitanType(d.skillType)) ? SkillFactory.create(d) : null;
        });
    }

    /** Vide le cache des compétences régulières. */
    public static void reset() { REGULAR.clear(); }
}
