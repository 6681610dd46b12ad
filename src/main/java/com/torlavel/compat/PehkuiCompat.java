package com.torlavel.compat;

import com.torlavel.TorlaVelMod;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/**
 * Taille des entités via Pehkui, par réflexion : sans le mod « pehkui », {@link #setScale} ne fait
 * rien et {@link #getScale} rend 1. Toute erreur de résolution désactive la compat sans planter.
 */
public final class PehkuiCompat {

    private static Boolean present;
    private static boolean broken;
    private static Object baseType;          // ScaleTypes.BASE
    private static Method getScaleData;      // ScaleType.getScaleData(Entity)
    private static Method setData;           // ScaleData.setScale(float)
    private static Method getData;           // ScaleData.getScale()

    private PehkuiCompat() {}

    public static boolean present() {
        if (present == null) present = ModList.get().isLoaded("pehkui");
        return present;
    }

    /** Résout l'API Pehkui une fois, au premier besoin. */
    private static boolean init() {
        if (broken || !present()) return false;
        if (getScaleData != null) return true;
        try {
            Class<?> types = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            Object base = types.getField("BASE").get(null);
            Class<?> type = Class.forName("virtuoel.pehkui.api.ScaleType");
            Class<?> data = Class.forName("virtuoel.pehkui.api.ScaleData");
            Method gsd = type.getMethod("getScaleData", Entity.class);
            Method set = data.getMethod("setScale", float.class);
            Method get = data.getMethod("getScale");
            baseType = base;
            setData = set;
            getData = get;
            getScaleData = gsd;
            return true;
        } catch (Throwable t) {
            broken = true;
            TorlaVelMod.LOGGER.warn("[Pehkui] Compat désactivée (version de Pehkui non reconnue) : {}", t.toString());
            return false;
        }
    }

    /** Échelle de base de l'entité ; sans Pehkui (ou entité nulle), rien ne change. */
    public static void setScale(Entity e, double scale) {
        if (e == null || !init()) return;
        try {
            setData.invoke(getScaleData.invoke(baseType, e), (float) scale);
        } catch (Throwable t) {
            TorlaVelMod.LOGGER.debug("[Pehkui] échelle de {} non appliquée : {}", e, t.toString());
        }
    }

    /** Échelle de base de l'entité ; 1 sans Pehkui ou si elle est illisible. */
    public static double getScale(Entity e) {
        if (e == null || !init()) return 1.0;
        try {
            return ((Number) getData.invoke(getScaleData.invoke(baseType, e))).doubleValue();
        } catch (Throwable t) {
            return 1.0;
        }
    }
}
