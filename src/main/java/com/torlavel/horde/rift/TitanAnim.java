package com.torlavel.horde.rift;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.RiftTitanEntity;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Animations du Titan de Faille quand le boss vient d'un autre mod : tout
 * passe par réflexion (aucune compilation contre son API). Les clés
 * thématiques sont résolues par `titanAnimations` des réglages, sinon par un
 * préréglage propre au type du boss. Jamais sur `RiftTitanEntity`.
 */
final class TitanAnim {
    private TitanAnim() {}

    /** Animation native par clé thématique, par type d'entité. Surchargeable
     *  par titanAnimations. */
    static final Map<String, Map<String, String>> PRESETS = Map.of(
        "cataclysm:ignis", Map.ofEntries(
            Map.entry("titan_meteors", "MAGIC_ATTACK"),
            Map.entry("titan_tracking", "MAGIC_ATTACK"),
            Map.entry("titan_lava", "MAGIC_ATTACK"),
            Map.entry("titan_giant", "ULTIMATE_ATTACK"),
            Map.entry("titan_stomp", "EARTH_SHUDDERS_ATTACK"),
            Map.entry("titan_rock", "SMASH_IN_AIR"),
            Map.entry("titan_beam", "POKE_ATTACK"),
            Map.entry("titan_roar", "PHASE_2"),
            Map.entry("titan_charge", "BODY_CHECK_ATTACK1"),
            Map.entry("titan_fist", "SMASH"),
            Map.entry("titan_building", "HORIZONTAL_SWING_ATTACK"),
            Map.entry("titan_avatars", "PHASE_3")));

    private static final Set<String> WARNED = new HashSet<>();

    /** Table active : celle des réglages, sinon le préréglage du boss,
     *  sinon aucune. */
    static Map<String, String> mapFor(Entity titan, HordeConfigMultiData.RiftSettings rs) {
        // An empty titanAnimations counts as unset. A non-empty one replaces the preset whole,
        // with no merging of keys.
        if (rs != null && rs.titanAnimations != null && !rs.titanAnimations.isEmpty()) return rs.titanAnimations;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(titan.m_6095_());
        return key == null ? null : PRESETS.get(key.toString());
    }

    /** Joue l'animation associée à [name], à défaut à [type] ; rien si aucune
     *  entrée n'existe. */
    static void play(Entity titan, String type, String name, HordeConfigMultiData.RiftSettings rs) {
        if (titan == null || titan instanceof RiftTitanEntity) return;
        Map<String, String> map = mapFor(titan, rs);
        if (map == null) return;
        String spec = name != null ? map.get(name) : null;
        // A missing or blank entry for name falls back to the entry for type.
        if (spec == null || spec.isBlank()) spec = map.get(type);
        if (spec == null || spec.isBlank()) return;
        apply(titan, spec.trim());
    }

    /** Déclenche : "state:N" → setAttackState(N), sinon champ STATIQUE
     *  Animation de l'entité envoyé par AnimationHandler.INSTANCE.sendAnimationMessage.
     *  Retourne true si tout a fonctionné ; sinon false, avec un avertissement
     *  unique par type d'entité et animation. */
    static boolean apply(Entity e, String spec) {
        try {
            if (spec.toLowerCase(Locale.ROOT).startsWith("state:")) {
                // The prefix check ignores case and is six characters long. "STATE: 3" calls
                // setAttackState(3). A non-integer throws and ends in the warning below.
                int n = Integer.parseInt(spec.substring(6).trim());
                var m = find(e.getClass(), "setAttackState", int.class);
                if (m == null) throw new NoSuchMethodException("setAttackState(int)");
                m.invoke(e, n);
                return true;
            }
            // getField sees only public fields, inherited ones included. get(null) needs a static
            // field.
            Object anim = e.getClass().getField(spec).get(null); // champ statique Animation
            // Loaded through the entity's own class loader without initialising. If the library is
            // absent, this throws and is caught below.
            Class<?> handler = Class.forName("com.github.L_Ender.lionfishapi.server.animation.AnimationHandler",
                    false, e.getClass().getClassLoader());
            Class<?> animCls = Class.forName("com.github.L_Ender.lionfishapi.server.animation.Animation",
                    false, e.getClass().getClassLoader());
            Object inst = handler.getField("INSTANCE").get(null);
            handler.getMethod("sendAnimationMessage", Entity.class, animCls).invoke(inst, e, anim);
            return true;
        } catch (Throwable t) {
            // Keyed by entity type and spec, so each failing pair is logged only once.
            String k = e.m_6095_() + "/" + spec;
            if (WARNED.add(k))
                TorlaVelMod.LOGGER.warn("[Faille] Animation « {} » impossible sur {} : {}",
                        spec, BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()), t.toString());
            return false;
        }
    }

    private static Method find(Class<?> c, String name, Class<?>... args) {
        // getDeclaredMethod sees one class only, so this walks up the superclasses. The most
        // derived declaration wins, made accessible even if private.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { var m = k.getDeclaredMethod(name, args); m.setAccessible(true); return m; }
            catch (NoSuchMethodException ignored) { }
        }
        return null;
    }
}
