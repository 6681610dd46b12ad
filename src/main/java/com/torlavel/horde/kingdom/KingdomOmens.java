package com.torlavel.horde.kingdom;

import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Présages de l'Augure : au Calme, l'Augure se voit proposer quelques présages et en retient un ;
 * il pèse sur l'Assaut qui suit. Sans choix, le sort en tire un au début de l'Assaut.
 */
public final class KingdomOmens {

    private KingdomOmens() {}

    public enum Omen {
        /** Unités affaiblies : -20 % de PV. */
        FRAILTY("frailty"),
        /** Marche lente : les unités sont ralenties. */
        SLOW_MARCH("slow_march"),
        /** Prime : +50 % de pièces par ennemi abattu. */
        BOUNTY("bounty"),
        /** Petite armée : -15 % d'unités. */
        SMALL_HOST("small_host"),
        /** Murs bénis : -30 % de dégâts aux bâtiments. */
        BLESSED_WALLS("blessed_walls");

        public final String id;

        Omen(String id) { this.id = id; }
    }

    private static final List<Omen> OPTIONS = new ArrayList<>();
    private static final List<Omen> ACTIVE = new ArrayList<>();
    private static Omen chosen;

    /** Présages proposés pour le prochain Assaut. */
    public static List<Omen> options() {
        return Collections.unmodifiableList(OPTIONS);
    }

    /** Présage retenu, ou null. */
    public static Omen chosen() {
        return chosen;
    }

    /** Présages en vigueur pendant l'Assaut. */
    public static List<Omen> activeList() {
        return Collections.unmodifiableList(ACTIVE);
    }

    /** Calme : les présages de l'Assaut précédent s'éteignent et l'Augure (s'il est là) en reçoit de nouveaux. */
    static void onCalm(MinecraftServer server) {
        ACTIVE.clear();
        OPTIONS.clear();
        chosen = null;
        if (!KingdomRoles.present(KingdomRoles.Role.AUGUR)) return;
        int n = Math.max(1, Math.min(Omen.values().length, (int) Voc.base(KingdomRoles.Role.AUGUR, "omenChoices", 2.0)));
        List<Omen> all = new ArrayList<>(List.of(Omen.values()));
        Collections.shuffle(all);
        OPTIONS.addAll(all.subList(0, n));
        ServerPlayer augur = KingdomRoles.holder(server, KingdomRoles.Role.AUGUR);
        if (augur != null) {
            // Chaque présage proposé est un lien : /torlavel omen <indice> appelle choose.
            String[] around = WSLang.t("kingdom.omen.offer", "\0").split("\0", -1);
            MutableComponent offer = Component.m_237113_(around[0]);
            for (int i = 0; i < OPTIONS.size(); i++) {
                String cmd = "/torlavel omen " + i;
                offer.m_7220_(Component.m_237113_(i > 0 ? ", " : ""))
                        .m_7220_(Component.m_237113_((i + 1) + ". " + WSLang.t("kingdom.omen." + OPTIONS.get(i).id))
                                .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))));
            }
            if (around.length > 1) offer.m_7220_(Component.m_237113_(around[1]));
            augur.m_213846_(offer);
        }
        KingdomTuto.tipAll("omen");
    }

    /** L'Augure retient le présage {@code index} (0..) parmi ceux proposés, une fois par Calme. */
    public static boolean choose(ServerPlayer p, int index) {
        if (!KingdomRoles.has(p, KingdomRoles.Role.AUGUR)) {
            p.m_5661_(WSLang.c("kingdom.omen.not_augur"), true);
            return false;
        }
        if (chosen != null) {
            p.m_5661_(WSLang.c("kingdom.omen.already", WSLang.t("kingdom.omen." + chosen.id)), true);
            return false;
        }
        if (index < 0 || index >= OPTIONS.size() || KingdomManager.phase() != KingdomManager.Phase.CALM) return false;
        chosen = OPTIONS.get(index);
        p.m_213846_(WSLang.c("kingdom.omen.chosen", WSLang.t("kingdom.omen." + chosen.id)));
        return true;
    }

    /** Début d'Assaut : le présage retenu (ou tiré au sort) entre en vigueur. */
    static void onAssault(MinecraftServer server) {
        ACTIVE.clear();
        if (chosen == null && !OPTIONS.isEmpty()) chosen = OPTIONS.get((int) (Math.random() * OPTIONS.size()));
        if (chosen == null) return;
        ACTIVE.add(chosen);
        EventFeedPacket.toAll(server, Component.m_237113_(WSLang.t("kingdom.omen.active", WSLang.t("kingdom.omen." + chosen.id))),
                "minecraft:ender_eye", 0xFFB46CFF, false);
        VocationXp.awardHolder(server, KingdomRoles.Role.AUGUR, "omen_used");
        OPTIONS.clear();
        chosen = null;
    }

    static boolean active(Omen o) {
        return ACTIVE.contains(o);
    }

    /** Part de l'armée levée (Petite armée : 85 %). */
    static double budgetMult() {
        return active(Omen.SMALL_HOST) ? 0.85 : 1.0;
    }

    /** Pièces par ennemi abattu (Prime : ×1,5). */
    static double killMoneyMult() {
        return active(Omen.BOUNTY) ? 1.5 : 1.0;
    }

    /** Dégâts subis par les bâtiments (Murs bénis : ×0,7). */
    static float buildingDamageMult() {
        return active(Omen.BLESSED_WALLS) ? 0.7f : 1.0f;
    }

    /** Applique les présages en vigueur à une unité qui vient d'apparaître. */
    static void applyToUnit(Mob m) {
        if (active(Omen.FRAILTY)) {
            AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
            if (hp != null) {
                hp.m_22100_(Math.max(1.0, hp.m_22115_() * 0.8));
                m.m_21153_(m.m_21233_());
            }
        }
        if (active(Omen.SLOW_MARCH)) m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 60 * 10, 0, true, false));
    }

    static void clear() {
        OPTIONS.clear();
        ACTIVE.clear();
        chosen = null;
    }
}
