package com.torlavel.horde.kingdom;

import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;

/**
 * Alchimie du royaume : les flacons à lancer ({@link AlchemyFlaskItem}). Chaque saveur porte ses
 * effets de potion (un niveau de flacon = un niveau d'effet de plus) ; la Conquête en distribue
 * aussi, et l'Alchimiste en reçoit un gratuit à chaque Calme.
 */
public final class KingdomAlchemy {

    private KingdomAlchemy() {}

    private static final Random RNG = new Random();

    /** Saveurs des flacons ; l'index est celui demandé par {@link #conquestFlask}. */
    public static final String[] FLASKS = {"vigor", "swift", "might", "ward", "frost"};
    private static final int[] COLORS = {0xE83A5B, 0x7CC7F0, 0xD0622B, 0xD8C25A, 0x6F8FD8};

    /** Effets d'une saveur au niveau {@code lvl} (1 = de base). */
    private static List<MobEffectInstance> effects(int type, int lvl) {
        int a = Math.max(0, lvl - 1);
        int secs = 20 + 10 * a;
        List<MobEffectInstance> out = new ArrayList<>();
        switch (type) {
            case 0 -> { add(out, MobEffects.f_19601_, 1, a); add(out, MobEffects.f_19605_, secs, a); }
            case 1 -> { add(out, MobEffects.f_19596_, secs * 2, a); add(out, MobEffects.f_19598_, secs * 2, a); }
            case 2 -> add(out, MobEffects.f_19600_, secs, a);
            case 3 -> { add(out, MobEffects.f_19606_, secs, a); add(out, MobEffects.f_19617_, secs * 2, a); }
            default -> { add(out, MobEffects.f_19597_, secs, 1 + a); add(out, MobEffects.f_19613_, secs, a); }
        }
        return out;
    }

    private static void add(List<MobEffectInstance> out, MobEffect fx, int secs, int amp) {
        // Les effets instantanés ne durent qu'un tick.
        out.add(new MobEffectInstance(fx, fx.m_8093_() ? 1 : secs * 20, amp));
    }

    /** Flacon de la saveur {@code type} (ramenée dans la liste), niveau 1. */
    public static ItemStack conquestFlask(int type) {
        return conquestFlask(type, 1);
    }

    /** Flacon de la saveur {@code type} au niveau {@code lvl}. */
    public static ItemStack conquestFlask(int type, int lvl) {
        int t = Math.floorMod(type, FLASKS.length);
        int l = Math.max(1, lvl);
        ItemStack st = new ItemStack(ModItems.ALCHEMY_FLASK.get());
        PotionUtils.m_43552_(st, effects(t, l));
        CompoundTag tag = st.m_41784_();
        tag.m_128359_("ws_flask", FLASKS[t]);
        tag.m_128405_("ws_flask_lvl", l);
        tag.m_128405_("CustomPotionColor", COLORS[t]);
        return st;
    }

    /** Flacon offert à l'Alchimiste : saveur au hasard, niveau jusqu'à {@code maxFlaskLevel}. */
    public static void giveFree(ServerPlayer p) {
        if (p == null) return;
        int max = Math.max(1, (int) Voc.base(KingdomRoles.Role.ALCHEMIST, "maxFlaskLevel", 2.0));
        int type = RNG.nextInt(FLASKS.length);
        ItemStack st = conquestFlask(type, 1 + RNG.nextInt(max));
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        p.m_5661_(WSLang.c("kingdom.alchemy.free", WSLang.t("kingdom.alchemy.name." + FLASKS[type])), true);
    }
}
