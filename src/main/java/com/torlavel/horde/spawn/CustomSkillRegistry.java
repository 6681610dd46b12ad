package com.torlavel.horde.spawn;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.ModConfig;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.horde.skill.SkillFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Compétences personnalisées de la config ({@code customSkills}), par nom (sans casse). Un nom
 * absent de la config qui est lui-même un type de compétence connu donne une fiche minimale de ce
 * type.
 */
public final class CustomSkillRegistry {

    private CustomSkillRegistry() {}

    private static Map<String, CustomSkillData> byName;
    private static ModConfig loadedFrom;

    private static synchronized Map<String, CustomSkillData> table() {
        ModConfig cfg = TorlaVelMod.getConfig();
        // La table suit la config courante : un rechargement de la config la reconstruit.
        if (byName != null && loadedFrom == cfg) return byName;
        Map<String, CustomSkillData> m = new HashMap<>();
        if (cfg != null && cfg.customSkills != null) {
            for (CustomSkillData d : cfg.customSkills) {
                if (d == null || d.skillName == null || d.skillName.isBlank()) continue;
                m.put(d.skillName.trim().toLowerCase(Locale.ROOT), d);
            }
        }
        byName = m;
        loadedFrom = cfg;
        return m;
    }

    /** La fiche de la compétence, ou null si le nom est inconnu. */
    public static CustomSkillData getSkill(String name) {
        if (name == null || name.isBlank()) return null;
        CustomSkillData d = table().get(name.trim().toLowerCase(Locale.ROOT));
        if (d != null) return d;
        if (SkillFactory.known(name)) {
            CustomSkillData base = new CustomSkillData();
            base.skillName = name.trim();
            base.skillType = name.trim().toLowerCase(Locale.ROOT);
            return base;
        }
        return null;
    }
}
