/*
 * Runs the five desert chaos events that apply() dispatches by type, plus a one-shot shield that
 * absorbs the next unfavorable event. Quicksand drives itself through delayed tasks that
 * reschedule every 5 ticks. The sun and mirage events only record static state (sunUntil,
 * SUN_EXPOSED, MIRAGES), and the instance handler onTick acts on that state every 10 ticks. onJoin
 * cancels any tagged husk that has no MIRAGES entry, so mirage() must record the UUID before
 * adding the husk. All state is static and in memory; clearAll resets the shield, the sun and the
 * mirages.
 */
package com.torlavel.horde.chaos;

import com.torlavel.config.model.CustomEntityData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.kingdom.KingdomClaim;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.merchant.MerchantSpawner;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.roulette.RouletteChestBlockEntity;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.IceFx;
import com.torlavel.horde.skill.SandFx;
import com.torlavel.horde.spawn.CustomEntityRegistry;
import com.torlavel.horde.spawn.CustomEntitySpawner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.registry.ModEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Quaternionf;

/**
 * Le pack Désert — 5 événements chaos dédiés. Chacun réutilise les FX des
 * skills Désert (SandFx / IceFx) ou une entité déjà enregistrée.
 *   • sables_mouvants — zones de sables mouvants (slow + saut bloqué)
 *   • soleil          — soleil ardent (exhaustion + nausée)
 *   • nuee            — nuée de scarabées autour d'un coffre
 *   • mirage          — mirages (leurres immobiles)
 *   • crue            — crue du désert (arbre rejoué, régénération, remise marchand)
 * Le « bouclier » (règle) protège contre le prochain event défavorable.
 */
public final class DesertEvents {

    /**
     * One unseeded generator is shared by zone placement, gate choice, chest choice and mirage
     * placement.
     */
    private static final Random RNG = new Random();

    /** Types d'event du pack désert. */
    public static boolean isDesertType(String type) {
        // A null type is not a desert type; other values are lower-cased first, so "NUEE" matches
        // as well as "nuee".
        if (type == null) return false;
        return switch (type.toLowerCase()) {
            case "sables_mouvants", "soleil", "nuee", "mirage", "crue" -> true;
            default -> false;
        };
    }

    /** Un event est-il défavorable au joueur désert ? (tempête de sable incluse) */
    public static boolean unfavorable(ChaosEvent ev) {
        // Examples: type "Tempete" with stormLook "SAND" gives true, and with any other look gives
        // false; "soleil" gives true; "crue" and any non-desert type give false.
        if (ev == null || ev.type == null) return false;
        String t = ev.type.toLowerCase();
        if ("tempete".equals(t)) return "sand".equalsIgnoreCase(ev.stormLook);
        return isDesertType(t) && !"crue".equals(t); // la crue est bénéfique
    }

    // ── Bouclier (règle) ──
    private static volatile boolean shield = false;
    /**
     * The shield is a single boolean, so arming it again while armed does not stack a second
     * protection.
     */
    public static void armShield() { shield = true; }

    /** Bouclier armé ? */
    public static boolean shieldArmed() { return shield; }

    /**
     * Consomme le bouclier si l'event est défavorable.
     * @return true si le bouclier a été consommé
     */
    public static boolean consumeShield(ChaosEvent ev, MinecraftServer srv) {
        // A favorable event such as "crue" leaves the shield armed, and an unarmed shield never
        // consumes anything; only the true return means the event was absorbed.
        if (!shield || !unfavorable(ev)) return false;
        shield = false;
        EventFeedPacket.toAll(srv, WSLang.c("desert.shielded"),
            "minecraft:potion", 0xFFFF9A3C, false);
        return true;
    }

    /** Réinitialise tout l'état. */
    public static void clearAll(MinecraftServer srv) {
        // Quicksand zones are not tracked here; they end on their own when their duration runs out
        // or the horde stops.
        shield = false;
        sunUntil = -1L;
        SUN_EXPOSED.clear();
        // Mirages are discarded without the smoke burst, and only when a server is given; the map
        // is emptied either way.
        if (srv != null) for (UUID id : new ArrayList<>(MIRAGES.keySet())) discard(srv, id, false);
        MIRAGES.clear();
    }

