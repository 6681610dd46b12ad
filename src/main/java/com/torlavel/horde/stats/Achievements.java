package com.torlavel.horde.stats;

import java.util.List;

/**
 * Succès affichés dans l'écran des statistiques : un succès est atteint quand la stat
 * {@link PlayerStats} {@code stat} vaut au moins {@code threshold}. Titre et description :
 * {@code advancement.torlavel.<id>.title/.desc}.
 */
public final class Achievements {
    private Achievements() {}

    /** Un succès : id, stat suivie, seuil, icône (id d'item). */
    public record Def(String id, String stat, long threshold, String icon) {}

    /** 1 h de jeu en ticks. */
    private static final long HOUR = 72000L;

    /** Tous les succès, dans l'ordre d'affichage. */
    public static final List<Def> ALL = List.of(
            new Def("first_horde", "hordes_started", 1, "minecraft:bell"),
            new Def("first_win", "hordes_won", 1, "minecraft:totem_of_undying"),
            new Def("veteran", "hordes_won", 10, "minecraft:golden_sword"),
            new Def("legend", "hordes_won", 50, "minecraft:netherite_sword"),
            new Def("explorer", "distinct_hordes", 5, "minecraft:compass"),
            new Def("wave_breaker", "waves_cleared", 100, "minecraft:shield"),
            new Def("exterminator", "monsters_killed", 1000, "minecraft:iron_sword"),
            new Def("slayer", "monsters_killed", 10000, "minecraft:diamond_sword"),
            new Def("boss_hunter", "bosses_killed", 10, "minecraft:wither_skeleton_skull"),
            new Def("boss_slayer", "bosses_killed", 100, "minecraft:dragon_head"),
            new Def("devoted", "playtime_ticks", 10 * HOUR, "minecraft:clock"),
            new Def("boss_rush", "bossrush_wins", 1, "minecraft:blaze_rod"),
            new Def("daily", "daily_wins", 7, "minecraft:sunflower"),
            new Def("streak", "daily_best_streak", 5, "minecraft:lantern"),
            new Def("endless_20", "endless_best_wave", 20, "minecraft:ender_eye"),
            new Def("defender", "invasions_won", 5, "minecraft:iron_door"),
            new Def("conqueror", "conquest_best_fortress", 10, "minecraft:beacon"),
            new Def("pilgrim", "shrine_offerings", 25, "minecraft:candle"));
}
