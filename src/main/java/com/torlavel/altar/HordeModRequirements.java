package com.torlavel.altar;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.model.HordeEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.fml.ModList;

/**
 * Mods dont une horde a besoin : ceux de la conquête pour une horde de conquête, sinon les
 * espaces de noms (hors minecraft et torlavel) des unités de la horde.
 */
public final class HordeModRequirements {
    private HordeModRequirements() {}

    /** Identifiants des mods requis par la horde (jamais null). */
    public static List<String> of(HordeConfigMultiData h) {
        Set<String> out = new LinkedHashSet<>();
        if (h == null || h.configData == null) return new ArrayList<>(out);
        if (h.configData.isConquest()) {
            out.addAll(ConquestManager.REQUIRED_MODS.keySet());
        } else if (h.configData.hordeEntities != null) {
            for (HordeEntity e : h.configData.hordeEntities) {
                if (e == null || e.entityType == null) continue;
                int i = e.entityType.indexOf(':');
                if (i <= 0) continue; // sans espace de noms : minecraft
                String ns = e.entityType.substring(0, i).trim().toLowerCase(Locale.ROOT);
                if (!ns.equals("minecraft") && !ns.equals("torlavel")) out.add(ns);
            }
        }
        return new ArrayList<>(out);
    }

    /** Vrai si chacun des mods est chargé. */
    public static boolean allInstalled(Collection<String> mods) {
        return missing(mods).isEmpty();
    }

    /** Les mods de la liste qui ne sont pas chargés. */
    public static List<String> missing(Collection<String> mods) {
        List<String> out = new ArrayList<>();
        if (mods == null) return out;
        for (String m : mods)
            if (m != null && !ModList.get().isLoaded(m)) out.add(m);
        return out;
    }
}
