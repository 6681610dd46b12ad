/*
 * Dispatches a chaos event by its lowercased type. Desert types go to DesertEvents, "arbre" and
 * "gisement" place a resource entity to be knocked down, and "tempete" starts weather and possibly
 * a repeating sandstorm. Any other type is treated as reinforcements of an entity. Before any of
 * these, a pending desert shield may take the event. Desert events and storms are announced to all
 * players through the feed, reinforcements only when something spawned, and resources not at all.
 */
package com.torlavel.horde.chaos;

import com.torlavel.TorlaVelMod;
import com.torlavel.arena.ArenaSession;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.entity.GisementEntity;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.SandFx;
import com.torlavel.horde.spawn.CustomEntityRegistry;
import com.torlavel.horde.spawn.CustomEntitySpawner;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.registry.ModEntities;

import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Déclenche un événement du Chaos autour d'un centre : ressources (arbre, gisement), tempête,
 * événements du désert ({@link DesertEvents}) ou renforts d'une entité.
 */
public final class ChaosApplier {

    private ChaosApplier() {}

    /**
     * One shared Random, not tied to the level, supplies the placement size and the yaw.
     */
    private static final Random RNG = new Random();
    /** Coups pour abattre une ressource de taille normale. */
    private static final int RESOURCE_HITS = 10;

    public static void apply(ChaosEvent ev, ServerLevel level, BlockPos center, MinecraftServer srv) {
        if (ev == null || ev.type == null || level == null || center == null) return;
        MinecraftServer server = srv != null ? srv : level.m_7654_();
        String type = ev.type.trim().toLowerCase(Locale.ROOT);
        // Le bouclier du désert absorbe le prochain événement défavorable.
        if (DesertEvents.consumeShield(ev, server)) return;
        if (DesertEvents.isDesertType(type)) {
            DesertEvents.apply(ev, level, center, server);
            announce(server, type);
            return;
        }
        switch (type) {
            case "arbre" -> resource(ev, level, center, true);
            case "gisement" -> resource(ev, level, center, false);
            case "tempete" -> { storm(ev, level, server); announce(server, type); }
            default -> { if (reinforcements(ev, level, center)) announce(server, type); }
        }
    }

    private static void announce(MinecraftServer srv, String type) {
        EventFeedPacket.toAll(srv, WSLang.c("chaos." + type), "minecraft:ender_eye", 0xFFB46CFF, false);
    }

