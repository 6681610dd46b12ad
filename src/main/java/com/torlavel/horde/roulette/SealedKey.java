/*
 * Builds and hands out marked roulette key stacks, and tracks player deaths between resets. A boss
 * kill can drop one key, based on a configured percentage. A won horde gives every online player
 * the configured count, but only if no death has been counted since the last `resetDeaths`.
 */
package com.torlavel.horde.roulette;

import com.torlavel.config.RulesConfig;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Clé scellée : lâchée au hasard par les boss tués, et offerte à chaque joueur
 * après une vague gagnée sans aucune mort.
 */
public final class SealedKey {

    public static final String NAME = "Clé scellée";
    public static final String CHEST = "Reliquaire scellé";
    public static final String TAG = "sealedKey";

    private static final Random RNG = new Random();
    /**
     * This static counter is shared by `onPlayerDeath`, `resetDeaths` and `onHordeWon`, so it
     * spans every player and level.
     */
    private static int deaths = 0;

    private SealedKey() {}

    public static ItemStack create(int count) {
        // The count is raised to at least 1.
        ItemStack s = new ItemStack((ItemLike) ModItems.ROULETTE_KEY.get(), Math.max(1, count));
        CompoundTag t = s.m_41784_();
        // These tag entries describe the key's appearance and chest name. The boolean under TAG is
        // the marker that `is` checks.
        t.m_128405_("rouletteKey", 1);
        t.m_128359_("rouletteKeyName", NAME);
        t.m_128359_("rouletteChestName", CHEST);
        t.m_128359_("rouletteKeyHead", "winged");
        t.m_128359_("rouletteKeyBit", "hook");
        t.m_128359_("rouletteKeyMaterial", "or");
        t.m_128405_("rouletteKeyColor", 0xFFFFFF);
        t.m_128379_(TAG, true);
        return s;
    }

    public static boolean is(ItemStack s) {
        // A stack matches only if it is non-empty, has a tag, and has a true boolean under TAG.
        return !s.m_41619_() && s.m_41782_() && s.m_41783_().m_128471_(TAG);
    }

    /** Remet à zéro le compteur de morts. */
    public static void resetDeaths() {
        deaths = 0;
    }

    public static void onPlayerDeath() {
        deaths++;
    }

    /** Chance de lâcher une clé à la mort d'un boss, côté serveur uniquement. */
    public static void onBossKilled(Entity boss) {
        double chance = RulesConfig.sealedKeyBossChance();
        if (chance <= 0) return;
        if (boss.m_9236_().f_46443_) return;
        // The chance is a percentage. A roll in [0,100) must fall below it, so 12.5 drops a key on
        // 12.5% of kills, and 100 or more always drops one.
        if (RNG.nextDouble() * 100.0 >= chance) return;
        ItemEntity drop = new ItemEntity(boss.m_9236_(), boss.m_20185_(), boss.m_20186_() + 0.5D, boss.m_20189_(), create(1));
        drop.m_32060_();
        boss.m_9236_().m_7967_(drop);
    }

    /** Récompense d'une vague gagnée sans aucune mort. */
    public static void onHordeWon(MinecraftServer server) {
        int count = RulesConfig.sealedKeyFlawlessCount();
        // A count of zero or less turns the reward off. Any death since the last reset blocks it
        // for everyone.
        if (count <= 0 || deaths > 0) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Each player gets a fresh stack. If the inventory call returns false, the stack is
            // passed to the player's second call instead.
            ItemStack key = create(count);
            if (!p.m_150109_().m_36054_(key)) p.m_36176_(key, false);
            p.m_213846_(Component.m_237113_(WSLang.t("sealed_key.flawless", count)));
        }
    }

}
