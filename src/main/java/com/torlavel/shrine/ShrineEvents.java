package com.torlavel.shrine;

import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Les morts autour d'un Sanctuaire modifient sa foi.
 */
public class ShrineEvents
{
    /**
     * Mort d'un monstre de la horde, d'un villageois ou d'un animal tué par un
     * joueur : ajuste la foi des Sanctuaires proches.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDeath(LivingDeathEvent event)
    {
        LivingEntity ent = event.getEntity();
        // Deaths on the client are ignored.
        if (!(ent.m_9236_() instanceof ServerLevel level)) return;
        // Counts only when the entity the source credits is a server player.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer p ? p : null;

        int delta; String lang;
        // Horde membership is checked first, so a horde villager or animal counts as a horde kill
        // whoever killed it, and shows no message.
        if (MobRegistry.get(ent.m_20148_()) != null)
        { delta = ShrineConfig.hordeKill(); lang = null; } // la horde nourrit sa propre cause
        else if (killer != null && ent instanceof Villager)
        { delta = ShrineConfig.villagerKill(); lang = "shrine.event_villager"; }
        else if (killer != null && ent instanceof Animal
            && !(ent instanceof Enemy))
        { delta = ShrineConfig.animalKill(); lang = "shrine.event_animal"; }
        else return;
        // A configured value of 0 also skips the boss heart roll below.
        if (delta == 0) return;

        // Boss de la horde : une chance de lâcher un cœur
        if (MobRegistry.get(ent.m_20148_()) != null
            && BossManager.isBoss(ent.m_20148_())
            && level.f_46441_.m_188500_() < ShrineConfig.bossHeartChance())
        {
            // The heart roll happens before the nearby check, so it can drop with no shrine in
            // range. Grace and taint are an even split.
            Item heart = level.f_46441_.m_188499_()
                ? ModItems.GRACE_HEART.get() : ModItems.TAINT_HEART.get();
            ent.m_19983_(new ItemStack(heart));
        }

        List<SeraphShrineBlockEntity> near =
            ShrineRegistry.nearby(level, ent.m_20182_(), ShrineConfig.eventRadius());
        if (near.isEmpty()) return;

        // Le bonus de récolte n'existe que pour les morts de la horde
        for (SeraphShrineBlockEntity s : near)
        {
            s.addFaith(delta);
            // lang is null only for horde kills.
            if (lang == null) s.advance(ShrineConfig.killBonusTicks());
        }
        // Only the killer sees this, on the action bar. Positive values get an explicit sign, for
        // example "+1" or "-50".
        if (lang != null && killer != null)
            killer.m_5661_(Component.m_237113_(
                WSLang.t(lang, (delta > 0 ? "+" : "") + delta)), true);
    }

    /**
     * Vide le registre des Sanctuaires à l'arrêt du serveur.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event)
    {
        // A later server start in the same process begins with an empty registry.
        ShrineRegistry.clear();
    }
}