    /** Un arbre ou un gisement à abattre, posé au hasard autour du centre ; retiré en fin de partie. */
    private static void resource(ChaosEvent ev, ServerLevel l, BlockPos center, boolean tree) {
        GisementEntity g = ModEntities.GISEMENT.get().m_20615_(l);
        if (g == null) return;
        // The placement radius is twice the event radius clamped to 4..32, so radius 5 gives 10
        // and radius 20 gives 32.
        int r = (int) Math.max(4, Math.min(32, ev.radius * 2));
        BlockPos p = HordeSpawner.spot(l, center, r);
        // Size is 0 or 1 and indexes both HIT_MULT and LOOT_MULT.
        int size = RNG.nextInt(2);
        // The event's blocks are joined into a comma list; when there are none, oak log and leaves
        // are used for a tree, or iron ore and stone for a deposit.
        String csv = ev.blocks == null || ev.blocks.isEmpty()
                ? (tree ? "minecraft:oak_log,minecraft:oak_leaves" : "minecraft:iron_ore,minecraft:stone")
                : String.join(",", ev.blocks);
        g.setTree(tree);
        g.setStyle(0);
        g.setSize(size);
        g.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, RNG.nextFloat() * 360f, 0f);
        g.setup(csv, Math.max(0, ev.minTier));
        // Health equals the number of hits: 10 times the size multiplier, rounded, with a floor of
        // 1, so a multiplier of 1.5 gives 15.
        int hp = (int) Math.max(1, Math.round(RESOURCE_HITS * GisementEntity.HIT_MULT[size]));
        AttributeInstance attr = g.m_21051_(Attributes.f_22276_);
        if (attr != null) attr.m_22100_(hp);
        g.m_21153_(hp);
        // Registration happens only once the entity is in the world; a refused spawn leaves
        // nothing tracked.
        if (!l.m_7967_(g)) return;
        GisementManager.registerPermanent(g, ev, WSLang.t(tree ? "chaos.arbre" : "chaos.gisement"), GisementEntity.LOOT_MULT[size]);
        // Suivie jusqu'à la fin de la partie (nettoyage de ChaosTracker).
        ChaosTracker.schedule(g.m_20148_(), Long.MAX_VALUE);
        l.m_8767_(ParticleTypes.f_123789_, g.m_20185_(), g.m_20186_() + 1, g.m_20189_(), 20, .5, .6, .5, .1);
    }

    /** Tempête : pluie et orage ; l'aspect « sand » est une tempête de sable qui ralentit à découvert. */
    private static void storm(ChaosEvent ev, ServerLevel l, MinecraftServer srv) {
        boolean sand = "sand".equalsIgnoreCase(ev.stormLook);
        // Duration in seconds comes from desertDuration, or 60 when unset, with a floor of 10, so
        // 5 becomes 10.
        int seconds = Math.max(10, ev.desertDuration > 0 ? ev.desertDuration : 60);
        // The weather is set for the full duration in ticks, with both flags off for the sand look
        // and on otherwise.
        l.m_8606_(0, seconds * 20, !sand, !sand);
        if (sand) sandPulse(l, srv, seconds * 20, 0, ev.desertIntensity);
    }

    /**
     * A pulse that reschedules itself: each call affects players, then schedules itself 40 ticks
     * later with elapsed raised by 40 until it reaches total. A 60-second storm (1200 ticks) gives
     * 30 pulses.
     */
    private static void sandPulse(ServerLevel l, MinecraftServer srv, int total, int elapsed, double intensity) {
        if (elapsed >= total) return;
        MobEffect slow = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft", "slowness"));
        for (ServerPlayer p : l.m_6907_()) {
            if (p.m_5833_() || p.m_7500_()) continue;
            // The particles are shown around every non-spectator, non-creative player, sheltered
            // or not.
            l.m_8767_(SandFx.SAND, p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(), 40, 4, 1.5, 4, 0.1);
            // Voile du désert, toit au-dessus de la tête ou stèle-abri de l'arène : à l'abri.
            if (SandFx.immune(p, "torlavel:voile_desert") || !l.m_45527_(p.m_20183_().m_7494_())
                    || ArenaSession.isSheltered(l, p)) continue;
            // The 50-tick slowness outlasts the 40-tick gap, so it stays on without a break while
            // the player is exposed. The amplifier is intensity, raised to at least 0.25, rounded,
            // minus 1, and never below 0: 0.25 and 1 give 0, 2.4 gives 1, and 3 gives 2.
            if (slow != null) p.m_7292_(new MobEffectInstance(slow, 50,
                    Math.max(0, (int) Math.round(Math.max(0.25, intensity)) - 1), false, false));
        }
        DelayedActionScheduler.schedule(srv, 40, () -> sandPulse(l, srv, total, elapsed + 40, intensity), "chaos sandstorm");
    }

    /** Renforts : {@code count} créatures de {@code entityType} (créature personnalisée ou id). */
    private static boolean reinforcements(ChaosEvent ev, ServerLevel l, BlockPos center) {
        if (ev.entityType == null || ev.entityType.isBlank()) {
            TorlaVelMod.LOGGER.debug("[Chaos] Événement '{}' sans effet connu.", ev.type);
            return false;
        }
        // The count is clamped to 1..40 and the radius to at least 3.
        int n = Math.max(1, Math.min(40, ev.count));
        int r = (int) Math.max(3, ev.radius);
        CustomEntityData ce = CustomEntityRegistry.get(ev.entityType);
        // A registered custom entity takes priority over a plain id; success means at least one
        // creature spawned.
        if (ce != null) return !CustomEntitySpawner.spawnMobs(l, ce, center, r, n, null).isEmpty();
        HordeEntity t = new HordeEntity();
        // Otherwise the trimmed id goes to the regular horde spawner.
        t.entityType = ev.entityType.trim();
        return !HordeSpawner.spawnMobs(l, t, center, r, n, 1).isEmpty();
    }
}
