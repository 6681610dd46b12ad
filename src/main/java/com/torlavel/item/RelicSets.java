package com.torlavel.item;

import com.torlavel.i18n.WSLang;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Familles (ensembles) de reliques et leurs bonus d'ensemble, selon le nombre de reliques
 * différentes de la famille portées (directement ou dans une fusionnée) :
 * <ul>
 *   <li><b>Faille</b> : (2) +1 Chance, (3) +15 % contre les boss et insensible aux ondes de choc,
 *       (4) bouclier à chaque vague — appliqués par {@link RiftRelics}.
 *   <li><b>Sables</b> : (2) ×1,05 puis (3) ×1,15 aux Points de Renaissance gagnés.
 *   <li><b>Givre</b> : (2) +2 Robustesse, (3) inébranlable (résistance au recul totale).
 *   <li><b>Arcanes</b> : (2) ×1,25 aux dégâts contre les catalyseurs, (3) fermer un catalyseur
 *       soigne d'un quart des PV et donne Force I (10 s).
 * </ul>
 */
public final class RelicSets {

    public static final double SANDS_PR_2 = 1.05, SANDS_PR_3 = 1.15;
    public static final double FROST_TOUGHNESS = 2.0;
    public static final double ARCANE_CATALYST = 1.25;

    private static final UUID FROST_TOUGH_ID = uuid("frost_2");
    private static final UUID FROST_KB_ID = uuid("frost_3");

    private RelicSets() {}

    private static UUID uuid(String s) {
        return UUID.nameUUIDFromBytes(("ws_relic_set|" + s).getBytes(StandardCharsets.UTF_8));
    }

    /** Une famille : ses reliques (identifiants d'objets du mod) et ses paliers de bonus. */
    public enum Family {
        RIFT("rift", new int[]{2, 3, 4},
                "de_faille", "sceau_titan", "trophee_titan", "coeur_titan", "destin_faille", "couronne_titan"),
        SANDS("sands", new int[]{2, 3}, "scarabee_dore", "oeil_djinn", "sablier_ancien"),
        FROST("frost", new int[]{2, 3}, "coeur_givre", "croc_glaciaire", "flocon_eternel"),
        ARCANE("arcane", new int[]{2, 3}, "orbe_arcanique", "grimoire_scelle", "prisme_astral");

        public final String id;
        private final int[] tiers;
        private final String[] ids;

        Family(String id, int[] tiers, String... ids) {
            this.id = id;
            this.tiers = tiers;
            this.ids = ids;
        }

        /** Les reliques enregistrées de la famille. */
        public List<Item> items() {
            List<Item> out = new ArrayList<>();
            for (String s : ids) {
                Item it = RelicEffects.item(s);
                if (it != null) out.add(it);
            }
            return out;
        }

        /** Paliers (nombre de reliques) qui donnent un bonus. */
        public int[] tiers() { return tiers.clone(); }

        /** Nom affiché de la famille. */
        public String displayName() { return WSLang.t("set." + id + ".name"); }

        /** La famille de {@code item}, ou null. */
        public static Family of(Item item) {
            if (item == null) return null;
            for (Family f : values()) if (f.items().contains(item)) return f;
            return null;
        }
    }

    /** Reliques différentes de la famille portées en ce moment (lecture fraîche). */
    public static int countNow(Player p, Family f) {
        return count(p, f, true);
    }

    private static int count(Player p, Family f, boolean fresh) {
        if (p == null || f == null) return 0;
        Set<Item> worn = RelicEffects.physicallyWorn(p, fresh);
        int n = 0;
        for (Item it : f.items()) if (worn.contains(it)) n++;
        return n;
    }

    /** Le bonus (n) de la famille est-il actif ? (lecture gardée quelques ticks) */
    public static boolean has(Player p, Family f, int n) {
        return count(p, f, false) >= n;
    }

    /** Multiplicateur des Points de Renaissance gagnés (ensemble des Sables) ; 1 sans bonus. */
    public static double prMultiplier(Player p) {
        if (p == null) return 1.0;
        int n = count(p, Family.SANDS, false);
        return n >= 3 ? SANDS_PR_3 : n >= 2 ? SANDS_PR_2 : 1.0;
    }

    /** Un catalyseur de la Faille vient d'être fermé par {@code p} : ensemble des Arcanes (3). */
    public static void onCatalystClosed(ServerPlayer p) {
        if (p == null || !p.m_6084_() || !has(p, Family.ARCANE, 3)) return;
        p.m_5634_(p.m_21233_() * 0.25f);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 0, false, true));
        p.m_284548_().m_8767_(ParticleTypes.f_123809_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 20, 0.5, 0.8, 0.5, 0.2);
        p.m_5661_(Component.m_237113_(WSLang.t("set.arcane.catalyst")), true);
    }

    /** Attributs des bonus d'ensemble (Givre). */
    static void applyAttributes(ServerPlayer p) {
        int frost = countNow(p, Family.FROST);
        RelicEffects.reconcile(p, Attributes.f_22285_, FROST_TOUGH_ID, "ws_set_frost_toughness",
                frost >= 2 ? FROST_TOUGHNESS : 0, AttributeModifier.Operation.ADDITION);
        RelicEffects.reconcile(p, Attributes.f_22278_, FROST_KB_ID, "ws_set_frost_immovable",
                frost >= 3 ? 1.0 : 0, AttributeModifier.Operation.ADDITION);
    }
}