    // ═════════════════════════════════════════════════════════════
    //  Dispatch
    // ═════════════════════════════════════════════════════════════
    public static void apply(ChaosEvent ev, ServerLevel level, BlockPos center, MinecraftServer srv) {
        // ev.type must be non-null here, since it is lower-cased without a check; unknown types
        // fall through and do nothing.
        switch (ev.type.toLowerCase()) {
            case "sables_mouvants" -> quicksand(ev, level, center, srv);
            case "soleil" -> sun(ev, level, srv);
            case "nuee" -> swarm(ev, level, center, srv);
            case "mirage" -> mirage(ev, level, center, srv);
            case "crue" -> flood(ev, level, srv);
        }
    }

    /**
     * Example: desertDuration 0 with dflt 25 gives 25 s; desertDuration 3 is raised to the 5 s
     * floor; a negative value also falls back to dflt.
     */
    private static int duration(ChaosEvent ev, int dflt) {
        return Math.max(5, ev.desertDuration > 0 ? ev.desertDuration : dflt);
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Y comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so leaves are ignored when finding
        // the ground.
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    // ═════════════════════════════════════════════════════════════
    //  1) SABLES MOUVANTS — zones de ralentissement
    // ═════════════════════════════════════════════════════════════
    private static void quicksand(ChaosEvent ev, ServerLevel level, BlockPos center, MinecraftServer srv) {
        // Count is clamped to 1–8 zones and radius to 2–12 blocks; with the default 25 s, ticks is
        // 500.
        int n = Math.max(1, Math.min(8, ev.count));
        double r = Math.max(2, Math.min(12, ev.radius));
        int ticks = duration(ev, 25) * 20;   // durée des zones (s → ticks)
        // Examples: intensity 1.0 gives round(2.0) = 2; 0.1 is raised to 0.25, giving round(0.5) =
        // 1; 1.6 gives round(3.2) = 3.
        int slow = Math.max(0, (int) Math.round(2 * Math.max(0.25, ev.desertIntensity)));

        // Placement : cité active → le long du chemin porte → centre, près de la
        // porte, avec un décalage aléatoire. Sans cité active → autour du centre.
        List<BlockPos> spots = new ArrayList<>();
        BlockPos mono = KingdomManager.isActive() ? KingdomManager.center() : null;
        for (int i = 0; i < n; i++) {
            // A gate is drawn for each zone. With zero gates, index 0 is still requested, and a
            // null gate falls back to the ring placement below.
            BlockPos gate = KingdomManager.isActive() ? KingdomManager.gatePos(RNG.nextInt(Math.max(1, KingdomManager.gateCount()))) : null;
            double x, z;
            if (gate != null && mono != null) {
                // t in [0.12, 0.42) picks a point along the gate-to-centre segment, and then up to
                // ±7 blocks of jitter is added. Example: gate x = 100, centre x = 0, t = 0.2 gives
                // 80, then somewhere in 73–87.
                double t = 0.12 + RNG.nextDouble() * 0.30; // près de la porte
                x = gate.m_123341_() + (mono.m_123341_() - gate.m_123341_()) * t + (RNG.nextDouble() - 0.5) * 14;
                z = gate.m_123343_() + (mono.m_123343_() - gate.m_123343_()) * t + (RNG.nextDouble() - 0.5) * 14;
            } else {
                // Without a city, zones land on a ring 6 to 26 blocks from the event centre.
                double a = RNG.nextDouble() * Math.PI * 2, d = 6 + RNG.nextDouble() * 20;
                x = center.m_123341_() + Math.cos(a) * d;
                z = center.m_123343_() + Math.sin(a) * d;
            }
            // The point is rounded to a block column and then dropped onto the surface.
            spots.add(surface(level, (int) Math.round(x), (int) Math.round(z)));
        }

        for (BlockPos p : spots) {
            double y = p.m_123342_();
            // The visual disc spans the full 2r diameter, is very thin and sits just above the
            // surface. Its handle is passed down the step chain so that the final step can remove
            // it.
            Display.BlockDisplay disc = IceFx.spawn(level, p.m_123341_() + 0.5, y + 0.01, p.m_123343_() + 0.5,
                Blocks.f_49992_.m_49966_(), new Quaternionf(), (float) (r * 2), 0.04f, (float) (r * 2), 0f);
            quicksandStep(level, srv, p.m_123341_() + 0.5, y, p.m_123343_() + 0.5, r, disc, 0, ticks, slow);
        }
    }

    /**
     * Each run schedules the next one 5 ticks later. With total 500, passes run at elapsed 0
     * through 490 (99 active passes), and the run at 495 removes the disc instead.
     */
    private static void quicksandStep(ServerLevel level, MinecraftServer srv, double cx, double cy, double cz,
            double r, Display.BlockDisplay disc, int elapsed, int total, int slow) {
        DelayedActionScheduler.schedule(srv, 5, () -> {
            int next = elapsed + 5;
            // Stopping the horde ends every zone early at its next pass.
            if (next >= total || !HordeManager.get().isRunning()) {
                IceFx.remove(disc);
                return;
            }
            level.m_8767_(SandFx.SAND, cx, cy + 0.2, cz, 10, r * 0.5, 0.1, r * 0.5, 0.05);
            // Ralentit les entités dans la zone (effet court, renouvelé à chaque passage).
            for (LivingEntity e : level.m_45976_(LivingEntity.class,
                    new AABB(cx - r, cy - 2.5, cz - r, cx + r, cy + 3, cz + r))) {
                // Precedence: skip an entity that is dead or that is neither an Enemy nor a
                // ServerPlayer.
                if (!e.m_6084_() || !(e instanceof Enemy) && !(e instanceof ServerPlayer)) continue;
                // Players flagged by these checks, or reported immune by SandFx.immune for the
                // given id, pass through unaffected.
                if (e instanceof ServerPlayer p && (p.m_5833_() || p.m_7500_() || SandFx.immune(p, "torlavel:voile_desert"))) continue;
                double dx = cx - e.m_20185_(), dz = cz - e.m_20189_();
                // The query box is square, so corners outside the horizontal radius are trimmed
                // here; vertically the zone spans 2.5 blocks below to 3 above the surface.
                if (dx * dx + dz * dz > r * r) continue; // cylindre
                // 12 ticks outlasts the 5-tick pass interval, so the effects stay continuous while
                // inside and lapse shortly after leaving.
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, slow, false, false));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 12, 128, false, false)); // casse le saut
            }
            quicksandStep(level, srv, cx, cy, cz, r, disc, next, total, slow);
        }, "desert quicksand");
    }

    // ═════════════════════════════════════════════════════════════
    //  2) SOLEIL ARDENT — exhaustion + nausée
    // ═════════════════════════════════════════════════════════════
    private static final double SUN_EXHAUSTION = 0.22;   // épuisement appliqué toutes les 10 ticks
    private static final int SUN_NAUSEA_AFTER = 15;      // secondes d'exposition avant nausée
    /**
     * Maps each player UUID to the tick at which their current unbroken sun exposure began; onTick
     * fills and clears it.
     */
    private static final Map<UUID, Long> SUN_EXPOSED = new HashMap<>();
    /**
     * -1 means no sun event is running; otherwise this holds the absolute end tick.
     */
    private static long sunUntil = -1;
    private static double sunIntensity = 1.0;             // scale de l'exhaustion via intensité

    private static void sun(ChaosEvent ev, ServerLevel level, MinecraftServer srv) {
        // Default 90 s gives now + 1800 ticks. A new sun event replaces the end time rather than
        // extending it.
        sunUntil = srv.m_129921_() + duration(ev, 90) * 20L;
        // Floor 0.2. At intensity 1.0, each 10-tick pass adds 0.22 exhaustion, which is 0.44 per
        // second.
        sunIntensity = Math.max(0.2, ev.desertIntensity);
    }

    public static final String GOURDE_KEY = "ws_gourde_until";

    /** Gourde — confère la fraîcheur du désert pour {@code seconds}s. */
    public static void drink(ServerPlayer p, int seconds) {
        // Stores an absolute expiry tick, e.g. 30 s gives now + 600. It overwrites any earlier
        // value, so a shorter drink can shorten the remaining protection.
        p.getPersistentData().m_128356_(GOURDE_KEY, p.f_8924_.m_129921_() + seconds * 20L);
        p.m_7292_(new MobEffectInstance(ModEffects.DESERT_FRESHNESS.get(),
            seconds * 20, 0, false, true, true));
    }

    /** Le joueur est-il abrité du soleil (fraîcheur active ou gourde en cours) ? */
    private static boolean protectedFromSun(ServerPlayer p, long now) {
        CompoundTag d = p.getPersistentData();
        // Either the effect or an unexpired stored tick protects, so protection outlasts removal
        // of the effect; with no stored key, only the effect counts.
        return p.m_21023_(ModEffects.DESERT_FRESHNESS.get())
            || (d.m_128441_(GOURDE_KEY) && d.m_128454_(GOURDE_KEY) > now);
    }

    // ═════════════════════════════════════════════════════════════
    //  3) NUÉE DE SCARABÉES — autour d'un coffre
    // ═════════════════════════════════════════════════════════════
    private static void swarm(ChaosEvent ev, ServerLevel level, BlockPos center, MinecraftServer srv) {
        // Fallback order: a random claim container, then the city centre, then the event centre.
        BlockPos at = pickChest(level);
        if (at == null) at = KingdomManager.isActive() && KingdomManager.center() != null ? KingdomManager.center() : center;

        String name = ev.entityType != null && !ev.entityType.isBlank() ? ev.entityType : "scarabee";
        CustomEntityData ce = CustomEntityRegistry.get(name);
        // An unregistered name ends the event silently, with no spawn and no particles.
        if (ce == null) return;                       // entité non enregistrée
        // Between 1 and 30 mobs; 4 and null are passed to the spawner as given.
        int n = Math.max(1, Math.min(30, ev.count));
        CustomEntitySpawner.spawnMobs(level, ce, at, 4, n, null);
        level.m_8767_(SandFx.SAND, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 60, 1.5, 0.5, 1.5, 0.15);
        // Oriente les mobs hostiles sans cible vers le joueur le plus proche.
        for (Mob m : level.m_45976_(Mob.class,
                new AABB(at).m_82400_(8))) {
            // This covers every untargeted hostile mob within 8 blocks of the container, not only
            // the freshly spawned ones.
            if (m.m_5448_() != null || !(m instanceof Enemy)) continue;
            ServerPlayer best = null; double bd = Double.MAX_VALUE;
            // Nearest by squared distance among non-spectator players of the same level, with no
            // range limit.
            for (ServerPlayer p : level.m_6907_()) if (!p.m_5833_() && !p.m_7500_()) {
                double d = p.m_20280_(m); if (d < bd) { bd = d; best = p; }
            }
            // With no eligible player, the mob keeps no target.
            if (best != null) m.m_6710_(best);
        }
    }

    /** Choisit un coffre ou tonneau (hors roulette) dans le claim actif ; null si aucun trouvé. */
    private static BlockPos pickChest(ServerLevel level) {
        if (!KingdomManager.isActive() || KingdomManager.center() == null) return null;
        BlockPos c = KingdomManager.center();
        int r = KingdomClaim.radius();
        List<BlockPos> found = new ArrayList<>();
        // The >> 4 shifts turn block bounds into chunk indices covering the claim square. Example:
        // centre x = 100, r = 40 gives chunks 3 through 8.
        for (int cx = (c.m_123341_() - r) >> 4; cx <= (c.m_123341_() + r) >> 4; cx++)
            for (int cz = (c.m_123343_() - r) >> 4; cz <= (c.m_123343_() + r) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks for which the source returns null are skipped, so their containers are
                // never candidates.
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    if ((be instanceof ChestBlockEntity
                            || be instanceof BarrelBlockEntity)
                            && !(be instanceof RouletteChestBlockEntity)) {
                        BlockPos p = be.m_58899_();
                        // Squared distance against r² keeps only containers inside the circular
                        // claim, not the square's corners.
                        if (p.m_123331_(c) <= (double) r * r) found.add(p);
                    }
                }
            }
        // Each found container has an equal chance.
        return found.isEmpty() ? null : found.get(RNG.nextInt(found.size()));
    }

    // ═════════════════════════════════════════════════════════════
    //  4) MIRAGES — leurres immobiles
    // ═════════════════════════════════════════════════════════════
    public static final String MIRAGE_TAG = "ws_mirage";
    /**
     * Maps each mirage husk UUID to its vanish tick. It is concurrent, and onTick removes entries
     * through the iterator while walking it.
     */
    private static final Map<UUID, Long> MIRAGES = new ConcurrentHashMap<>();

    private static void mirage(ChaosEvent ev, ServerLevel level, BlockPos center, MinecraftServer srv) {
        // Mirages en anneau autour de la cité (ou du centre sans cité active),
        // entre claim+22 et claim+44 blocs du centre.
        BlockPos mono = KingdomManager.isActive() && KingdomManager.center() != null ? KingdomManager.center() : center;
        // Up to 40 mirages; default life 45 s; without an active city, the ring uses a claim
        // radius of 16.
        int n = Math.max(1, Math.min(40, ev.count));
        long until = srv.m_129921_() + duration(ev, 45) * 20L;
        int claim = KingdomManager.isActive() ? KingdomClaim.radius() : 16;
        int made = 0;
        // Jusqu'à 4 groupes répartis autour de la cité.
        int groups = Math.max(1, Math.min(4, n / 3));
        // Groups are n/3 clamped to 1–4. Example n = 10: 3 groups, 10/3 = 3 each, and the
        // remainder 1 goes to group 0, so 4 + 3 + 3.
        for (int g = 0; g < groups; g++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // Group centres sit claim+22 to claim+44 blocks out, e.g. 38–60 blocks with claim 16.
            double d = claim + 22 + RNG.nextDouble() * 22;
            double gx = mono.m_123341_() + Math.cos(a) * d;
            double gz = mono.m_123343_() + Math.sin(a) * d;
            int per = n / groups + (g < n % groups ? 1 : 0);
            for (int i = 0; i < per; i++) {
            // Each husk is jittered up to ±4 blocks around its group centre and then snapped to
            // the surface.
            BlockPos p = surface(level,
                (int) Math.round(gx + (RNG.nextDouble() - 0.5) * 8),
                (int) Math.round(gz + (RNG.nextDouble() - 0.5) * 8));
            Husk husk = EntityType.f_20458_.m_20615_(level);
            // A failed creation is skipped and does not count toward made.
            if (husk == null) continue;
            // Each husk gets a random facing.
            husk.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, RNG.nextFloat() * 360, 0);
            husk.m_21557_(true);
            husk.m_20331_(true);
            husk.m_20225_(true);
            husk.m_21530_();
            // This tag is what onJoin checks to recognise a mirage.
            husk.m_20049_(MIRAGE_TAG);
            husk.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100000, 0, false, false));
            // Only husks actually added to a level are tracked and counted. The entry exists
            // before the add so that onJoin accepts the husk.
            MIRAGES.put(husk.m_20148_(), until);
            // A rejected add drops the entry again so that onTick does not track a husk that never
            // entered the world.
            if (level.m_7967_(husk)) {
                made++;
            } else {
                MIRAGES.remove(husk.m_20148_());
            }
            }
        }
        if (made == 0) { return; }
    }

    /** Retire un mirage du monde (nuage de fumée si {@code poof}). */
    private static void discard(MinecraftServer srv, UUID id, boolean poof) {
        // Searches every level and discards the first match; an entity found in no level is left
        // alone.
        for (ServerLevel level : srv.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e == null) continue;
            // The smoke burst is centred one block above the entity's feet.
            if (poof) level.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 14, 0.3, 0.6, 0.3, 0.03);
            e.m_146870_();
            return;
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  5) CRUE — rejoue l'arbre actif, régénération, remise marchand
    // ═════════════════════════════════════════════════════════════
    private static void flood(ChaosEvent ev, ServerLevel level, MinecraftServer srv) {
        // Discount percent: intensity 1.0 gives 10; 0.1 is raised to 0.2, giving 2; 2.5 gives 25.
        int pct = (int) Math.round(10 * Math.max(0.2, ev.desertIntensity));
        // Trouve un event "arbre" actif pour le rejouer au centre de la cité.
        ChaosEvent tree = null;
        // Only the first active "arbre" event is replayed.
        for (ChaosEvent e : HordeManager.get().activeChaosEvents()) if (e != null && "arbre".equalsIgnoreCase(e.type)) { tree = e; break; }
        if (tree != null) {
            final ChaosEvent te = tree;
            // Between 1 and 4 replays, at 40, 140, 240 and 340 ticks.
            for (int i = 0; i < Math.max(1, Math.min(4, ev.count)); i++) {
                DelayedActionScheduler.schedule(srv, 40 + i * 100, () -> {
                    // The centre is read when each replay runs, so a replay is skipped if the city
                    // is no longer active by then.
                    BlockPos c = KingdomManager.isActive() ? KingdomManager.center() : null;
                    if (c != null) ChaosApplier.apply(te, level, c, srv);
                }, "desert flood tree");
            }
        }
        // Régénération pour les joueurs non spectateurs.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration(ev, 60) * 20, 0, false, true));
        }
        int n = MerchantSpawner.discount(srv, pct);
        // The feed message is sent only when discount returns a positive count.
        if (n > 0) EventFeedPacket.toAll(srv, WSLang.c("desert.flood_discount", pct),
            "minecraft:emerald", 0xFF6FE08A, false);
    }

    // ═════════════════════════════════════════════════════════════
    //  Tick (mutualisé) : soleil + nettoyage des mirages
    // ═════════════════════════════════════════════════════════════
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // Work runs once per tick at the END phase and only on ticks divisible by 10, so every
        // timing below moves in 10-tick steps.
        if (srv == null || srv.m_129921_() % 10 != 0) return;
        long now = srv.m_129921_();

        // Soleil ardent : épuisement + nausée. Suspendu en assaut.
        if (sunUntil >= 0) {
            // An assault sends control to the else branch, which ends the sun event outright
            // rather than pausing it.
            boolean assault = KingdomManager.isActive() && KingdomManager.phase() == KingdomManager.Phase.ASSAULT;
            if (now < sunUntil && !assault) {
                // Unlike the other events, the sun reaches online players in every level.
                for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                    if (p.m_5833_() || p.m_7500_() || !p.m_9236_().m_46461_()
                        || protectedFromSun(p, now)
                        || !p.m_9236_().m_45527_(p.m_20183_().m_7494_())) {   // abrité : pas de ciel au-dessus
                        // Any shelter or exemption resets the exposure start, so the nausea
                        // countdown restarts from zero.
                        SUN_EXPOSED.remove(p.m_20148_());
                        continue;
                    }
                    p.m_36399_((float) (SUN_EXHAUSTION * sunIntensity));   // épuise la barre de faim
                    // Since now is always a multiple of 10 here, this fires exactly on every 200th
                    // tick.
                    if (now % 200 == 0) p.m_5661_(WSLang.c("desert.sun_burns"), true);  // message toutes les 10 s
                    // 40 ticks outlasts the 10-tick pass interval, keeping the effect continuous
                    // during exposure.
                    p.m_7292_(new MobEffectInstance(ModEffects.SCORCHING_SUN.get(), 40, 0, false, false, true));
                    // The start tick is recorded only on the first exposed pass.
                    long since = SUN_EXPOSED.computeIfAbsent(p.m_20148_(), u -> now);
                    // The threshold is 300 ticks, e.g. first exposed at 1000 means nausea from
                    // tick 1300.
                    if (now - since >= SUN_NAUSEA_AFTER * 20L) {
                        // The message is shown only when the nausea effect is not already present,
                        // that is, on its onset.
                        if (!p.m_21023_(MobEffects.f_19604_)) p.m_5661_(WSLang.c("desert.sun_nausea"), true);
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 0, false, false, true)); // nausée
                    }
                }
            } else {
                sunUntil = -1;
                // When the sun ends, exposure history is dropped so that a later sun event starts
                // fresh.
                SUN_EXPOSED.clear();
            }
        }

        // Nettoyage des mirages : durée écoulée, ou joueur non spectateur à moins de 16 blocs.
        if (!MIRAGES.isEmpty()) {
            var it = MIRAGES.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                // An expired entry vanishes without any proximity check.
                boolean vanish = now >= entry.getValue();
                if (!vanish) {
                    outer:
                    for (ServerLevel level : srv.m_129785_()) {
                        // The husk is searched level by level; the inner break after the first
                        // level that holds it stops the search there.
                        Entity mob = level.m_8791_(entry.getKey());
                        if (mob == null) continue;
                        for (ServerPlayer p : level.m_6907_()) {
                            if (p.m_5833_()) continue;
                            // 256 is 16 squared, matching the squared distance returned here. A
                            // husk found in no level stays until its expiry.
                            if (p.m_20280_(mob) < 256) { vanish = true; break outer; }   // 16 blocs
                        }
                        break;
                    }
                }
                // The entry is removed even if discard finds no entity to remove.
                if (vanish) { discard(srv, entry.getKey(), true); it.remove(); }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  Mirages : annule les mirages inconnus (ex. rechargés avec le monde)
    // ═════════════════════════════════════════════════════════════
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent e) {
        // Only server-side joins are checked.
        if (e.getLevel().m_5776_()) return;
        // A tagged husk with no live entry, such as one reloaded from saved chunks after a restart
        // or after its entry was removed, is refused entry to the level.
        if (e.getEntity().m_19880_().contains(MIRAGE_TAG) && !MIRAGES.containsKey(e.getEntity().m_20148_())) {
            e.setCanceled(true);
        }
    }
}
