/*
 * Runs one Conquest fortress on the server. `begin` first stocks a freshly built fortress with
 * loot, utilities, trap tiles, mutators, merchants and allies. From then on, the END-phase server
 * tick handles trap tiles every 5 ticks and everything else every 10. It starts each floor when a
 * team member walks into it and drives that floor's objective until `completeFloor` opens its
 * gates and lock. At the summit, the boss is fought either on the platform after a cinematic or in
 * a dedicated arena reached through a portal. All state lives in static fields tied to `fort`:
 * `clearFortressState` must run before a new fortress (`begin` does this), and `reset` also closes
 * the private bars. The event handlers for clicks, deaths, breaks, placements, explosions and
 * griefing read the same state to free the captive, open gates, unlock the Guardian chest, drop
 * seals and protect blocks that were not placed during the run.
 */
package com.torlavel.horde.conquest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.compat.PehkuiCompat;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.mutator.HordeMutators;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Une partie de Conquête côté serveur : étages, objectifs, sommet et boss d'une forteresse.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestRun {

    /** Bonus de bénédiction selon le type de forteresse. */
    public static int blessBoost(ConquestMap.Type t) {
        // Sanctuary fortresses add 10 to the virtual wave handed to the floor blessing menu in
        // `completeFloor`. Every other type adds nothing.
        return t == ConquestMap.Type.SANCTUARY ? 10 : 0;
    }

    private ConquestRun() {
    }

    /**
     * Single unseeded random source shared by every roll in the class: loot, spawn spots, skill
     * draws, merchant stock, dispenser picks and boss choice.
     */
    private static final Random RNG = new Random();

    /**
     * Current fortress. It is null between fortresses, and most methods then return early, return
     * -1 or return null.
     */
    private static ConquestFortress fort;
    /**
     * The value is -1 before the first floor starts, 0 to `floors()`-1 while a floor is running,
     * and `floors()` once the summit has started.
     */
    private static int floor = -1;
    /** Salles vues sur l'étage courant (minicarte). */
    private static final Set<FortressGen.Room> SEEN = new HashSet<>();
    /** Portes ouvertes sur l'étage courant. */
    private static final Set<FortressGen.Gate> OPENED = new HashSet<>();
    /**
     * Becomes true when the current floor's objective completes. `onTick` needs it to let the next
     * floor start, and the minimap shows every link as open once it is set.
     */
    private static boolean objDone;
    /** Unités de l'étage en cours. */
    private static final Set<UUID> UNITS = new HashSet<>();
    /** Toutes les unités de la forteresse (sceaux à leur mort). */
    private static final Set<UUID> ALL = new HashSet<>();
    /**
     * Size of `UNITS` right after a floor's spawns, nemesis included. The HUD counter uses it as
     * the kill total for CLEAR and TIMED floors.
     */
    private static int unitsAtStart;
    /**
     * Hunt target of an ELITE floor. While the floor runs, a null value counts as already dead, so
     * the objective completes at once.
     */
    private static UUID elite;
    /**
     * Villager tracked on a PRISONER floor. A null value, for example when the floor has no
     * prisoner room, makes the objective complete immediately.
     */
    private static UUID captive;
    /**
     * Set by `tryFree` before any effect plays, so a second click in the same tick cannot free the
     * captive twice.
     */
    private static boolean captiveFreed;
    /**
     * Stays false until a team member steps into the altar room. Only then do waves start and the
     * altar music plays.
     */
    private static boolean altarStarted;
    /**
     * Number of altar waves launched so far. It is incremented when a wave spawns, so the HUD
     * shows `altarWave`-1 waves as beaten.
     */
    private static int altarWave;
    /**
     * Units of the current altar wave. The next wave waits until all of them are dead.
     */
    private static final Set<UUID> ALTAR = new HashSet<>();
    /**
     * Tick at which the next altar wave may spawn. A value of -1 after a beaten wave means the
     * 60-tick pause has not been scheduled yet.
     */
    private static long altarNextAt = -1;
    /**
     * Server tick deadline of a TIMED floor, or -1 when there is none.
     */
    private static long timerEnd = -1;
    /**
     * Latched once the deadline passes, so the loss message plays once and the bonus chest is
     * withheld. The floor can still be cleared.
     */
    private static boolean timerLost;
    /**
     * World positions of trap tiles. A team member standing on one starts it crumbling.
     */
    private static final Set<BlockPos> TRAP_TILES = new HashSet<>();
    /**
     * Trap tile mapped to the tick at which it collapses.
     */
    private static final java.util.Map<BlockPos, Long> CRUMBLING = new java.util.HashMap<>();
    /** Murs fêlés dont la charge est en cours de mèche. */
    private static final Set<BlockPos> BREACHING = new HashSet<>();
    /**
     * Collapsed tile mapped to the tick at which it is restored with the theme's cracked block.
     */
    private static final java.util.Map<BlockPos, Long> REFORM = new java.util.HashMap<>();
    /**
     * Tick at which a player first stood on the TRAP pressure spot, or -1 when nobody is on it.
     * While it is set, the dispensers fire twice as often.
     */
    private static long trapHold = -1;
    /**
     * The objective checks only every 10 ticks, so `held` goes 0, 10, … 60: the floor completes at
     * the seventh consecutive check with a player on the spot.
     */
    private static final int TRAP_HOLD_TICKS = 60; // 3 s sur la dalle

    /**
     * Tick at which the summit cinematic starts, set 60 ticks after the summit floor starts when
     * no arena is used. The value -1 means none.
     */
    private static long bossAt = -1;
    /**
     * Set at the start of `spawnBoss`, before anything spawns, so the cinematic and summit logic
     * never try to spawn a second time.
     */
    private static boolean bossSpawned;
    /**
     * Latched by `bossKilled`. It makes `bossKilled` idempotent and marks the fortress as
     * conquered.
     */
    private static boolean bossDead;
    /** Boss du sommet, tiré une fois par forteresse. */
    private static com.torlavel.horde.model.BossWave pickedBoss;
    /**
     * Guards `prepareArena`. `startFloor` calls it for the last two floors and the summit, but the
     * boss is drawn only once per fortress.
     */
    private static boolean bossPicked;
    /** Le combat du boss se joue dans une arène dédiée. */
    private static boolean arenaMode;
    /** Premier tick où un joueur a franchi le portail de l'arène. */
    private static long arenaFirstAt = -1;
    /** Joueurs vus au sommet pendant le combat — ramenés s'ils s'en éloignent. */
    private static final Set<UUID> ARENA = new HashSet<>();
    /** Phases du Seigneur de guerre déjà déclenchées. */
    private static int warPhase;
    /** Le(s) boss du sommet. */
    private static final Set<UUID> BOSS = new HashSet<>();
    /**
     * Last known position of a living boss, where the key, seals and other loot drop. When it is
     * null, the drop falls back to the summit centre.
     */
    private static net.minecraft.world.phys.Vec3 bossLast;
    /** Barre de boss du boss de repli (unité promue). */
    private static net.minecraft.server.level.ServerBossEvent promotedBar;
    /**
     * Click target that opens the map menu. It is also the anchor for `recallPoint` and
     * `dropAtMonolith`.
     */
    private static BlockPos monolith;
    /**
     * Position of the Guardian chest, three blocks +z from the monolith.
     */
    private static BlockPos guardianChest;
    /**
     * Once the key has been used, later clicks on the chest are no longer intercepted.
     */
    private static boolean guardianOpen;

    /** Blocs posés pendant la run — seuls ceux-là se cassent. */
    private static final Set<BlockPos> PLACED = new HashSet<>();
    /**
     * Private per-player bars. `hud` closes and empties all of them on every HUD refresh, `reset`
     * closes them, and `dropBar` removes one player's bar.
     */
    private static final java.util.Map<UUID, net.minecraft.server.level.ServerBossEvent> BARS = new java.util.HashMap<>();
    /**
     * Product computed in `begin` that multiplies every floor budget in `startFloor`.
     */
    private static double threatMult = 1.0;
    /** Un mutateur a été posé pour cette forteresse (malédiction et/ou pacte). */
    private static boolean mutatorSet;

    /** Golems alliés de la forteresse. */
    private static final Set<UUID> ALLY_IDS = new HashSet<>();
    /**
     * UUID of the first merchant actually placed. Later merchants do not overwrite it.
     */
    private static UUID merchant;
    /** Unités d'un combat événementiel en cours (récompense à la dernière mort). */
    private static final Set<UUID> FIGHT = new HashSet<>();
    /**
     * Callback for the running event fight. It is cleared before it runs so that it fires only
     * once.
     */
    private static Runnable fightReward;

    public static ConquestFortress fortress() {
        return fort;
    }

    public static int currentFloor() {
        return floor;
    }

    /** Clé d'étage (forteresse · étage). */
    public static int floorKey() {
        // Example: fortress 3 on floor 2 gives 302. Before the first floor it returns
        // `fort.n`*100-1.
        return fort == null ? -1 : fort.n * 100 + floor;
    }

    /** L'entité est un boss du sommet. */
    public static boolean isBoss(java.util.UUID id) {
        return BOSS.contains(id);
    }

    /** Clé de l'étage courant, -1 hors étage. */
    public static int runKey() {
        // Unlike `floorKey`, this returns -1 before the first floor. Example: fortress 3, floor 2
        // gives 1000+30+2 = 1032.
        return fort == null || floor < 0 ? -1 : 1000 + fort.n * 10 + floor;
    }

    /** Lâche un objet à un point du niveau de conquête. */
    static void dropAt(net.minecraft.world.phys.Vec3 at, ItemStack st) {
        // Resolves the conquest dimension through the running server. If that level is not loaded,
        // nothing drops.
        ServerLevel l = level(ServerLifecycleHooks.getCurrentServer());
        if (l != null) drop(l, at, st);
    }

    /** Les cachettes d'un étage : coffres, murs fêlés, niche et chambre forte. */
    private static List<BlockPos> secrets(int k) {
        // Collects the hidden spots of floor k, which other code uses for standards and scout
        // markers.
        List<BlockPos> out = new ArrayList<>();
        // Floor k spans local heights from 40+8k upward. Example: k=1 gives y0=48, so chests at
        // local y 49 to 54 count and cracked walls must sit exactly at 49.
        int y0 = 40 + k * 8;
        for (int[] c : fort.gen.chests) if (c[1] > y0 && c[1] <= y0 + 6)
            out.add(fort.world(c[0], c[1], c[2]));
        for (int[] c : fort.gen.crackedWalls) if (c[1] == y0 + 1) out.add(fort.world(c[0], c[1], c[2]));
        int[] nk = fort.gen.nook;
        // Index 6 of the nook and vault arrays holds their floor number; only the one on floor k
        // is added.
        if (nk != null && nk[6] == k) out.add(fort.world(nk[0], nk[1], nk[2]));
        int[] vt = fort.gen.vault;
        if (vt != null && vt[6] == k) out.add(fort.world(vt[0], vt[1], vt[2]));
        return out;
    }

    public static boolean summitCleared() {
        return bossDead;
    }

    /**
     * Arrivée dans une forteresse construite : coffres, utilitaires, pièges, mutateurs, marchand et
     * alliés ; le monolithe et le coffre du Gardien sont posés à la mort du boss ({@link #bossKilled}).
     */
    public static void begin(MinecraftServer server, ConquestFortress f) {
        // Clears everything left by the previous fortress (traps, bosses, mutator, placed blocks)
        // before `fort` is set again on the next line. The reset itself sets `fort` to null.
        clearFortressState(server);
        fort = f;
        ServerLevel l = level(server);
        // If the dimension is not loaded, `fort` stays set but nothing is stocked.
        if (l == null) return;

        com.torlavel.horde.conquest.ConquestNemesis.onFortress(server, f);
        com.torlavel.horde.conquest.ConquestNook.onFortress(l, f);
        com.torlavel.horde.conquest.ConquestVault.onFortress(l, f);
        com.torlavel.horde.conquest.ConquestPrisoner.onArrive(server, f);
        com.torlavel.horde.conquest.ConquestPacts.onFortress(server, f);
        com.torlavel.horde.conquest.ConquestChronicle.isle(
                com.torlavel.horde.conquest.ConquestMap.curId(), f.type, f.gen.theme.id, f.n);

        // Coffres : ceux des salles secrètes ont leur propre butin, une forteresse au trésor remplit en bonus.
        for (int[] c : f.gen.chests) {
            BlockPos p = f.world(c[0], c[1], c[2]);
            // A position that does not hold a Container is skipped silently.
            if (l.m_7702_(p) instanceof Container ct) {
                // Uses local coordinates, so it must be given the raw generator coordinates and
                // not the world position.
                FortressGen.Room rm = roomAt(c[0], c[1], c[2]);
                ConquestLoot.Chest kind = rm != null && rm.kind == FortressGen.Kind.SECRET
                        ? ConquestLoot.Chest.SECRET
                        : f.type == ConquestMap.Type.TREASURE
                                ? ConquestLoot.Chest.BONUS : ConquestLoot.Chest.NORMAL;
                ConquestLoot.fill(ct, f.n, kind, RNG);
                com.torlavel.horde.conquest.ConquestChests.track(ct, p, kind, f.n, false);
            }
        }

        // Coffres du jardin : butin secret, et les deux blocs au-dessus restent cassables.
        for (int[] c : f.gen.gardenChests) {
            BlockPos cp = f.world(c[0], c[1], c[2]);
            if (l.m_7702_(cp) instanceof Container ct) {
                ConquestLoot.fill(ct, f.n, ConquestLoot.Chest.SECRET, RNG);
                com.torlavel.horde.conquest.ConquestChests.track(ct, cp,
                        ConquestLoot.Chest.SECRET, f.n, false);
            }
            // The two blocks above each garden chest are added to `PLACED`, so `onBreak` and
            // `onExplode` let them be removed.
            allowBreak(cp.m_7494_());
            allowBreak(cp.m_6630_(2));
        }
        com.torlavel.horde.conquest.ConquestGarden.begin(l, f);

        // Utilitaires : sanctuaires, forge, bibliothèque et blocs d'Iron's Spellbooks, tournés vers la salle.
        for (int[] u : f.gen.utilities) {
            BlockPos p = f.world(u[0], u[1], u[2]);
            // The stored facing index is shifted by two and wrapped to 0–3. Example: u[4]=3 gives
            // 5&3 = 1.
            net.minecraft.core.Direction dir =
                    net.minecraft.core.Direction.m_122407_(((u[4] + 2) & 3));
            switch (u[3]) {
                // Kinds 0 and 1 are the two mini shrines (grace or taint), placed with the
                // computed facing.
                case 0, 1 -> l.m_7731_(p,
                        (u[3] == 0 ? com.torlavel.registry.ModBlocks.MINI_SHRINE_GRACE
                                : com.torlavel.registry.ModBlocks.MINI_SHRINE_TAINT)
                                .get().m_49966_()
                                .m_61124_(com.torlavel.shrine.MiniShrineBlock.FACING, dir),
                        3);
                // Kind 2 places the war forge with the same facing.
                case 2 -> l.m_7731_(p,
                        com.torlavel.registry.ModBlocks.WAR_FORGE.get().m_49966_()
                                .m_61124_(com.torlavel.warforge.WarForgeBlock.FACING, dir),
                        3);
                case 3 -> { // bibliothèque : une pile d'objets, parfois un ou deux scrolls
                    if (l.m_7702_(p) instanceof Container ct) {
                        // The container is emptied first, so it ends up holding only the stack in
                        // slot 13 plus the scrolls.
                        ct.m_6211_();
                        // The stack has 12 to 24 items, since `nextInt(13)` gives 0 to 12.
                        ct.m_6836_(13, new ItemStack(net.minecraft.world.item.Items.f_42534_,
                                12 + RNG.nextInt(13)));
                        // 60% chance of one scroll, and within that a 30% chance of a second: 40%
                        // none, 42% one, 18% two. They go into slots 10 and 16.
                        int scrolls = RNG.nextInt(100) < 60
                                ? 1 + (RNG.nextInt(100) < 30 ? 1 : 0) : 0;
                        for (int k = 0; k < scrolls; k++) {
                            ct.m_6836_(10 + k * 6,
                                    com.torlavel.horde.conquest.ConquestIrons.randomScroll(RNG));
                        }
                        ct.m_6596_();
                    }
                }
                // Kinds 4 to 7 place blocks from another mod by registry id through
                // `ConquestCamp`, facing the same way.
                case 4 -> com.torlavel.horde.conquest.ConquestCamp.placeOne(l, p,
                        "irons_spellbooks:inscription_table", dir);
                case 5 -> com.torlavel.horde.conquest.ConquestCamp.placeOne(l, p,
                        "irons_spellbooks:scroll_forge", dir);
                case 6 -> com.torlavel.horde.conquest.ConquestCamp.placeOne(l, p,
                        "irons_spellbooks:arcane_anvil", dir);
                case 7 -> com.torlavel.horde.conquest.ConquestCamp.placeOne(l, p,
                        "irons_spellbooks:alchemist_cauldron", dir);
            }
        }

        // Barils du décor (hors bibliothèques) : 40 % reçoivent du butin.
        List<int[]> barrels = new ArrayList<>();
        // Packed local positions of the library barrels. They are excluded below so the library
        // contents set above are not overwritten with barrel loot.
        java.util.Set<Long> lapis = new java.util.HashSet<>();
        for (int[] u : f.gen.utilities) if (u[3] == 3) lapis.add(BlockPos.m_121882_(u[0], u[1], u[2]));
        // Walks every generated block state looking for decorative barrels.
        f.gen.forEach((x, y, z, s) -> {
            if (s.m_60713_(Blocks.f_50618_) && !lapis.contains(BlockPos.m_121882_(x, y, z)))
                barrels.add(new int[]{x, y, z});
        });
        // Each decorative barrel gets BARREL loot with 40% probability, and only if a Container is
        // actually present there.
        for (int[] c : barrels) {
            if (RNG.nextInt(100) < 40 && l.m_7702_(f.world(c[0], c[1], c[2])) instanceof Container ct)
                ConquestLoot.fill(ct, f.n, ConquestLoot.Chest.BARREL, RNG);
        }

        // Dalles piégées des salles de pièges.
        for (int[] t : f.gen.trapTiles) TRAP_TILES.add(f.world(t[0], t[1], t[2]));

        // Example: a type threat of 1.2, a bonus threat of 1.0 and a pact multiplier of 1.5 give
        // 1.8, and every floor budget is scaled by it.
        threatMult = ConquestMap.typeThreat(f.type)
                * com.torlavel.horde.conquest.ConquestBonus.takeThreat()
                * com.torlavel.horde.conquest.ConquestPacts.threatMult();
        // Malédiction de la forteresse et mutateur du pacte : posés ensemble, une seule fois.
        java.util.EnumSet<com.torlavel.horde.mutator.Mutator> imposed =
                java.util.EnumSet.noneOf(com.torlavel.horde.mutator.Mutator.class);
        // The curse and the pact mutator are applied together in one call. `mutatorSet` records
        // that this fortress imposed them, so `clearMutator` clears global mutators only in that
        // case.
        if (f.curse != null) imposed.add(f.curse);
        if (com.torlavel.horde.conquest.ConquestPacts.mutator() != null)
            imposed.add(com.torlavel.horde.conquest.ConquestPacts.mutator());
        if (!imposed.isEmpty()) {
            HordeMutators.restoreQuiet(server, imposed);
            mutatorSet = true;
            // Only the curse is announced in chat; a pact-only mutator is applied without a
            // message.
            if (f.curse != null)
            for (ServerPlayer p : l.m_6907_()) p.m_213846_(
                    WSLang.c("conquest.cursed", f.curse.icon + " " + WSLang.t("mutator." + f.curse.id)));
        }

        // Only MERCHANT fortresses get the three shopkeepers at the first floor's entrance.
        if (f.type == ConquestMap.Type.MERCHANT) spawnMerchant(l, f);
        // Allies are placed at the arrival point; `moveAllies` later moves them to each floor's
        // entrance.
        spawnAllies(l, f.arrivalPoint());

        // Applies the purchased guild bonuses to each team member as reported by `ConquestEvents`.
        for (ServerPlayer p : ConquestEvents.team(server)) com.torlavel.horde.conquest.ConquestBonus.apply(p);

        for (ServerPlayer p : l.m_6907_())
            p.m_213846_(WSLang.c("conquest.type_intro." + f.type.key()));

        // Logs the fortress number and the objective of each floor, in floor order.
        TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} : objectifs {}.", f.n,
                f.gen.floors.stream().map(x -> x.objective.name()).toList());
    }

    /** Remet à zéro tout l'état de la forteresse courante. */
    private static void clearFortressState(MinecraftServer server) {
        // The boss draw and arena mode are reset before the arena job is released, so a new
        // fortress draws again.
        pickedBoss = null;
        bossPicked = false;
        arenaMode = false;
        arenaFirstAt = -1;
        com.torlavel.horde.conquest.ConquestArenas.releaseGame();
        com.torlavel.horde.conquest.ConquestGarden.clear();
        com.torlavel.horde.conquest.ConquestChests.clear();
        com.torlavel.horde.conquest.ConquestStandards.clearCrusaderBanners();
        fort = null;
        floor = -1;
        objDone = false;
        UNITS.clear();
        ALL.clear();
        unitsAtStart = 0;
        elite = null;
        captive = null;
        captiveFreed = false;
        altarStarted = false;
        altarWave = 0;
        ALTAR.clear();
        altarNextAt = -1;
        timerEnd = -1;
        timerLost = false;
        TRAP_TILES.clear();
        CRUMBLING.clear();
        BREACHING.clear();
        REFORM.clear();
        trapHold = -1;
        bossAt = -1;
        // The cinematic fields are declared further down but are reset here with the rest.
        bossCineAt = -1;
        cineFreed = false;
        CINE_SKIP.clear();
        bossSpawned = false;
        ARENA.clear();
        bossDead = false;
        warPhase = 0;
        BOSS.clear();
        bossLast = null;
        // The promoted boss bar is removed from players before the reference is dropped; otherwise
        // the bar would stay on their screens.
        if (promotedBar != null) promotedBar.m_7706_();
        promotedBar = null;
        monolith = null;
        guardianChest = null;
        guardianOpen = false;
        PLACED.clear();
        threatMult = 1.0;
        // Lifts global mutators only if this fortress imposed some.
        clearMutator();
        ALLY_IDS.clear();
        merchant = null;
        FIGHT.clear();
        fightReward = null;
    }

    /** Retire le mutateur posé pour cette forteresse, s'il y en a un. */
    private static void clearMutator() {
        // The flag is cleared before `HordeMutators.clear`, so a second call does nothing.
        if (!mutatorSet) return;
        mutatorSet = false;
        HordeMutators.clear();
    }

    /** Remet toute la partie à zéro (abandon ou fin de run). */
    public static void reset(MinecraftServer server) {
        // `BARS` is cleared only here and in the HUD refresh, not by `clearFortressState`.
        clearFortressState(server);
        for (net.minecraft.server.level.ServerBossEvent b : BARS.values()) b.m_7706_();
        BARS.clear();
    }

    private static ServerLevel level(MinecraftServer server) {
        // With a null server this returns null, and callers then skip their work.
        return server == null ? null : server.m_129880_(ConquestManager.DIM);
    }

    private static int floors() {
        // Number of floors below the summit; 0 when there is no fortress.
        return fort == null ? 0 : fort.gen.floorsCount;
    }

    /** À quel étage se trouve ce point (−1 hors de la forteresse ou sous les étages). */
    public static int floorAt(BlockPos p) {
        // Points outside the fortress box, or below local height 40, return -1.
        if (fort == null || !fort.box().m_82393_(p.m_123341_() + .5, p.m_123342_() + .5,
                p.m_123343_() + .5)) return -1;
        int ly = p.m_123342_() - fort.origin.m_123342_();
        if (ly < 40) return -1;
        // Example with 4 floors: local y 57 gives (57-40)/8 = 2, and local y 100 gives 7, capped
        // to 4, which is the summit.
        return Math.min(floors(), (ly - 40) / 8);
    }

    /** Ce point est dans le périmètre de la forteresse courante. */
    public static boolean inCurrentFortress(BlockPos p) {
        return fort != null && fort.box().m_82393_(p.m_123341_() + .5, p.m_123342_() + .5,
                p.m_123343_() + .5);
    }

    /** Emprise des salles du bâtiment, calculée une fois par forteresse. */
    private static int[] bldg;
    /**
     * Cache key compared by identity; the footprint is recomputed whenever `fort` changes.
     */
    private static ConquestFortress bldgFor;

    private static boolean inBuilding(BlockPos p) {
        if (fort == null) return false;
        if (bldgFor != fort) {
            // The min/max over all rooms gives the horizontal extent of the building across every
            // floor.
            int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
            for (FortressGen.Room r : fort.gen.rooms) {
                x0 = Math.min(x0, r.a0()); x1 = Math.max(x1, r.a1());
                z0 = Math.min(z0, r.b0()); z1 = Math.max(z1, r.b1());
            }
            bldg = new int[]{x0, x1, z0, z1};
            bldgFor = fort;
        }
        int lx = p.m_123341_() - fort.origin.m_123341_();
        int ly = p.m_123342_() - fort.origin.m_123342_();
        int lz = p.m_123343_() - fort.origin.m_123343_();
        // A two-block margin around the room extent counts as inside, limited to local height 40
        // and above.
        return lx >= bldg[0] - 2 && lx <= bldg[1] + 2 && lz >= bldg[2] - 2 && lz <= bldg[3] + 2
                && ly >= 40;
    }

    /**
     * La piste musicale pour ce joueur (null → aucune) : boss, jardin, salle piégée, autel actif
     * ou thème de la forteresse.
     */
    public static String musicContext(ServerPlayer p) {
        // The arena test comes before the fortress box test, so a player inside the arena (margin
        // 8) gets boss music wherever the arena lies.
        if (fort != null && arenaMode && bossSpawned && !bossDead
                && com.torlavel.horde.conquest.ConquestArenas.game() != null
                && com.torlavel.horde.conquest.ConquestArenas.game()
                    .contains(p.m_20185_(), p.m_20186_(), p.m_20189_(), 8))
            return fort.type == ConquestMap.Type.BOSS ? "warlord_boss" : "boss";
        // Outside the fortress box there is no track.
        if (fort == null || !fort.box().m_82393_(p.m_20185_(), p.m_20186_(),
                p.m_20189_())) return null;
        boolean war = fort.type == ConquestMap.Type.BOSS;
        // During a summit fight, anyone at the summit height band hears the boss theme, including
        // the warlord variant for BOSS fortresses.
        if (bossSpawned && !bossDead && floorAt(p.m_20183_()) >= floors())
            return war ? "warlord_boss" : "boss";
        // Garden music takes priority over the building test.
        if (com.torlavel.horde.conquest.ConquestGarden.inGarden(p)) return "garden";
        // Anywhere in the box but outside the building footprint, no track plays.
        if (!inBuilding(p.m_20183_())) return null;
        // Trap and active altar rooms of the current floor override the fortress theme; an altar
        // that has not started does not.
        if (floor >= 0 && floor < floors()) for (FortressGen.Room r : fort.gen.floors.get(floor).rooms) {
            if (r.kind == FortressGen.Kind.TRAP && inRoom(p, r, 0)) return "trap";
            if (r.kind == FortressGen.Kind.ALTAR && altarStarted && inRoom(p, r, 0)) return "altar";
        }
        // The default track is the warlord theme for BOSS fortresses, otherwise the theme-specific
        // fortress track.
        return war ? "warlord" : "fortress_" + fort.gen.theme.id;
    }

    /** L'étage de ce point est-il déjà terminé ? */
    public static boolean floorFinishedAt(BlockPos p) {
        // Summit points and points outside the fortress always count as unfinished.
        int k = floorAt(p);
        if (k < 0 || k >= floors()) return false;
        // A floor is finished if the run has moved past it, or if it is the current floor and its
        // objective is done.
        return k < floor || (k == floor && objDone);
    }

    /**
     * Local coordinates: y must be strictly between `y0` and `y0`+8, while the x and z bounds are
     * inclusive. Returns the first matching room.
     */
    private static FortressGen.Room roomAt(int x, int y, int z) {
        if (fort == null) return null;
        for (FortressGen.Room r : fort.gen.rooms)
            if (y > r.y0 && y < r.y0 + 8 && x >= r.a0() && x <= r.a1()
                    && z >= r.b0() && z <= r.b1()) return r;
        return null;
    }

    /**
     * Uses the entity's block coordinates relative to the fortress origin. The vertical band runs
     * from `y0` to `y0`+6 inclusive, and `margin` widens only x and z.
     */
    private static boolean inRoom(Entity e, FortressGen.Room r, int margin) {
        if (fort == null || r == null) return false;
        int x = e.m_146903_() - fort.origin.m_123341_();
        int y = e.m_146904_() - fort.origin.m_123342_();
        int z = e.m_146907_() - fort.origin.m_123343_();
        return y > r.y0 - 1 && y <= r.y0 + 6
                && x >= r.a0() - margin && x <= r.a1() + margin
                && z >= r.b0() - margin && z <= r.b1() + margin;
    }

    /**
     * World box from `y0` to `y0`+8, widened by `margin` horizontally. The +1 on the far corner
     * makes the last block column inclusive.
     */
    private static AABB roomBox(FortressGen.Room r, int margin) {
        BlockPos a = fort.world(r.a0() - margin, r.y0, r.b0() - margin);
        BlockPos b = fort.world(r.a1() + margin, r.y0 + 8, r.b1() + margin);
        return new AABB(a.m_123341_(), a.m_123342_(), a.m_123343_(),
                b.m_123341_() + 1, b.m_123342_() + 1, b.m_123343_() + 1);
    }

    /** Une case au sol libre dans la salle (près du centre si demandé). */
    static BlockPos spot(FortressGen.Room r, boolean nearCenter) {
        // Tries up to 40 random candidates and returns the block above a usable floor block with
        // two empty generated blocks above it, or null.
        FortressGen g = fort.gen;
        int y0 = r.y0;
        for (int i = 0; i < 40; i++) {
            int x, z;
            if (nearCenter) {
                // Near the centre, the first try is the exact centre, then the search square
                // grows: radius 1 for tries 1–3, 2 for tries 4–7, up to 10 on the last try.
                int rad = 1 + i / 4;
                x = r.cx + RNG.nextInt(2 * rad + 1) - rad;
                z = r.cz + RNG.nextInt(2 * rad + 1) - rad;
                if (i == 0) {
                    x = r.cx;
                    z = r.cz;
                }
            } else {
                // Off-centre picks stay one block inside the walls, from `a0`+1 to `a1`-1. The
                // `max(1, …)` keeps `nextInt` valid for rooms only one or two blocks wide.
                x = r.a0() + 1 + RNG.nextInt(Math.max(1, r.a1() - r.a0() - 1));
                z = r.b0() + 1 + RNG.nextInt(Math.max(1, r.b1() - r.b0() - 1));
            }
            // Near-centre candidates can fall outside the room when the radius exceeds half its
            // size; those are discarded.
            if (x < r.a0() || x > r.a1() || z < r.b0() || z > r.b1()) continue;
            if (r.kind == FortressGen.Kind.PRISONER && !nearCenter
                    && Math.abs(x - r.cx) <= 2 && Math.abs(z - r.cz) <= 2) continue; // la cage
            BlockState fl = g.get(x, y0, z);
            // The floor block must exist, must not be the excluded block, and must pass the state
            // check.
            if (fl == null || fl.m_60713_(Blocks.f_49991_) || !fl.m_280296_()) continue;
            // Headroom is checked in the generator's own data, so blocks placed in the world later
            // are not taken into account.
            if (g.get(x, y0 + 1, z) != null || g.get(x, y0 + 2, z) != null) continue;
            return fort.world(x, y0 + 1, z);
        }
        return null;
    }

    /** Point d'entrée au sol de l'étage courant (ou de l'îlot d'événement). */
    public static BlockPos entrancePoint() {
        // While an event isle is active, its arrival point takes priority over the fortress.
        if (com.torlavel.horde.conquest.EventIsle.arrival() != null)
            return com.torlavel.horde.conquest.EventIsle.arrival();
        if (fort == null) return null;
        // Before the first floor starts, the entrance of floor 0 is used.
        int k = Math.max(0, floor);
        // At the summit, the entrance is six blocks +z from the summit centre, one above the
        // platform.
        if (k >= floors()) return fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ + 6);
        FortressGen.Room r = fort.gen.floors.get(k).room(FortressGen.Kind.ENTRANCE);
        // Falls back to the fortress arrival point when the floor has no entrance room.
        if (r == null) return fort.arrivalPoint();
        BlockPos s = spot(r, true);
        // If no free spot is found, the room centre one block above the floor is used unchecked.
        return s != null ? s : fort.world(r.cx, r.y0 + 1, r.cz);
    }

    /** Point de rappel : près du monolithe s'il est posé, sinon l'entrée. */
    public static BlockPos recallPoint() {
        // Three blocks -z from the monolith.
        if (monolith != null) return monolith.m_7918_(0, 0, -3);
        return entrancePoint();
    }

    /* ---------------- tick ---------------- */

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase of the server tick is used, and only while a fortress exists.
        if (e.phase != TickEvent.Phase.END || fort == null) return;
        // Nothing runs before the fortress is built or outside the RUN phase.
        if (ConquestManager.phase() != ConquestManager.Phase.RUN || !fort.built) return;
        MinecraftServer server = e.getServer();
        ServerLevel l = level(server);
        if (l == null) return;
        long now = server.m_129921_();

        // Trap tiles and dispensers run every 5 ticks. Everything below runs only every 10; at
        // tick 15, for example, traps run and the rest is skipped.
        if (now % 5 == 0) traps(l, now);
        if (now % 10 != 0) return;

        // Combat événementiel : à la dernière unité tombée, la récompense.
        if (!FIGHT.isEmpty() && prune(l, FIGHT) == 0) {
            // The reward is taken and cleared before it runs, so a reward that starts a new fight
            // keeps the newly set callback.
            Runnable r = fightReward;
            fightReward = null;
            for (ServerPlayer p : l.m_6907_()) p.m_213846_(WSLang.c("conquest.fight_won"));
            if (r != null) r.run();
        }

        // Only living, non-spectating members of the run count.
        List<ServerPlayer> team = team(server);
        // L'étage suivant démarre quand un membre du groupe y entre (ou monte au sommet).
        int next = floor < 0 ? 0 : (objDone ? floor + 1 : -99);
        if (next >= 0 && next <= floors()) for (ServerPlayer p : team) {
            // Real floors need a member inside one of their rooms; the summit needs a member
            // within the summit radius.
            boolean go = next < floors() ? enteredFloor(p, next) : onSummit(p);
            if (go) {
                // Only one floor can start per pass.
                startFloor(l, next);
                break;
            }
        }

        // The objective runs only while the current floor is unfinished.
        if (floor >= 0 && floor < floors() && !objDone) objective(l, team, now);
        // The summit logic runs on every 10-tick pass once the summit floor has started, including
        // after the boss is dead.
        if (floor == floors()) summit(l, team, now);

        ConquestGarden.tick(l, team);

        // The HUD refreshes every 20 ticks; the minimap is sent on every 10-tick pass.
        if (now % 20 == 0) hud(server, l);
        minimap(l, team);
    }

    /**
     * Unlike `ConquestEvents.team`, this lists members alive and not spectating in the conquest
     * level.
     */
    private static List<ServerPlayer> team(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level(server).m_6907_())
            if (com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_())
                    && p.m_6084_() && !p.m_5833_()) out.add(p);
        return out;
    }

    private static boolean enteredFloor(ServerPlayer p, int k) {
        // Being in the floor's height band is not enough; the player must also stand inside one of
        // that floor's room footprints.
        if (floorAt(p.m_20183_()) != k) return false;
        for (FortressGen.Room r : fort.gen.floors.get(k).rooms) if (inRoom(p, r, 0)) return true;
        return false;
    }

    /**
     * Requires the summit height band and a horizontal distance from the summit centre of at most
     * `summitR`+1.
     */
    private static boolean onSummit(ServerPlayer p) {
        if (floorAt(p.m_20183_()) != floors()) return false;
        BlockPos c = fort.summit();
        return Math.hypot(p.m_20185_() - c.m_123341_() - .5, p.m_20189_() - c.m_123343_() - .5)
                <= fort.gen.summitR + 1.0;
    }

    /** Démarre l'étage k : unités selon le budget et l'objectif, ou le sommet et son boss. */
    private static void startFloor(ServerLevel l, int k) {
        // All per-floor state is reset here; fortress-wide state such as `ALL`, the boss fields
        // and `PLACED` is kept.
        floor = k;
        // Minimap discovery restarts on each floor.
        SEEN.clear();
        OPENED.clear();
        // The entrance room starts out revealed on the minimap.
        if (fort != null && k < floors()) {
            // La salle d'entrée est visible d'emblée.
            FortressGen.Room en = fort.gen.floors.get(k).room(FortressGen.Kind.ENTRANCE);
            if (en != null) SEEN.add(en);
        }
        objDone = false;
        UNITS.clear();
        unitsAtStart = 0;
        elite = null;
        captive = null;
        captiveFreed = false;
        altarStarted = false;
        altarWave = 0;
        ALTAR.clear();
        timerEnd = -1;
        timerLost = false;

        // At least one player is assumed, so budgets never drop to zero for an empty team.
        int players = Math.max(1, team(l.m_7654_()).size());

        // Le boss est tiré et son arène préparée deux étages à l'avance.
        if (k >= floors() - 2) prepareArena(l);

        // Starting the summit spawns no floor units: either arena mode starts, or the cinematic is
        // scheduled.
        if (k >= floors()) {
            com.torlavel.horde.conquest.ConquestArenas.Job aj =
                    com.torlavel.horde.conquest.ConquestArenas.game();
            // A usable arena switches the summit to portal mode. `bossAt` stays unset because
            // `arenaTick` drives the fight.
            if (aj != null && !aj.failed) {
                arenaMode = true;
                boolean war = fort.type == ConquestMap.Type.BOSS;
                for (ServerPlayer p : l.m_6907_()) {
                    p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                            WSLang.c(war ? "conquest.arena.title_warlord" : "conquest.arena.title_guardian")));
                    p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(WSLang.c("conquest.arena.sub")));
                }
                l.m_5594_(null, fort.summit(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1f, .8f);
                return;
            }
            // Without an arena, the cinematic starts 60 ticks (3 s) after the summit is reached.
            bossAt = l.m_7654_().m_129921_() + 60;
            for (ServerPlayer p : l.m_6907_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(WSLang.c("conquest.summit_title")));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(WSLang.c("conquest.summit_sub")));
            }
            l.m_5594_(null, fort.summit(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.2f, .7f);
            return;
        }

        // From here on, k is a real floor.
        FortressGen.Floor fl = fort.gen.floors.get(k);
        // Example: a base budget of 40 with a threat multiplier of 1.8 gives 72 points to spend on
        // units.
        double budget = ConquestRules.budget(fort.n, k, players) * threatMult;
        // Living allies are moved to the new floor's entrance before anything spawns.
        moveAllies(l);
        int vw = ConquestRules.virtualWave(fort.n, k);

        switch (fl.objective) {
            case CLEAR -> spawnFloor(l, fl, budget, null, 0);
            case TIMED -> {
                spawnFloor(l, fl, budget, null, 0);
                com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c =
                        com.torlavel.horde.conquest.ConquestRules.cfg();
                // Example: 60 s base plus 15 s per room over 6 rooms gives 150 s, i.e. 3000 ticks
                // after the floor starts.
                timerEnd = l.m_7654_().m_129921_() + 20L
                        * (c.timedBaseSeconds
                                + c.timedPerRoomSeconds * fl.rooms.size());
            }
            case ELITE -> {
                // ELITE floors get 70% of the budget as normal units, plus the hunt target in the
                // elite room.
                spawnFloor(l, fl, budget * .7, null, 0);
                spawnHunt(l, fl, budget, vw);
            }
            case ALTAR -> spawnFloor(l, fl, budget * .6, null, 0);
            case PRISONER -> {
                // PRISONER floors spend 80% of the budget, and 30% of that goes to guards in the
                // prisoner room.
                spawnFloor(l, fl, budget * .8, fl.room(FortressGen.Kind.PRISONER), 0.3);
                spawnCaptive(l, fl);
            }
            case TRAP -> spawnFloor(l, fl, budget * .6, null, 0);
        }
        // A nemesis, if any, joins `UNITS`, so CLEAR and TIMED floors also require killing it.
        java.util.UUID nemesis =
                com.torlavel.horde.conquest.ConquestNemesis.onFloorStart(l, fort, k);
        if (nemesis != null) UNITS.add(nemesis);
        // Taken after every spawn so that the HUD total includes the nemesis.
        unitsAtStart = UNITS.size();

        // The standards system receives this floor's hidden spots; a scout from the prisoner
        // system adds markers on the same spots.
        com.torlavel.horde.conquest.ConquestStandards.onFloorStart(
                l.m_7654_(), secrets(k));
        if (com.torlavel.horde.conquest.ConquestPrisoner.scout())
            com.torlavel.horde.conquest.ConquestStandards.scoutFlair(
                    l.m_7654_(), secrets(k));
        RiftRelics.onWaveStart(l.m_7654_());

        // Builds the key "conquest.obj.<objective in lower case>.long".
        Component obj = WSLang.c("conquest.obj." + fl.objective.name().toLowerCase(Locale.ROOT) + ".long");
        for (ServerPlayer p : l.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    WSLang.c("conquest.floor_title", k + 1, floors())));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(obj));
        }
        com.torlavel.network.EventFeedPacket.toAll(l.m_7654_(),
                WSLang.c("conquest.floor_feed", k + 1, obj.getString()),
                "minecraft:iron_sword", 0xFF6FB7FF, false);
        // The log reports the floor one-based, and the unit count includes the nemesis.
        TorlaVelMod.LOGGER.info("[Conquête] Forteresse {}, étage {} : {} ({} monstres, budget {}).",
                fort.n, k + 1, fl.objective, UNITS.size(), (int) budget);
    }

    /** Répartit le budget sur les salles à monstres (pondérées par surface), avec une salle ciblée optionnelle. */
    private static void spawnFloor(ServerLevel l, FortressGen.Floor fl, double budget,
                                   FortressGen.Room focus, double focusShare) {
        // Altar, prisoner, elite and trap rooms have their own spawns. Other rooms qualify only if
        // their monster share is positive.
        List<FortressGen.Room> rooms = new ArrayList<>();
        for (FortressGen.Room r : fl.rooms) {
            switch (r.kind) { // ces salles ont leurs propres spawns
                case ALTAR, PRISONER, ELITE, TRAP -> { }
                default -> {
                    if (ConquestRooms.monsterShare(r.kind) > 0) rooms.add(r);
                }
            }
        }
        // With no room and no focus room there is nowhere to spawn, so the budget is not spent.
        if (rooms.isEmpty() && focus == null) return;
        int vw = ConquestRules.virtualWave(fort.n, fl.k);
        List<HordeEntity> pool = ConquestRules.pool(vw);
        com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // At least one unit per floor is allowed even if the configuration says 0.
        int cap = Math.max(1, c.maxUnitsPerFloor);
        // The base elite chance per unit is scaled by the pact's elite multiplier.
        double eliteCh = ConquestRules.eliteChance(fort.n) * com.torlavel.horde.conquest.ConquestPacts.eliteMult();
        double left = budget;
        // The focus share is carved out first. Example: budget 100 with share 0.3 gives 30 for the
        // focus room and 70 for the rest.
        double focusLeft = focus != null ? budget * focusShare : 0;
        left -= focusLeft;
        List<LivingEntity> spawned = new ArrayList<>();
        double spent = 0;
        int guard = 0;
        // La part ciblée est dépensée d'abord ; si rien n'y rentre, elle est abandonnée.
        while (spawned.size() < cap && guard++ < 400) {
            // The focus budget is spent while at least 1 point of it remains; only then does
            // general spending start.
            boolean inFocus = focusLeft >= 1;
            double b = inFocus ? focusLeft : left;
            if (b < 1 || (!inFocus && rooms.isEmpty())) break;
            List<HordeEntity> ok = new ArrayList<>();
            for (HordeEntity t : pool) if (ConquestRules.cost(t) <= b) ok.add(t);
            // If the focus room cannot afford any type, its remainder is dropped rather than
            // returned to the general budget.
            if (ok.isEmpty()) {
                if (inFocus) {
                    focusLeft = 0;
                    continue;
                }
                break;
            }
            HordeEntity t = ok.get(RNG.nextInt(ok.size()));
            int cost = ConquestRules.cost(t);
            // The cost is charged before the spot search, so a unit with no free spot still uses
            // budget.
            if (inFocus) focusLeft -= cost;
            else left -= cost;
            spent += cost;
            FortressGen.Room r = inFocus ? focus : pickRoom(rooms);
            BlockPos at = spot(r, false);
            if (at == null) continue;
            boolean isElite = RNG.nextDouble() < eliteCh;
            // Elites get the configured health and damage multipliers on top of the fortress
            // scaling.
            LivingEntity le = spawnUnit(l, t, at, isElite ? eliteHp() : 1.0, isElite ? eliteDmg() : 1.0, isElite);
            if (le != null) {
                spawned.add(le);
                UNITS.add(le.m_20148_());
            }
        }
        // Plafond d'unités atteint : le budget restant renforce les unités posées.
        double rest = Math.max(0, left) + Math.max(0, focusLeft);
        // If the cap is hit with budget left, every spawned unit gets the leftover ratio as a
        // health factor. Example: 60 spent and 30 left gives 1.5, passed in the slot `spawnUnit`
        // uses for health.
        if (spawned.size() >= cap && spent > 0 && rest > 0) {
            double bonus = 1 + rest / spent;
            for (LivingEntity le : spawned) {
                com.torlavel.horde.conquest.ConquestRules.scale(le, 1, bonus, 1);
            }
        }
    }

    /**
     * The weight of each room is area times monster share. Example: a 10×10 room at share 1.0
     * against a 5×6 room at 0.5 gives weights 100 and 15, so the first is picked about 87% of the
     * time.
     */
    private static FortressGen.Room pickRoom(List<FortressGen.Room> rooms) {
        double total = 0;
        for (FortressGen.Room r : rooms) total += r.sx * r.sz * ConquestRooms.monsterShare(r.kind);
        // The `1e-9` floor keeps the roll defined when all weights are zero.
        double x = RNG.nextDouble() * Math.max(1e-9, total);
        for (FortressGen.Room r : rooms) {
            x -= r.sx * r.sz * ConquestRooms.monsterShare(r.kind);
            if (x < 0) return r;
        }
        // Reached only when rounding leaves x at or above zero after the last room.
        return rooms.get(rooms.size() - 1);
    }

    /**
     * Une unité à un endroit précis, mise à l'échelle de la forteresse et marquée. {@code hpMult} et
     * {@code dmgMult} s'ajoutent à cette mise à l'échelle.
     */
    static LivingEntity spawnUnit(ServerLevel l, HordeEntity t, BlockPos at, double hpMult,
                                   double dmgMult, boolean isElite) {
        // The player count is passed to the horde spawner so that it can scale the spawn.
        int players = Math.max(1, team(l.m_7654_()).size());
        Entity e = HordeSpawner.spawnOne(l, t, at, players);
        // An entity that is not a LivingEntity is removed at once and reported as a failure.
        if (!(e instanceof LivingEntity le)) {
            if (e != null) e.m_146870_();
            return null;
        }
        // Cursed fortresses multiply health by `cursedHp` on top of the caller's multiplier.
        ConquestRules.scale(le, fort.n, hpMult
                * (fort.curse != null ? ConquestRules.cfg().cursedHp : 1.0), dmgMult);
        // These tags are how other systems recognise horde and conquest units.
        le.getPersistentData().m_128379_("ws_horde_unit", true);
        le.getPersistentData().m_128379_("ws_conquest_unit", true);
        // Elites get random skills from the elite list, the elite tag and a gold star before their
        // name.
        if (isElite) {
            giveSkills(le, ConquestRules.cfg().eliteSkills, eliteSkillCount());
            le.getPersistentData().m_128379_("ws_elite", true);
            le.m_6593_(net.minecraft.network.chat.Component.m_237113_("★ ").m_7220_(le.m_7755_())
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            le.m_20340_(true);
        }
        // Every unit spawned this way joins `ALL`, which is how `onUnitDeath` knows to roll for
        // seals.
        ALL.add(le.m_20148_());
        return le;
    }

    /** La cible de l'étage : le monstre le plus coûteux de la pool, lourdement renforcé. */
    private static void spawnHunt(ServerLevel l, FortressGen.Floor fl, double budget, int vw) {
        // Without an elite room the floor gets no target, and the ELITE objective completes at the
        // next check.
        FortressGen.Room r = fl.room(FortressGen.Kind.ELITE);
        if (r == null) return;
        List<HordeEntity> pool = ConquestRules.pool(vw);
        HordeEntity best = null;
        // Takes the costliest type in the pool; on ties the first one found is kept.
        for (HordeEntity t : pool) if (best == null || ConquestRules.cost(t) > ConquestRules.cost(best)) best = t;
        BlockPos at = spot(r, true);
        if (best == null || at == null) return;
        com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c =
                com.torlavel.horde.conquest.ConquestRules.cfg();
        // Spawned as a non-elite and then tagged by hand, so it skips the random elite skills and
        // gets one more than an elite instead.
        LivingEntity le = spawnUnit(l, best, at, c.huntHpMult, c.huntDamageMult, false);
        if (le == null) return;
        le.m_6593_(com.torlavel.i18n.WSLang.c("conquest.hunt_name",
                le.m_6095_().m_20676_().getString()).m_6881_()
                .m_130940_(net.minecraft.ChatFormatting.RED));
        le.m_20340_(true);
        // Applies the same effect the objective uses to show the last units through walls,
        // permanent and without particles.
        le.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19619_, Integer.MAX_VALUE, 0, false, false));
        le.getPersistentData().m_128379_("ws_elite", true);
        giveSkills(le, c.eliteSkills, eliteSkillCount() + 1);
        elite = le.m_20148_();
    }

    /** Donne à l'entité {@code count} compétences tirées au hasard dans la liste. */
    private static void giveSkills(LivingEntity le, List<String> pool, int count) {
        // A null or empty pool, or a non-positive count, gives no skills.
        if (pool == null || pool.isEmpty() || count <= 0) return;
        // The shuffle works on a copy, so the configured list keeps its order. A count of 99 means
        // "all listed skills".
        List<String> p = new ArrayList<>(pool);
        java.util.Collections.shuffle(p, RNG);
        com.torlavel.horde.skill.SkillManager.registerUnitSkills(le.m_20148_(), le.m_7755_().getString(),
                p.subList(0, Math.min(count, p.size())), null);
    }

    private static int guardianSkillCount() {
        com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c =
                com.torlavel.horde.conquest.ConquestRules.cfg();
        // Example: base 2, thresholds 5 and 10, fortress 7 gives 2+1+0 = 3 skills.
        return Math.max(0, c.guardianSkillBase)
                + (fort.n >= c.guardianSkillUp1 ? 1 : 0)
                + (fort.n >= c.guardianSkillUp2 ? 1 : 0);
    }

    private static int eliteSkillCount() {
        com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c =
                com.torlavel.horde.conquest.ConquestRules.cfg();
        // Fortresses from `eliteSkillLateFrom` onward use the late count; negative values are
        // clamped to 0.
        return Math.max(0, fort.n >= c.eliteSkillLateFrom ? c.eliteSkillCountLate : c.eliteSkillCount);
    }

    private static double eliteHp() {
        return com.torlavel.horde.conquest.ConquestRules.cfg().eliteHpMult;
    }
    private static double eliteDmg() {
        return com.torlavel.horde.conquest.ConquestRules.cfg().eliteDamageMult;
    }

    /** Le prisonnier : un villageois sans IA ni dégâts, libérable par clic. */
    private static void spawnCaptive(ServerLevel l, FortressGen.Floor fl) {
        FortressGen.Room r = fl.room(FortressGen.Kind.PRISONER);
        if (r == null) return;
        // If the villager cannot be created, the floor has no captive and completes at the next
        // objective check.
        Villager v = EntityType.f_20492_.m_20615_(l);
        if (v == null) return;
        BlockPos at = fort.world(r.cx, r.y0 + 1, r.cz);
        v.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5,
                RNG.nextFloat() * 360, 0);
        // The calls on the villager before naming it are the ones the doc comment describes as
        // removing its AI and damage.
        v.m_21557_(true);
        v.m_20331_(true);
        v.m_21530_();
        v.m_6593_(WSLang.c("conquest.captive_name"));
        v.m_20340_(true);
        v.getPersistentData().m_128379_("ws_conquest_captive", true);
        v.getPersistentData().m_128379_("ws_horde_unit", true);
        net.minecraft.world.entity.Entity placed = com.torlavel.horde.merchant.WsVillagers.summon(l, v);
        // On suit l'entité réellement placée si summon() en renvoie une.
        captive = placed != null ? placed.m_20148_()
                : v.m_20148_();
    }

    /* ---------------- objectifs ---------------- */

    private static boolean dead(ServerLevel l, UUID id) {
        // An entity that cannot be found counts as dead, as do unloaded ones.
        net.minecraft.world.entity.Entity e = com.torlavel.horde.merchant.WsVillagers.find(l, id);
        return e == null || !e.m_6084_();
    }

    /**
     * Removes dead and missing units in place and returns how many remain.
     */
    private static int prune(ServerLevel l, Set<UUID> s) {
        s.removeIf(id -> dead(l, id));
        return s.size();
    }

    private static void objective(ServerLevel l, List<ServerPlayer> team, long now) {
        FortressGen.Floor fl = fort.gen.floors.get(floor);
        // Pruning on every check keeps `UNITS` to the living, which the HUD counter and the gate
        // and cage guards rely on.
        int left = prune(l, UNITS);

        switch (fl.objective) {
            case CLEAR -> {
                // CLEAR completes as soon as every tracked unit is gone.
                if (left == 0) completeFloor(l);
            }
            case TIMED -> {
                // The deadline is checked only once a timer is set, and the loss is announced a
                // single time.
                if (!timerLost && timerEnd > 0 && now > timerEnd) {
                    timerLost = true;
                    for (ServerPlayer p : l.m_6907_()) p.m_213846_(WSLang.c("conquest.timed_lost"));
                    l.m_5594_(null, entrancePoint(), SoundEvents.f_11699_, SoundSource.MASTER, 1, .5f);
                }
                if (left == 0) {
                    // A late clear still completes the floor, but without the bonus chest.
                    if (!timerLost) bonusChest(l, fl);
                    completeFloor(l);
                }
            }
            case ELITE -> {
                // Completes when the hunt target dies or is missing.
                if (elite == null || dead(l, elite)) completeFloor(l);
            }
            case ALTAR -> altar(l, fl, team, now);
            case PRISONER -> {
                // A null captive, for example when there is no prisoner room, completes the floor
                // at once; otherwise it waits for `tryFree`.
                if (captive == null || captiveFreed) completeFloor(l);
                else if (now % 20 == 0) {
                    net.minecraft.world.entity.Entity v = l.m_8791_(captive);
                    if (v != null) l.m_8767_(ParticleTypes.f_123748_,
                            v.m_20185_(), v.m_20186_() + 2.2, v.m_20189_(), 2, .3, .2, .3, 0);
                }
            }
            case TRAP -> {
                // A TRAP floor without a trap room completes immediately.
                FortressGen.Room r = fl.room(FortressGen.Kind.TRAP);
                if (r == null) { completeFloor(l); return; }
                // The pressure spot is the room centre raised two blocks above the room floor.
                BlockPos c = fort.world(r.cx, r.y0 + 2, r.cz);
                if (now % 20 == 0)
                    l.m_8767_(ParticleTypes.f_123810_, c.m_123341_() + .5, c.m_123342_() + .5,
                            c.m_123343_() + .5, 6, .6, 1.2, .6, .01);
                ServerPlayer on = null;
                // A player counts as on the spot within 1.6 blocks on x and z, from 0.2 below to 2
                // above that height.
                for (ServerPlayer p : team)
                    if (Math.abs(p.m_20185_() - c.m_123341_() - .5) < 1.6
                            && Math.abs(p.m_20189_() - c.m_123343_() - .5) < 1.6
                            && p.m_20186_() >= c.m_123342_() - .2
                            && p.m_20186_() < c.m_123342_() + 2) {
                        on = p;
                        break;
                    }
                // Stepping off resets the hold, and the team is told only if a hold was running.
                if (on == null) {
                    if (trapHold >= 0)
                        for (ServerPlayer p : team)
                            p.m_5661_(WSLang.c("conquest.trap.hold_lost"), true);
                    trapHold = -1;
                    break;
                }
                if (trapHold < 0) trapHold = now;
                long held = now - trapHold;
                // Example: `held` = 10 gives ceil(50/20) = 3 s left, and `held` = 40 gives 1 s.
                int secs = (int) Math.ceil((TRAP_HOLD_TICKS - held) / 20.0);
                for (ServerPlayer p : team)
                    p.m_5661_(WSLang.c("conquest.trap.hold", Math.max(0, secs)), true);
                if (now % 10 == 0)
                    l.m_8767_(ParticleTypes.f_123809_, c.m_123341_() + .5, c.m_123342_() + 1,
                            c.m_123343_() + .5, 20, .8, .8, .8, .4);
                // Holding for the full 60 ticks completes the floor and clears the hold.
                if (held >= TRAP_HOLD_TICKS) {
                    trapHold = -1;
                    completeFloor(l);
                }
            }
        }

        // Les trois dernières unités d'un étage à nettoyer deviennent visibles à travers les murs.
        if (!objDone && now % 40 == 0
                && (fl.objective == FortressGen.Objective.CLEAR || fl.objective == FortressGen.Objective.TIMED)
                && left > 0 && left <= 3)
            for (UUID id : UNITS)
                if (l.m_8791_(id) instanceof LivingEntity le)
                    le.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19619_, 60, 0, false, false));
    }

    /** Pulsation de l'autel actif : halo au-dessus du centre, plus rapide et plus large à chaque vague. */
    private static void altarPulse(ServerLevel l, FortressGen.Room r, long now) {
        // Wave 0, before the first spawn, is treated as wave 1.
        int w = Math.max(1, altarWave);
        // Because the altar runs only on ticks divisible by 10, the pulse fires on multiples of
        // lcm(10, period): wave 1 (period 18) every 90 ticks, wave 2 (14) every 70, wave 3 (10)
        // every 10.
        int period = Math.max(5, 22 - w * 4); // se resserre à chaque vague, au moins 5 ticks
        if (now % period != 0) return;
        BlockPos c = fort.world(r.cx, r.y0 + 4, r.cz);
        double x = c.m_123341_() + .5, y = c.m_123342_() + .5, z = c.m_123343_() + .5;
        org.joml.Vector3f glow = new org.joml.Vector3f(.75f, .35f, 1f);
        // Example: wave 2 gives a ring of radius 1.5 built from 20 dust particles.
        double rad = 0.8 + w * 0.35;
        for (int i = 0; i < 12 + w * 4; i++) {
            double a = Math.PI * 2 * i / (12 + w * 4);
            l.m_8767_(new net.minecraft.core.particles.DustParticleOptions(glow, 1.2f + w * .2f),
                    x + Math.cos(a) * rad, y, z + Math.sin(a) * rad, 1, 0, 0, 0, 0);
        }
        l.m_8767_(ParticleTypes.f_123809_, x, y + .5, z, 6 + w * 6, .5, .5, .5, .5 + w * .2);
        // The sound plays on multiples of three periods, so it is rarer than the ring, e.g. every
        // 270 ticks on wave 1.
        if (now % (period * 3) == 0)
            l.m_5594_(null, c, SoundEvents.f_11737_, SoundSource.BLOCKS,
                    0.6f + w * .2f, 0.6f + w * .1f);
    }

    /** L'autel : plusieurs vagues invoquées aux coins de la salle une fois un joueur entré. */
    private static void altar(ServerLevel l, FortressGen.Floor fl, List<ServerPlayer> team, long now) {
        FortressGen.Room r = fl.room(FortressGen.Kind.ALTAR);
        // An ALTAR floor without an altar room completes immediately.
        if (r == null) { completeFloor(l); return; }

        com.torlavel.config.model.HordeConfigMultiData.ConquestSettings c =
                com.torlavel.horde.conquest.ConquestRules.cfg();
        // At least one wave, even if configured as 0.
        int waves = Math.max(1, c.altarWaves);

        // Until it starts, the rune above the altar glows every 20 ticks and the first team member
        // inside the room triggers wave 1 on the same pass.
        if (!altarStarted) {
            BlockPos rune = fort.world(r.cx, r.y0 + 4, r.cz);
            if (now % 20 == 0)
                l.m_8767_(ParticleTypes.f_123809_, rune.m_123341_() + .5, rune.m_123342_() + 1,
                        rune.m_123343_() + .5, 20, .5, .5, .5, .5);
            for (ServerPlayer p : team) if (inRoom(p, r, 0)) {
                altarStarted = true;
                altarNextAt = now; // première vague tout de suite
                break;
            }
            if (altarStarted) for (ServerPlayer p : l.m_6907_())
                p.m_213846_(WSLang.c("conquest.altar_start", waves));
            return;
        }

        // The pulse runs on every pass once the altar is active, even between waves.
        altarPulse(l, r, now);

        // La vague tient tant qu'une de ses unités vit.
        if (prune(l, ALTAR) > 0) return;

        // Checked before scheduling a pause, so the floor completes as soon as the last wave is
        // dead.
        if (altarWave >= waves) {
            completeFloor(l);
            return;
        }

        // After a beaten wave `altarNextAt` is -1. The first pass after the kill schedules the
        // next wave 60 ticks later, and the passes after that wait for it.
        if (altarNextAt < 0) { // vague vaincue : pause de 3 s avant la suivante
            altarNextAt = now + 60;
            return;
        }
        if (now < altarNextAt) return;
        altarNextAt = -1;
        // The counter is raised before spawning, so the message and particles below already show
        // the new wave number.
        altarWave++;

        // Each wave gets the full floor budget times `altarWaveBudget`, independent of
        // `threatMult`.
        double budget = ConquestRules.budget(fort.n, floor, Math.max(1, team.size())) * c.altarWaveBudget;
        List<HordeEntity> pool = ConquestRules.pool(ConquestRules.virtualWave(fort.n, floor));
        // The four spawn corners sit one block inside the room walls.
        int[][] corners = {{r.a0() + 1, r.b0() + 1}, {r.a1() - 1, r.b0() + 1},
                {r.a0() + 1, r.b1() - 1}, {r.a1() - 1, r.b1() - 1}};
        int i = 0, guard = 0;
        // Spawning stops when no type fits the remaining budget, or after 100 picks.
        while (budget >= 1.0 && guard++ < 100) {
            List<HordeEntity> ok = new ArrayList<>();
            for (HordeEntity t : pool) if (ConquestRules.cost(t) <= budget) ok.add(t);
            if (ok.isEmpty()) break;
            HordeEntity t = ok.get(RNG.nextInt(ok.size()));
            budget -= ConquestRules.cost(t);
            // Units go round the corners in turn: unit 5 of a wave, index 4, lands on the first
            // corner again.
            int[] cn = corners[(i++) % 4];
            BlockPos at = fort.world(cn[0], r.y0 + 1, cn[1]);
            l.m_8767_(ParticleTypes.f_123789_, at.m_123341_() + .5, at.m_123342_() + 1, at.m_123343_() + .5, 20, .3, .8, .3, .05);
            LivingEntity le = spawnUnit(l, t, at, 1.0, 1.0, false);
            // Units that fail to spawn still used their cost.
            if (le != null) { ALTAR.add(le.m_20148_()); ConquestFx.rise(l, le, 20); }
        }
        l.m_5594_(null, fort.world(r.cx, r.y0 + 1, r.cz), SoundEvents.f_11868_, SoundSource.HOSTILE, 1.2f, .8f);
        BlockPos rune = fort.world(r.cx, r.y0 + 4, r.cz);
        l.m_8767_(ParticleTypes.f_123810_, rune.m_123341_() + .5, rune.m_123342_() + .5,
                rune.m_123343_() + .5, 30 + altarWave * 15, .3, .3, .3,
                .15 + altarWave * .05);
        l.m_5594_(null, rune, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.5f, 0.6f + altarWave * .1f);
        for (ServerPlayer p : l.m_6907_())
            p.m_5661_(WSLang.c("conquest.altar_wave", altarWave, waves), true);
    }

    /** Coffre bonus de l'étage chronométré réussi, posé dans la salle de l'escalier. */
    private static void bonusChest(ServerLevel l, FortressGen.Floor fl) {
        // Without a stairs room or a free spot, no chest is placed, but `objective` still
        // completes the floor.
        FortressGen.Room r = fl.room(FortressGen.Kind.STAIRS);
        if (r == null) return;
        BlockPos at = spot(r, true);
        if (at == null) return;
        l.m_7731_(at, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, net.minecraft.core.Direction.SOUTH),
                3);
        if (l.m_7702_(at) instanceof Container ct) {
            ConquestLoot.fill(ct, fort.n, ConquestLoot.Chest.BONUS, RNG);
            com.torlavel.horde.conquest.ConquestChests.track(ct, at,
                    ConquestLoot.Chest.BONUS, fort.n, false);
        }
        l.m_8767_(ParticleTypes.f_123767_, at.m_123341_() + .5, at.m_123342_() + 1, at.m_123343_() + .5, 30, .4, .5, .4, .2);
        for (ServerPlayer p : l.m_6907_()) p.m_213846_(WSLang.c("conquest.timed_won"));
    }

    /** L'étage est terminé : portes et grille de l'escalier ouvertes, bénédiction proposée. */
    private static void completeFloor(ServerLevel l) {
        // This guard makes completion idempotent and ignores calls outside real floors or before
        // the first one.
        if (objDone || floor < 0 || floor >= floors()) return;
        objDone = true;
        FortressGen.Floor fl = fort.gen.floors.get(floor);

        // Every gate of the floor opens, not only those along a path.
        for (FortressGen.Gate g : fl.gates) openGate(l, g);

        // La grille qui ferme l'accès à l'étage suivant disparaît.
        List<BlockPos> lockGone = new ArrayList<>();
        // Only lock positions that still hold bars are cleared; the sound plays at the middle of
        // the removed list.
        for (int[] b : fl.lock) {
            BlockPos p = fort.world(b[0], b[1], b[2]);
            if (l.m_8055_(p).m_60713_(Blocks.f_50183_)) {
                l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                lockGone.add(p);
            }
        }
        if (!lockGone.isEmpty()) {
            BlockPos p = lockGone.get(lockGone.size() / 2);
            l.m_5594_(null, p, SoundEvents.f_12056_, SoundSource.BLOCKS, 1.5f, 0.6f);
            com.torlavel.horde.conquest.ConquestFx.lockLift(l, lockGone);
        }

        // The last real floor gets its own message, since the next step is the summit.
        boolean last = floor == floors() - 1;
        for (ServerPlayer p : l.m_6907_()) {
            p.m_213846_(WSLang.c(last ? "conquest.floor_done_last" : "conquest.floor_done", floor + 1));
            // Plays the second entry of that sound list to each player.
            p.m_6330_(SoundEvents.f_215702_.get(1).m_203334_(),
                    net.minecraft.sounds.SoundSource.MASTER, 0.7f, 1f);
        }

        // Bénédiction d'étage, sauf si la configuration ou un pacte la coupe.
        int vw = ConquestRules.virtualWave(fort.n, floor) + ConquestRules.blessInt("floorBonus", 0);
        // Example: virtual wave 12 with a floor bonus of 2 on a Sanctuary fortress gives 24 for
        // the blessing menu.
        vw += blessBoost(fort.type);
        // The menu opens only for members of the run, and only if both the configuration and the
        // active pact allow it.
        if (ConquestRules.blessBool("floorBlessing", true)
                && !com.torlavel.horde.conquest.ConquestPacts.noFloorBlessing())
            for (ServerPlayer p : l.m_6907_())
                if (ConquestManager.member(p.m_20148_())) RogueUpgradeManager.openMenu(p, vw);
    }

    /* ---------------- salles piégées ---------------- */

    private static void traps(ServerLevel l, long now) {
        // This runs every 5 ticks from `onTick`, independent of the 10-tick objective pass.
        if (fort == null) return;
        // Les dalles piégées échues s'effondrent.
        if (!CRUMBLING.isEmpty()) {
            // Deadlines are checked only every 5 ticks. A tile marked at tick 5k with a 12-tick
            // delay therefore collapses at 5k+15, 0.75 s later.
            java.util.Iterator<java.util.Map.Entry<BlockPos, Long>> it = CRUMBLING.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<BlockPos, Long> en = it.next();
                if (now < en.getValue()) continue;
                it.remove();
                l.m_7731_(en.getKey(), Blocks.f_50016_.m_49966_(), 3);
                // The collapsed tile is queued to come back 100 ticks after it actually fell.
                REFORM.put(en.getKey(), now + 100L); // la dalle se reforme après 5 s
                l.m_5594_(null, en.getKey(), SoundEvents.f_12442_, SoundSource.BLOCKS, 1f, .6f);
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        fort.gen.theme.block("cracked")),
                        en.getKey().m_123341_() + .5, en.getKey().m_123342_() + .8, en.getKey().m_123343_() + .5,
                        20, .3, .1, .3, .05);
            }
        }
        // Les dalles effondrées se reforment.
        if (!REFORM.isEmpty()) {
            java.util.Iterator<java.util.Map.Entry<BlockPos, Long>> it = REFORM.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<BlockPos, Long> en = it.next();
                if (now < en.getValue()) continue;
                it.remove();
                // Restored as the theme's cracked block and dropped from `REFORM`. It stays in
                // `TRAP_TILES`, so it can crumble again.
                l.m_7731_(en.getKey(), fort.gen.theme.block("cracked"), 3);
                l.m_8767_(ParticleTypes.f_123796_, en.getKey().m_123341_() + .5, en.getKey().m_123342_() + 1,
                        en.getKey().m_123343_() + .5, 6, .2, .1, .2, .01);
            }
        }

        // Spectators and players outside the run neither trigger tiles nor draw fire.
        for (ServerPlayer p : l.m_6907_()) {
            if (!com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_()) || p.m_5833_())
                continue;
            // Dalle piégée sous le pied : elle tremble puis cède.
            BlockPos under = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
            // A tile already crumbling is not re-armed, so standing on it does not postpone the
            // collapse.
            if (TRAP_TILES.contains(under) && !CRUMBLING.containsKey(under)) {
                CRUMBLING.put(under, now + 12L); // 0,6 s pour réagir
                l.m_5594_(null, under, SoundEvents.f_11993_, SoundSource.BLOCKS, 1f, .5f);
                com.torlavel.horde.conquest.ConquestFx.tileShake(l, under, l.m_8055_(under), 12);
            }
            // Les distributeurs des murs de la salle piégée tirent sur le joueur, plus vite pendant la tenue de la dalle.
            if (now % (trapHold >= 0 ? 15 : 30) == 0 && !fort.gen.dispensers.isEmpty())
                for (FortressGen.Room r : fort.gen.rooms)
                    if (r.kind == FortressGen.Kind.TRAP && inRoom(p, r, 0)) {
                        // A dispenser belongs to this trap room if it sits two blocks above the
                        // room floor, in the wall column just outside `a0` or `a1`, within the
                        // room's z span.
                        List<int[]> mine = new ArrayList<>();
                        for (int[] d : fort.gen.dispensers)
                            if (d[1] == r.y0 + 2 && d[2] >= r.b0() && d[2] <= r.b1()
                                    && (d[0] == r.a0() - 1 || d[0] == r.a1() + 1)) mine.add(d);
                        // Up to two shots per volley, picked with replacement, so the same
                        // dispenser can fire twice.
                        for (int i = 0; i < Math.min(2, mine.size()); i++) {
                            int[] d = mine.get(RNG.nextInt(mine.size()));
                            final BlockPos dp = fort.world(d[0], d[1], d[2]);
                            // A dispenser in the low-x wall shoots towards +x; one in the high-x
                            // wall shoots towards -x.
                            final double dir = d[0] == r.a0() - 1 ? 1 : -1;
                            // Avertissement visuel, puis tir une demi-seconde plus tard.
                            com.torlavel.horde.conquest.ConquestFx.dispenserWarn(l, dp,
                                    dir > 0 ? net.minecraft.core.Direction.EAST
                                            : net.minecraft.core.Direction.WEST, 10);
                            // The delayed shot checks that the fortress is the same and the target
                            // is alive and not spectating; otherwise it does nothing.
                            final com.torlavel.horde.conquest.ConquestFortress f0 = fort;
                            com.torlavel.horde.conquest.ConquestFx.later(10, () -> {
                                if (fort != f0 || !p.m_6084_() || p.m_5833_()) return;
                                net.minecraft.world.entity.projectile.Arrow a =
                                        new net.minecraft.world.entity.projectile.Arrow(l,
                                        dp.m_123341_() + .5 + dir * .7, dp.m_123342_() + .5,
                                        dp.m_123343_() + .5);
                                // Trap arrows cannot be picked up.
                                a.f_36705_ = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
                                net.minecraft.world.phys.Vec3 to =
                                        p.m_146892_().m_82546_(a.m_20182_()); // vers les yeux
                                a.m_6686_(to.f_82479_, to.f_82480_ + to.m_165924_() * .05, to.f_82481_,
                                        1.6f, 6);
                                l.m_7967_(a);
                                l.m_5594_(null, dp, SoundEvents.f_11798_, SoundSource.BLOCKS, 1f, 1f);
                            });
                        }
                    }
        }
    }

    /* ---------------- boss ---------------- */

    /** Garde le combat du sommet sur la plate-forme : boss et joueurs égarés y sont ramenés. */
    private static void arenaGuard(ServerLevel l, List<ServerPlayer> team) {
        // The boss is pulled back when it is more than `summitR`+1.5 from the centre horizontally,
        // more than 1.5 below the platform, or more than 30 above it.
        BlockPos c = fort.summit();
        double r = fort.gen.summitR;
        int fy = c.m_123342_();
        for (UUID id : BOSS) {
            Entity e = l.m_8791_(id);
            if (e == null || !e.m_6084_()) continue;
            double d = Math.hypot(e.m_20185_() - c.m_123341_() - .5, e.m_20189_() - c.m_123343_() - .5);
            if (d > r + 1.5 || e.m_20186_() < fy - 1.5 || e.m_20186_() > fy + 30) backToArena(l, e, c, r);
        }
        // The top floor footprint gives the x/z bounds a player must stay within.
        int[] tp = fort.gen.topFootprint();
        BlockPos a = fort.world(tp[0], 0, tp[2]);
        BlockPos b = fort.world(tp[1], 0, tp[3]);
        // Players join `ARENA` the first time they are seen on the summit. Only those are
        // returned, so teammates still climbing are left alone.
        for (ServerPlayer p : team) {
            if (onSummit(p)) {
                ARENA.add(p.m_20148_());
                continue;
            }
            if (!ARENA.contains(p.m_20148_())) continue;
            // Half a block of slack on the low side and one and a half on the high side around the
            // footprint edges.
            boolean outside = p.m_20185_() < a.m_123341_() - .5 || p.m_20185_() > b.m_123341_() + 1.5
                    || p.m_20189_() < a.m_123343_() - .5 || p.m_20189_() > b.m_123343_() + 1.5;
            // More than 8 blocks below local height 40 counts as falling off, even inside the
            // footprint.
            boolean void_ = p.m_20186_() < fort.origin.m_123342_() + 40 - 8;
            if (!outside && !void_) continue;
            backToArena(l, p, c, r);
            p.m_5661_(WSLang.c("conquest.arena_back"), true);
        }
    }

    /** Téléporte l'entité en un point aléatoire près du centre du sommet. */
    private static void backToArena(ServerLevel l, Entity e, BlockPos c, double r) {
        // Lands on a random point of a circle at 45% of the summit radius, one block above the
        // platform; e.g. radius 12 gives 5.4 blocks from the centre.
        double ang = RNG.nextDouble() * Math.PI * 2;
        double rr = r * 0.45;
        double x = c.m_123341_() + .5 + Math.cos(ang) * rr;
        double z = c.m_123343_() + .5 + Math.sin(ang) * rr;
        double y = c.m_123342_() + 1;
        l.m_8767_(ParticleTypes.f_123760_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 30, .4, .8, .4, .2);
        // Motion is zeroed before the teleport so the entity does not keep sliding off the edge.
        e.m_20256_(Vec3.f_82478_);
        e.f_19789_ = 0;
        // Players are moved with the player variant that keeps their view angles; other entities
        // are simply repositioned.
        if (e instanceof ServerPlayer sp) sp.m_8999_(l, x, y, z, sp.m_146908_(), sp.m_146909_());
        else e.m_6021_(x, y, z);
        e.f_19864_ = true;
        l.m_8767_(ParticleTypes.f_123789_, x, y + 1, z, 30, .4, .8, .4, .05);
        l.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11852_, SoundSource.HOSTILE, .8f, .8f);
    }

    /** Le sommet : arène dédiée, ou cinématique puis combat sur place. */
    private static void summit(ServerLevel l, List<ServerPlayer> team, long now) {
        // Arena mode has its own flow; it can drop back to the summit flow when the arena fails.
        if (arenaMode) {
            arenaTick(l, team, now);
            return;
        }
        // The cinematic advances before the death check, so a boss killed during it still goes
        // through `bossKilled` on a later pass.
        if (bossCineAt >= 0) bossCineTick(l, now);
        if (bossDead) return;
        if (!bossSpawned) {
            // The cinematic starts once, when `bossAt` is reached; `spawnBoss` runs inside it.
            if (bossAt > 0 && now >= bossAt && bossCineAt < 0) startBossCine(l, now);
            return;
        }
        // The summit guard is only active once the boss exists.
        arenaGuard(l, team);
        boolean alive = false;
        for (UUID id : BOSS) {
            Entity e = l.m_8791_(id);
            if (e == null || !e.m_6084_()) continue;
            // Only the first living boss found drives the warlord phases, and only on BOSS
            // fortresses.
            if (!alive && fort.type == ConquestMap.Type.BOSS && e instanceof LivingEntity w)
                warlordPhases(l, w, team);
            alive = true;
            bossLast = e.m_20182_();
            // The promoted boss bar follows that boss's health fraction, clamped at 0.
            if (promotedBar != null && e instanceof LivingEntity le)
                promotedBar.m_142711_(Math.max(0.0F, le.m_21223_() / le.m_21233_()));
        }
        // Every player in the level is passed to the promoted bar on each pass.
        if (promotedBar != null)
            for (ServerPlayer p : l.m_6907_()) promotedBar.m_6543_(p);
        // When no tracked boss is alive, the summit is conquered; `bossKilled` ignores repeat
        // calls.
        if (!alive) bossKilled(l);
    }

    /** Tire le boss du sommet et prépare son arène dédiée, s'il en a une utilisable. */
    private static void prepareArena(ServerLevel l) {
        // Runs once per fortress even though `startFloor` calls it for the last two floors and the
        // summit.
        if (bossPicked || fort == null) return;
        bossPicked = true;
        List<BossWave> bosses = ConquestRules.bosses(fort.n, fort.type == ConquestMap.Type.BOSS);
        // An empty boss list leaves `pickedBoss` null, and `spawnBoss` then falls back to a
        // promoted unit.
        pickedBoss = bosses.isEmpty() ? null : ConquestRules.pickBoss(bosses, RNG);
        // A boss without a named arena, or whose arena is not usable, is fought on the summit.
        if (pickedBoss == null || pickedBoss.arena == null || pickedBoss.arena.isBlank()) return;
        JsonObject a = ConquestArenas.find(pickedBoss.arena);
        if (!ConquestArenas.usable(a)) return;
        ConquestArenas.prepareGame(l, a);
    }

    /** Particules du portail d'arène (aller ou retour). */
    private static void portalFx(ServerLevel l, BlockPos c, boolean back) {
        // The "back" variant uses other particle types so the two portals look different.
        double x = c.m_123341_() + .5, y = c.m_123342_(), z = c.m_123343_() + .5;
        for (int k = 0; k < 12; k++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            l.m_8767_(back ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_,
                    x + Math.cos(a) * 1.2, y + RNG.nextDouble() * 2.5, z + Math.sin(a) * 1.2,
                    1, 0, .02, 0, .01);
        }
        l.m_8767_(back ? ParticleTypes.f_175827_ : ParticleTypes.f_123760_,
                x, y + 1, z, 10, .3, .8, .3, .4);
    }

    /**
     * The portal zone is 1.4 blocks across horizontally from the centre and 2.5 blocks up or down.
     */
    private static boolean onPortal(ServerPlayer p, BlockPos c) {
        return Math.hypot(p.m_20185_() - c.m_123341_() - .5, p.m_20189_() - c.m_123343_() - .5) <= 1.4
                && Math.abs(p.m_20186_() - c.m_123342_()) <= 2.5;
    }

    /**
     * The yaw turns the player towards `face`; e.g. a face 10 blocks +x of the arrival gives
     * atan2(-10, 0) = -90°.
     */
    private static void sendTo(ServerLevel l, ServerPlayer p, BlockPos at, BlockPos face) {
        float yaw = face == null ? p.m_146908_()
                : (float) Math.toDegrees(Math.atan2(-(face.m_123341_() - at.m_123341_()),
                face.m_123343_() - at.m_123343_()));
        // The second angle argument is 0, so the view is levelled.
        p.m_8999_(l, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, yaw, 0f);
        p.f_19789_ = 0;
        l.m_5594_(null, at, SoundEvents.f_11852_, SoundSource.PLAYERS, .8f, .7f);
    }

    /** Combat en arène dédiée : portail aller, attente du groupe, combat, portail retour. */
    private static void arenaTick(ServerLevel l, List<ServerPlayer> team, long now) {
        // Called every 10 ticks from `summit` while arena mode is on.
        com.torlavel.horde.conquest.ConquestArenas.Job j =
                com.torlavel.horde.conquest.ConquestArenas.game();
        // If the arena job disappears or fails, the summit fight takes over and the cinematic is
        // scheduled 60 ticks later, unless the boss already exists.
        if (j == null || j.failed) { // arène indisponible : le combat se fait au sommet
            arenaMode = false;
            if (!bossSpawned && !bossDead) bossAt = now + 60;
            return;
        }
        // The outgoing portal stands at the summit centre.
        BlockPos portal = summitCenter();
        boolean war = fort.type == ConquestMap.Type.BOSS;

        // Until the boss is dead, players on the summit portal are sent in once the arena is
        // ready; otherwise they are told it is still being prepared.
        if (!bossDead) {
        portalFx(l, portal, false);
        for (ServerPlayer p : team) {
            if (!onPortal(p, portal)) continue;
            if (!j.ready()) { // arène encore en préparation
                p.m_5661_(WSLang.c("conquest.arena.preparing"), true);
                continue;
            }
            sendTo(l, p, j.playerSpawn, j.bossSpawn);
            // The first arrival starts the 200-tick wait for the group.
            if (arenaFirstAt < 0) arenaFirstAt = now;
        }
        }
        // Nothing else happens while the arena is still being built.
        if (!j.ready()) return;

        // The boss spawns when every team member is inside the arena (margin 8) or 200 ticks after
        // the first arrival. An empty team never counts as all present.
        if (!bossSpawned && !bossDead) { // attente du groupe, 10 s au plus après le premier arrivé
            if (arenaFirstAt < 0) return;
            boolean all = !team.isEmpty();
            for (ServerPlayer p : team)
                if (!j.contains(p.m_20185_(), p.m_20186_(), p.m_20189_(), 8)) { all = false; break; }
            // Example: 110 ticks left shows (110+19)/20 = 6 s, and 1 tick left still shows 1 s.
            long left = arenaFirstAt + 200L - now;
            if (all || left <= 0) {
                spawnBoss(l);
                // The title uses the first boss's display name, and only players inside the arena
                // see it.
                Component name = null;
                for (UUID id : BOSS) if (l.m_8791_(id) instanceof LivingEntity e) {
                    name = e.m_5446_();
                    break;
                }
                for (ServerPlayer p : team) {
                    if (!j.contains(p.m_20185_(), p.m_20186_(), p.m_20189_(), 8)) continue;
                    p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                            name != null ? name : Component.m_237113_(" ")));
                    p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                            WSLang.c(war ? "conquest.cine.warlord" : "conquest.cine.guardian")));
                }
            } else for (ServerPlayer p : team)
                if (j.contains(p.m_20185_(), p.m_20186_(), p.m_20189_(), 8))
                    p.m_5661_(WSLang.c("conquest.arena.countdown", (left + 19) / 20), true);
            return;
        }

        // During the fight, the first living boss drives the warlord phases, the position used for
        // the loot drop is updated, and strays are sent back.
        if (bossSpawned && !bossDead) { // combat en cours
            boolean alive = false;
            for (UUID id : BOSS) {
                net.minecraft.world.entity.Entity e = l.m_8791_(id);
                if (e == null || !e.m_6084_()) continue;
                if (!alive && war && e instanceof LivingEntity w) warlordPhases(l, w, team);
                alive = true;
                bossLast = e.m_20182_();
                if (promotedBar != null && e instanceof LivingEntity le)
                    promotedBar.m_142711_(Math.max(0, le.m_21223_() / le.m_21233_()));
                // Un boss sorti de l'arène est ramené à son point d'apparition.
                if (!j.contains(e.m_20185_(), e.m_20186_(), e.m_20189_(), 16) && j.bossSpawn != null) {
                    // A boss more than 16 blocks outside the arena box is put back on its spawn
                    // point with its motion zeroed.
                    e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                    e.m_6021_(j.bossSpawn.m_123341_() + .5, j.bossSpawn.m_123342_(),
                            j.bossSpawn.m_123343_() + .5);
                }
            }
            // Every player in the level is passed to the promoted bar. Below that, team members
            // within 24 blocks horizontally who fall more than 8 blocks below the arena box are
            // sent back to the player spawn.
            if (promotedBar != null)
                for (ServerPlayer p : l.m_6907_()) promotedBar.m_6543_(p);
            // Les joueurs tombés sous l'arène y sont renvoyés.
            for (ServerPlayer p : team)
                if (j.contains(p.m_20185_(), p.m_20186_() + 40, p.m_20189_(), 24)
                        && p.m_20186_() < j.box.m_162396_() - 8) sendTo(l, p, j.playerSpawn, j.bossSpawn);
            // Once no boss is left, the fortress is conquered and the next pass shows the return
            // portal.
            if (!alive) bossKilled(l);
            return;
        }

        // Boss vaincu : le portail de retour ramène au sommet.
        BlockPos back = j.bossSpawn != null ? j.bossSpawn : j.playerSpawn;
        // The return portal is at the boss spawn, or at the player spawn if there is none. It
        // lands players two blocks +x and +z from the summit centre, facing it.
        portalFx(l, back, true);
        for (ServerPlayer p : team) {
            if (!onPortal(p, back)) continue;
            sendTo(l, p, portal.m_7918_(2, 0, 2), portal);
            p.m_5661_(WSLang.c("conquest.arena.returned"), true);
        }
    }

    /** Cinématique d'apparition du boss au sommet (ticks depuis son début). */
    private static long bossCineAt = -1;
    /**
     * Players who skipped the cinematic. They are excluded when the others are freed, and the set
     * is cleared when it ends.
     */
    private static final Set<UUID> CINE_SKIP = new HashSet<>();
    /**
     * Ticks since the cinematic start: the boss appears at 60, players are freed at 110, and the
     * boss wakes at 150.
     */
    private static final int CINE_SPAWN = 60, CINE_END = 110, CINE_WAKE = 150;
    /**
     * True once players were freed at `CINE_END`, so `endBossCine` does not free them a second
     * time.
     */
    private static boolean cineFreed;

    /**
     * Same spot as the monolith and the promoted boss spawn: the summit centre, one block above
     * the platform.
     */
    private static BlockPos summitCenter() {
        return fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ);
    }

    /**
     * `bossCineAt` is set on a 10-tick pass, so every later value of t is a multiple of 10 and the
     * exact `CINE_SPAWN` check in `bossCineTick` is hit.
     */
    private static void startBossCine(ServerLevel l, long now) {
        bossCineAt = now;
        CINE_SKIP.clear();
        BlockPos c = summitCenter();
        int fog = fort.type == ConquestMap.Type.BOSS ? 0x5A0F1E : 0x4A2E14;
        for (ServerPlayer p : l.m_6907_()) {
            if (p.m_5833_() || !com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_()))
                continue;
            // The three effects last `CINE_END`+20 = 130 ticks, so they outlast the frozen phase
            // even if `freeFromCine` never runs. `freeFromCine` removes them.
            p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, CINE_END + 20, 9, false, false));
            p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19603_, CINE_END + 20, 128, false, false));
            p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19606_, CINE_END + 20, 4, false, false));
            // Tells the client to start the cinematic for `CINE_END` ticks, centred 2.5 blocks
            // above the summit centre, with a fog colour chosen by fortress type.
            com.torlavel.network.NetworkHandler.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                    new com.torlavel.network.TitanCinePackets.Cine(true, CINE_END,
                            c.m_123341_() + .5, c.m_123342_() + 2.5, c.m_123343_() + .5,
                            true, fog));
        }
        l.m_5594_(null, c, SoundEvents.f_11736_, SoundSource.HOSTILE, 2f, 0.5f);
    }

    private static void bossCineTick(ServerLevel l, long now) {
        // The value grows by 10 per call, so the even and 5-tick tests below always pass and the
        // 20-tick test passes at 0, 20 and 40.
        long t = now - bossCineAt;
        BlockPos c = summitCenter();
        double cx = c.m_123341_() + .5, cy = c.m_123342_(), cz = c.m_123343_() + .5;
        boolean war = fort.type == ConquestMap.Type.BOSS;
        if (t < CINE_SPAWN) {
            // Des particules convergent vers le centre sur un cercle qui se resserre.
            if (t % 2 == 0) {
                // The converging circle shrinks from 9 blocks at t=0 to 3 at t=50.
                double r = 9.0 - t * 0.12;
                for (int k = 0; k < 10; k++) {
                    double a = RNG.nextDouble() * Math.PI * 2,
                            h = RNG.nextDouble() * 3.5;
                    double x = cx + r * Math.cos(a), z = cz + r * Math.sin(a), y = cy + h;
                    l.m_8767_(war ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_,
                            x, y, z, 0, cx - x, (cy + 1.5) - y, cz - z, 0.07);
                }
                l.m_8767_(ParticleTypes.f_123755_, cx, cy + .5, cz, 3, .4, .3, .4, .01);
            }
            if (t % 20 == 0) {
                l.m_5594_(null, c, SoundEvents.f_215762_, SoundSource.HOSTILE, 2.5f, .7f);
                com.torlavel.network.ScreenFxPacket.shakeNear(l, c, 48.0, 0.25f, 8);
            }
        } else if (t == CINE_SPAWN) {
            // Le boss apparaît, figé, et repousse les joueurs trop proches.
            spawnBoss(l);
            // If nothing spawned, `spawnBoss` has already conquered the summit, so the cinematic
            // ends right away.
            if (BOSS.isEmpty()) {
                endBossCine(l);
                return;
            }
            Component name = null;
            for (UUID id : BOSS)
                if (l.m_8791_(id) instanceof LivingEntity e) {
                    // Each boss is frozen and made invulnerable until `endBossCine`. The first one
                    // found names the title.
                    if (e instanceof net.minecraft.world.entity.Mob m) m.m_21557_(true);
                    e.m_20331_(true);
                    if (name == null) name = e.m_5446_();
                }
            for (ServerPlayer p : l.m_6907_()) {
                // Players within 4.5 blocks of the centre are pushed 1.1 outwards and 0.45 up; a
                // player exactly at the centre is pushed towards +x.
                double dx = p.m_20185_() - cx, dz = p.m_20189_() - cz,
                        d = Math.sqrt(dx * dx + dz * dz);
                if (d > 4.5 || p.m_5833_()) continue;
                if (d < 0.1) { dx = 1; dz = 0; d = 1; }
                p.m_20334_(dx / d * 1.1, 0.45, dz / d * 1.1);
                p.f_19864_ = true;
            }
            l.m_8767_(ParticleTypes.f_123812_, cx, cy + 1, cz, 1, 0, 0, 0, 0);
            l.m_8767_(war ? ParticleTypes.f_123746_ : ParticleTypes.f_123756_,
                    cx, cy + 1, cz, 40, 1.5, 1, 1.5, 0.05);
            com.torlavel.network.ScreenFxPacket.shakeNear(l, c, 48.0, 1.1f, 16);
            for (ServerPlayer p : l.m_6907_()) {
                if (!com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_())) continue;
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                        name != null ? name : Component.m_237113_(" ")));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        WSLang.c(war ? "conquest.cine.warlord" : "conquest.cine.guardian")));
            }
        } else if (t >= CINE_END && !cineFreed) {
            // At t=110 the team is freed while the boss stays frozen for 40 more ticks. Players
            // who skipped are already free.
            cineFreed = true; // les joueurs sont libérés avant le boss
            for (ServerPlayer p : l.m_6907_()) {
                if (!com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_())
                        || CINE_SKIP.contains(p.m_20148_())) continue;
                freeFromCine(p);
                p.m_5661_(WSLang.c("conquest.cine.waking"), true);
            }
        } else if (t >= CINE_WAKE) {
            // From t=150 the boss wakes and the cinematic state is cleared.
            endBossCine(l);
        }
        // Between the spawn and the wake, the frozen boss gives off particles around 60% of its
        // height.
        if (t > CINE_SPAWN && t < CINE_WAKE && t % 5 == 0)
            for (UUID id : BOSS)
                if (l.m_8791_(id) instanceof LivingEntity e)
                    l.m_8767_(ParticleTypes.f_123809_, e.m_20185_(),
                            e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                            8, 0.6, 0.8, 0.6, 0.6);
    }

    private static void endBossCine(ServerLevel l) {
        bossCineAt = -1;
        // Read before the reset, so players are freed here only when the `CINE_END` step never
        // ran, e.g. on a skip or when the boss failed to spawn.
        boolean playersFreed = cineFreed;
        cineFreed = false;
        // Le boss reprend son IA et redevient vulnérable.
        for (UUID id : BOSS) if (l.m_8791_(id) instanceof LivingEntity e) {
            // Undoes the freeze and invulnerability set at `CINE_SPAWN`.
            if (e instanceof net.minecraft.world.entity.Mob m) m.m_21557_(false);
            e.m_20331_(false);
        }
        if (!playersFreed)
            for (ServerPlayer p : l.m_6907_()) if (com.torlavel.horde.conquest.ConquestManager.member(p.m_20148_())
                    && !CINE_SKIP.contains(p.m_20148_())) freeFromCine(p);
        CINE_SKIP.clear();
        l.m_5594_(null, summitCenter(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.5f, .7f);
    }

    private static void freeFromCine(ServerPlayer p) {
        // Removes exactly the three effects applied by `startBossCine` and sends the client the
        // packet that ends the cinematic.
        p.m_21195_(net.minecraft.world.effect.MobEffects.f_19597_);
        p.m_21195_(net.minecraft.world.effect.MobEffects.f_19603_);
        p.m_21195_(net.minecraft.world.effect.MobEffects.f_19606_);
        com.torlavel.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                new com.torlavel.network.TitanCinePackets.Cine(false, 0, 0, 0, 0, false));
    }

    /** Le joueur passe la cinématique : seul lui en est libéré. */
    public static void cineSkip(ServerPlayer p) {
        // Ignored outside a cinematic and for a player who already skipped; `add` returns false on
        // a repeat.
        if (bossCineAt < 0 || !CINE_SKIP.add(p.m_20148_())) return;
        freeFromCine(p);
    }

    /**
     * Phases du Seigneur de guerre : à chaque seuil de vie franchi, effets, compétences, renforts
     * et annonce.
     */
    private static void warlordPhases(ServerLevel l, LivingEntity w, List<ServerPlayer> team) {
        // The max health is floored at 1 so the ratio stays defined.
        float ratio = w.m_21223_() / Math.max(1f, w.m_21233_());
        JsonArray phases = warlordPhaseList();
        int target = 0;
        // Phases are sorted from highest threshold to lowest, so the target is the number of
        // thresholds at or above the current health percentage. Example: thresholds 75/50/25 at
        // 40% health gives target 2.
        for (int i = 0; i < phases.size(); i++)
            if (ratio * 100 <= num(phases.get(i).getAsJsonObject(), "at", 0)) target = i + 1;

        // From phase 0 at 40% health, both phases 1 and 2 apply in the same pass, each with its
        // own effects, reinforcements and announcement.
        while (warPhase < target) { // plusieurs seuils franchis d'un coup : toutes les phases s'enchaînent
            warPhase++;
            JsonObject ph = phases.get(warPhase - 1).getAsJsonObject();
            if (ph.has("effects") && ph.get("effects").isJsonArray())
                for (JsonElement el : ph.getAsJsonArray("effects")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject eo = el.getAsJsonObject();
                    // An entry without an id, or with an id that resolves to no registered effect,
                    // is skipped.
                    net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation
                            .m_135820_(eo.has("id") ? eo.get("id").getAsString() : "");
                    net.minecraft.world.effect.MobEffect eff = rl == null ? null
                            : net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7745_(rl);
                    // Effects are permanent, and a negative amplifier becomes 0.
                    if (eff != null)
                        w.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                eff, Integer.MAX_VALUE, Math.max(0, num(eo, "amp", 0)), false, true));
                }
            if (ph.has("skills") && ph.get("skills").isJsonArray()) {
                List<String> sk = new ArrayList<>();
                for (JsonElement el : ph.getAsJsonArray("skills")) sk.add(el.getAsString());
                // Every listed skill is given, since 99 exceeds any list here.
                if (!sk.isEmpty()) giveSkills(w, sk, 99);
            }
            // Example: the default 25% phase with 4 players gives 3 + 1×4 = 7 reinforcements.
            int reinforce = num(ph, "reinforce", 0) + num(ph, "perPlayer", 0) * Math.max(1, team.size());
            com.torlavel.horde.conquest.ConquestFx.shockwave(l, w.m_20182_());
            for (ServerPlayer p : team)
                com.torlavel.network.ScreenFxPacket.send(p, 0x70FF1010, 0.8f, 14);
            if (reinforce > 0) warlordReinforcements(l, reinforce);
            // The last phase gets the louder sound and particles, but only when there is more than
            // one phase. Otherwise phases with effects get the smaller flourish.
            if (warPhase >= phases.size() && phases.size() > 1) { // dernière phase
                l.m_5594_(null, w.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5f, .8f);
                l.m_8767_(ParticleTypes.f_123745_, w.m_20185_(), w.m_20186_() + 1, w.m_20189_(), 80, 1.5, 1.5, 1.5, 0.05);
            } else if (ph.has("effects") && ph.getAsJsonArray("effects").size() > 0) {
                l.m_5594_(null, w.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 2f, .6f);
                l.m_8767_(ParticleTypes.f_123792_, w.m_20185_(), w.m_20186_() + 2, w.m_20189_(), 20, 1.0, 1.0, 1.0, 0.0);
            }
            for (ServerPlayer p : l.m_6907_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(" ")));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        WSLang.c("conquest.warlord.phase" + Math.min(3, warPhase))));
            }
        }
    }

    private static int num(JsonObject o, String k, int def) {
        // A missing key, or a null object, gives the default. Values are read as integers.
        return o != null && o.has(k) ? o.get(k).getAsInt() : def;
    }

    private static double dbl(JsonObject o, String k, double def) {
        return o != null && o.has(k) ? o.get(k).getAsDouble() : def;
    }

    /** Les phases du Seigneur, du seuil le plus haut au plus bas (configuration ou défauts). */
    private static JsonArray warlordPhaseList() {
        JsonObject w = ConquestRules.cfg().warlord;
        // The configured phases are used only if they form an array; otherwise the defaults apply.
        // Non-object entries are dropped.
        JsonArray src = w != null && w.has("phases") && w.get("phases").isJsonArray()
                ? w.getAsJsonArray("phases") : warlordDefaults().getAsJsonArray("phases");
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement el : src) if (el.isJsonObject()) l.add(el.getAsJsonObject());
        // Sorted from highest threshold to lowest, which is what the target count in
        // `warlordPhases` relies on.
        l.sort((x, y) -> Integer.compare(num(y, "at", 0), num(x, "at", 0))); // plus haut seuil d'abord
        JsonArray out = new JsonArray();
        for (JsonObject o : l) out.add(o);
        return out;
    }

    /** Réglages par défaut du Seigneur de guerre. */
    public static JsonObject warlordDefaults() {
        // Scale, knockback, extra Guardian skills and reinforcement multipliers used by the
        // promoted warlord and its reinforcements, followed by three default phases.
        JsonObject w = new JsonObject();
        w.addProperty("scale", 2.2);
        w.addProperty("knockback", 0.8);
        w.addProperty("guardianSkills", 4);
        w.addProperty("reinforceHp", 2.5);
        w.addProperty("reinforceDamage", 1.4);
        JsonArray ph = new JsonArray();
        ph.add(phase(75, 2, 1)); // premier seuil : des renforts
        JsonObject mid = phase(50, 0, 0);
        mid.add("effects", effects("minecraft:speed", 0, "minecraft:strength", 0, "minecraft:resistance", 0));
        ph.add(mid); // second seuil : trois effets, sans renfort
        JsonObject late = phase(25, 3, 1);
        late.add("effects", effects("minecraft:speed", 1, "minecraft:strength", 1));
        ph.add(late); // dernier seuil : effets renforcés et renforts
        w.add("phases", ph);
        return w;
    }

    private static JsonObject phase(int at, int reinforce, int perPlayer) {
        // Each phase starts with empty effect and skill arrays, so readers never find them
        // missing.
        JsonObject o = new JsonObject();
        o.addProperty("at", at);
        o.addProperty("reinforce", reinforce);
        o.addProperty("perPlayer", perPlayer);
        o.add("effects", new JsonArray());
        o.add("skills", new JsonArray());
        return o;
    }

    private static JsonArray effects(Object... idAmp) {
        JsonArray a = new JsonArray();
        // Reads id/amplifier pairs; an unpaired trailing id is ignored.
        for (int i = 0; i + 1 < idAmp.length; i += 2) {
            JsonObject e = new JsonObject();
            e.addProperty("id", (String) idAmp[i]);
            e.addProperty("amp", (Integer) idAmp[i + 1]);
            a.add(e);
        }
        return a;
    }

    private static JsonObject warlordCfg() {
        JsonObject w = ConquestRules.cfg().warlord;
        // Unlike `warlordPhaseList`, a configured object is used even without phases, and missing
        // keys fall back to each caller's default.
        return w != null ? w : warlordDefaults();
    }

    /** Fait apparaître {@code count} renforts en cercle autour du point du boss. */
    private static void warlordReinforcements(ServerLevel l, int count) {
        // Reinforcements come from the summit's virtual wave; an empty pool spawns none.
        List<HordeEntity> pool = ConquestRules.pool(ConquestRules.virtualWave(fort.n, floors()));
        if (pool.isEmpty()) return;
        com.torlavel.horde.conquest.ConquestArenas.Job aj =
                arenaMode ? com.torlavel.horde.conquest.ConquestArenas.game() : null;
        // They spawn in a ring of radius 6 around the arena boss spawn, or `summitR`-4 around the
        // summit centre. The angles are random, so the units may bunch.
        double r = aj != null ? 6 : (fort.gen.summitR - 4);
        for (int i = 0; i < count; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            BlockPos at = aj != null && aj.bossSpawn != null
                    ? aj.bossSpawn.m_7918_((int) Math.round(r * Math.cos(a)), 0,
                    (int) Math.round(r * Math.sin(a)))
                    : fort.world((int) Math.round(fort.gen.summitX + r * Math.cos(a)), fort.gen.summitY + 1,
                            (int) Math.round(fort.gen.summitZ + r * Math.sin(a)));
            // Spawned as elites with the warlord's reinforcement multipliers, and the rise effect
            // plays for each.
            LivingEntity le = spawnUnit(l, pool.get(RNG.nextInt(pool.size())), at,
                    dbl(warlordCfg(), "reinforceHp", 2.5),
                    dbl(warlordCfg(), "reinforceDamage", 1.4), true);
            if (le != null) com.torlavel.horde.conquest.ConquestFx.rise(l, le, 24);
        }
    }

    private static void spawnBoss(ServerLevel l) {
        // Set first, so an empty result does not lead to another attempt.
        bossSpawned = true;
        com.torlavel.horde.conquest.ConquestArenas.Job aj =
                arenaMode ? com.torlavel.horde.conquest.ConquestArenas.game() : null;
        BlockPos at = aj != null && aj.bossSpawn != null
                ? aj.bossSpawn
                : fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ);
        List<BossWave> bosses = ConquestRules.bosses(fort.n, fort.type == ConquestMap.Type.BOSS);
        // The pre-drawn boss is preferred; otherwise a fresh draw happens here.
        if (!bosses.isEmpty() || pickedBoss != null) {
            BossWave bw = pickedBoss != null ? pickedBoss
                    : ConquestRules.pickBoss(bosses, RNG);
            // Les entités déjà présentes sont notées pour ne retenir que celles que le boss fait apparaître.
            java.util.Set<UUID> before = new java.util.HashSet<>();
            // Living entities already within 16 blocks are recorded so that only those the boss
            // spawn adds get scaled and tracked.
            net.minecraft.world.phys.AABB zone =
                    new net.minecraft.world.phys.AABB(at).m_82400_(16);
            for (Entity e : l.m_45976_(LivingEntity.class, zone)) before.add(e.m_20148_());
            if (BossManager.spawnBoss(l, bw, at, 2, l.m_7654_())) {
                for (LivingEntity e : l.m_6443_(LivingEntity.class, zone, x -> !(x instanceof net.minecraft.world.entity.player.Player)
                        && !before.contains(x.m_20148_())))
                    if (BossManager.isBoss(e.m_20148_())) {
                        // BOSS fortresses multiply boss health by `bossFortressHp`.
                        com.torlavel.horde.conquest.ConquestRules.scale(e, fort.n,
                                fort.type == ConquestMap.Type.BOSS
                                        ? com.torlavel.horde.conquest.ConquestRules.cfg().bossFortressHp : 1,
                                1);
                        e.getPersistentData().m_128379_("ws_conquest_unit", true);
                        // Compétences propres au boss s'il en déclare ; sinon celles du Gardien et du Seigneur.
                        if (bw.conquestSkills != null && !bw.conquestSkills.isEmpty())
                            giveSkills(e, bw.conquestSkills, 99);
                        else {
                            // Guardian skills are added only if the skill registry has no entry
                            // for this boss yet. Warlord skills are added on top on BOSS
                            // fortresses.
                            if (!com.torlavel.horde.skill.SkillManager.snapshot().containsKey(e.m_20148_()))
                                giveSkills(e, ConquestRules.cfg().guardianSkills, guardianSkillCount());
                            if (fort.type == ConquestMap.Type.BOSS)
                                giveSkills(e, ConquestRules.cfg().warlordSkills, 99);
                        }
                        BOSS.add(e.m_20148_());
                    }
            }
        }
        // Repli : l'unité la plus coûteuse de la pool, promue boss.
        if (BOSS.isEmpty()) {
            // The fallback promotes the costliest type of the summit pool.
            HordeEntity best = null;
            for (HordeEntity t : ConquestRules.pool(ConquestRules.virtualWave(fort.n, floors())))
                if (best == null || ConquestRules.cost(t) > ConquestRules.cost(best)) best = t;
            if (best != null) {
                // Health is `promotedBossHpMult`, times `bossFortressHp` on BOSS fortresses;
                // damage is fixed at 1.5.
                LivingEntity le = spawnUnit(l, best, at, com.torlavel.horde.conquest.ConquestRules.cfg().promotedBossHpMult
                        * (fort.type == ConquestMap.Type.BOSS
                                ? com.torlavel.horde.conquest.ConquestRules.cfg().bossFortressHp : 1), 1.5,
                        false);
                if (le != null) {
                    boolean war = fort.type == ConquestMap.Type.BOSS;
                    Component name = WSLang.c(war ? "conquest.warlord_name" : "conquest.guardian_name",
                            le.m_6095_().m_20676_().getString());
                    le.m_6593_(name.m_6881_().m_130940_(
                            war ? net.minecraft.ChatFormatting.DARK_PURPLE : net.minecraft.ChatFormatting.DARK_RED));
                    le.m_20340_(true);
                    // The warlord uses the configured scale, default 2.2; the Guardian is fixed at
                    // 1.6.
                    PehkuiCompat.setScale(le, war ? dbl(warlordCfg(), "scale", 2.2) : 1.6);
                    le.getPersistentData().m_128379_("ws_boss_scaled", true);
                    if (war) {
                        giveSkills(le, ConquestRules.cfg().warlordSkills, 99);
                        // Compétences du Gardien en complément, sans doublon avec celles du Seigneur.
                        java.util.List<String> rest = new java.util.ArrayList<>(
                                ConquestRules.cfg().guardianSkills);
                        // Warlord skills are removed from the Guardian list so the extra draw adds
                        // only new ones.
                        rest.removeAll(ConquestRules.cfg().warlordSkills);
                        giveSkills(le, rest, num(warlordCfg(), "guardianSkills", 4));
                        le.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_19607_, Integer.MAX_VALUE, 0, false, false));
                        net.minecraft.world.entity.ai.attributes.AttributeInstance kb =
                                le.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_);
                        // The configured knockback value is clamped to the range 0–1.
                        if (kb != null) kb.m_22100_(Math.max(0, Math.min(1, dbl(warlordCfg(), "knockback", 0.8))));
                    } else giveSkills(le, ConquestRules.cfg().guardianSkills, guardianSkillCount());
                    BOSS.add(le.m_20148_());
                    // Purple for the warlord, red for the Guardian, with ten notches; `summit` and
                    // `arenaTick` keep its progress in step.
                    promotedBar = new net.minecraft.server.level.ServerBossEvent(
                            name, war ? net.minecraft.world.BossEvent.BossBarColor.PURPLE
                                    : net.minecraft.world.BossEvent.BossBarColor.RED,
                            net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_10);
                    promotedBar.m_7003_(true);
                }
            }
        }
        // Aucun boss n'a pu apparaître : le sommet est conquis d'office pour ne pas bloquer la partie.
        if (BOSS.isEmpty()) {
            // The summit is conquered directly so the run cannot get stuck without a boss.
            TorlaVelMod.LOGGER.warn("[Conquête] Aucun boss n'a pu apparaître au sommet de la forteresse {}.", fort.n);
            bossKilled(l);
            return;
        }
        l.m_5594_(null, at, SoundEvents.f_11894_, SoundSource.HOSTILE, 1.5f, .8f);
        l.m_8767_(ParticleTypes.f_123755_, at.m_123341_() + .5, at.m_123342_() + 1, at.m_123343_() + .5,
                60, 1, 1.5, 1, .05);
    }

    private static void bossKilled(ServerLevel l) {
        // Idempotent: the first call wins, and later ones from `summit`, `arenaTick` or `skip` do
        // nothing.
        if (bossDead) return;
        bossDead = true;
        // The fortress curse and pact mutator are lifted as soon as the boss dies.
        clearMutator();
        if (promotedBar != null) promotedBar.m_7706_();
        promotedBar = null;
        BlockPos c = fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ);
        // Butin lâché là où le boss est tombé (ou au centre du sommet).
        net.minecraft.world.phys.Vec3 drop = bossLast != null ? bossLast : net.minecraft.world.phys.Vec3.m_82512_(c.m_7494_());
        // The key always drops. The vial has a 25% chance. Seals number 5 to 10 plus `fort.n`/2;
        // e.g. fortress 8 gives 9 to 14.
        drop(l, drop, ConquestLoot.stack("torlavel:conquest_guardian_key", 1));
        if (RNG.nextInt(100) < 25) drop(l, drop, ConquestLoot.stack("torlavel:conquest_vial", 1));
        drop(l, drop, ConquestLoot.stack("torlavel:conquest_seal", 5 + RNG.nextInt(6) + fort.n / 2));
        boolean razzia = com.torlavel.horde.conquest.ConquestStandards.razzia(l.m_7654_());
        // A breach charge drops only when the standards report a raid.
        if (razzia) drop(l, drop, ConquestLoot.stack("torlavel:conquest_breach_charge", 1));
        // The monolith is placed at the summit centre, and the Guardian chest three blocks +z from
        // it.
        monolith = c;
        l.m_7731_(c, com.torlavel.registry.ModBlocks.ALTAR_CRYSTAL.get().m_49966_(), 3);
        com.torlavel.horde.conquest.ConquestPacts.onConquered(l, fort);
        // Le coffre du Gardien, qui s'ouvre avec la clé.
        guardianChest = c.m_7918_(0, 0, 3);
        l.m_7731_(guardianChest, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, net.minecraft.core.Direction.NORTH), 3);
        if (l.m_7702_(guardianChest) instanceof Container ct) {
            ConquestLoot.fill(ct, fort.n, ConquestLoot.Chest.GUARDIAN, RNG);
            // Razzia : le butin est doublé (triplé si la razzia le permet).
            if (razzia) {
                // On a raid, the current contents are copied, the chest is refilled, and the
                // copies go into empty slots. Copies that find no empty slot are not placed.
                java.util.List<net.minecraft.world.item.ItemStack> keep = new java.util.ArrayList<>();
                for (int i = 0; i < ct.m_6643_(); i++)
                    if (!ct.m_8020_(i).m_41619_()) keep.add(ct.m_8020_(i).m_41777_());
                ConquestLoot.fill(ct, fort.n, ConquestLoot.Chest.GUARDIAN, RNG);
                for (net.minecraft.world.item.ItemStack st : keep)
                    for (int i = 0; i < ct.m_6643_(); i++)
                        if (ct.m_8020_(i).m_41619_()) { ct.m_6836_(i, st); break; }
                // A triple raid repeats the same copy, refill and merge once more.
                if (com.torlavel.horde.conquest.ConquestStandards.razziaTriple(l.m_7654_())) {
                    keep = new java.util.ArrayList<>();
                    for (int i = 0; i < ct.m_6643_(); i++)
                        if (!ct.m_8020_(i).m_41619_()) keep.add(ct.m_8020_(i).m_41777_());
                    ConquestLoot.fill(ct, fort.n, ConquestLoot.Chest.GUARDIAN, RNG);
                    for (net.minecraft.world.item.ItemStack st : keep)
                        for (int i = 0; i < ct.m_6643_(); i++)
                            if (ct.m_8020_(i).m_41619_()) { ct.m_6836_(i, st); break; }
                }
            }
            com.torlavel.horde.conquest.ConquestChests
                    .track(ct, guardianChest, ConquestLoot.Chest.GUARDIAN, fort.n, razzia);
        }
        l.m_8767_(ParticleTypes.f_123810_, c.m_123341_() + .5, c.m_123342_() + 1, c.m_123343_() + .5,
                80, .5, 3, .5, .05);
        l.m_5594_(null, c, SoundEvents.f_11736_, SoundSource.BLOCKS, 2f, .7f);
        // Reported to the manager only after the loot and chest exist.
        ConquestManager.fortressConquered(l.m_7654_(), fort);
        for (ServerPlayer p : l.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(WSLang.c("conquest.conquered_title")));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(WSLang.c("conquest.conquered_sub", fort.n)));
            p.m_213846_(WSLang.c("conquest.monolith_help"));
        }
    }

    /** Lâche un objet au sol, ramassable tout de suite et sans disparition. */
    private static void drop(ServerLevel l, net.minecraft.world.phys.Vec3 at, ItemStack st) {
        // Empty stacks are skipped. The item spawns half a block above `at`.
        if (st.m_41619_()) return;
        net.minecraft.world.entity.item.ItemEntity ie = new net.minecraft.world.entity.item.ItemEntity(l, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, st);
        ie.m_32060_();
        ie.m_149678_();
        l.m_7967_(ie);
    }

    /* ---------------- le marchand ---------------- */

    /**
     * Forteresse marchande : trois marchands (intendant, armurier, mystique) dans la salle d'entrée
     * du premier étage, avec la remise du bonus de la guilde.
     */
    private static void spawnMerchant(ServerLevel l, ConquestFortress f) {
        // Without an entrance on floor 0, no merchant appears.
        FortressGen.Room r = f.gen.floors.get(0).room(FortressGen.Kind.ENTRANCE);
        if (r == null) return;
        int disc = ConquestBonus.discount();
        // One tier above the fortress loot tier, capped at 3.
        int tier = Math.min(3, ConquestLoot.tier(f.n) + 1);

        // The three shops stand at (-3,-3), (3,-3) and (0,3) from the room centre, paired by index
        // with the roles and professions below.
        int[][] at = {{-3, -3}, {3, -3}, {0, 3}};
        String[] roles = {"quartermaster", "armorer", "mystic"};
        net.minecraft.world.entity.npc.VillagerProfession[] jobs = {
                net.minecraft.world.entity.npc.VillagerProfession.f_35587_,
                net.minecraft.world.entity.npc.VillagerProfession.f_35586_,
                net.minecraft.world.entity.npc.VillagerProfession.f_35589_};
        for (int i = 0; i < 3; i++) {
            BlockPos p = freeAt(r, at[i][0], at[i][1]);
            // If the preferred tile is blocked, any free tile near the centre is used; if there is
            // none, that merchant is skipped.
            if (p == null) p = spot(r, true); // case occupée : n'importe quelle case près du centre
            if (p == null) continue;
            net.minecraft.world.entity.npc.Villager v = EntityType.f_20492_.m_20615_(l);
            if (v == null) continue;
            // Faces the villager towards the room centre, with the same atan2(-dx, dz) convention
            // as `sendTo`.
            float yaw = (float) Math.toDegrees(Math.atan2(-(r.cx - (p.m_123341_() - f.origin.m_123341_())),
                    r.cz - (p.m_123343_() - f.origin.m_123343_())));
            v.m_7678_(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5, yaw, 0f);
            v.m_5616_(yaw);
            // The villager data sets the profession of this slot, the value 5 and a fixed type.
            v.m_34375_(v.m_7141_().m_35565_(jobs[i]).m_35561_(5)
                    .m_35567_(net.minecraft.world.entity.npc.VillagerType.f_35821_));
            v.m_35546_(0);
            // The calls that follow make the shopkeeper static and protected, like the captive.
            v.m_21557_(true);
            v.m_20331_(true);
            v.m_21530_();
            v.m_6593_(WSLang.c("conquest.merchant." + roles[i]));
            v.m_20340_(true);
            v.getPersistentData().m_128379_("ws_horde_unit", true);
            v.getPersistentData().m_128379_("ws_conquest_merchant", true);

            MerchantOffers offers = new MerchantOffers();
            fillShop(offers, roles[i], tier, disc);
            v.m_35476_(offers);
            net.minecraft.world.entity.Entity placed = WsVillagers.summon(l, v);
            // `merchant` keeps the first merchant actually placed.
            if (merchant == null && placed != null) merchant = placed.m_20148_();
        }
    }

    /**
     * Un seul marchand de rôle tiré au hasard dans la salle d'entrée d'une forteresse non marchande.
     */
    static void spawnPrisonerMerchant(ServerLevel l, ConquestFortress f) {
        // Only non-merchant fortresses get this extra shop, so MERCHANT fortresses never end up
        // with four.
        if (f.type == ConquestMap.Type.MERCHANT) return;
        FortressGen.Room r = f.gen.floors.get(0).room(FortressGen.Kind.ENTRANCE);
        if (r == null) return;
        String[] roles = {"quartermaster", "armorer", "mystic"};
        net.minecraft.world.entity.npc.VillagerProfession[] jobs = {
                net.minecraft.world.entity.npc.VillagerProfession.f_35587_,
                net.minecraft.world.entity.npc.VillagerProfession.f_35586_,
                net.minecraft.world.entity.npc.VillagerProfession.f_35589_};
        int i = RNG.nextInt(3);
        // Tries (3,-3), then (-3,-3), then any tile near the centre.
        BlockPos p = freeAt(r, 3, -3);
        if (p == null) p = freeAt(r, -3, -3);
        if (p == null) p = spot(r, true);
        if (p == null) return;
        net.minecraft.world.entity.npc.Villager v = EntityType.f_20492_.m_20615_(l);
        if (v == null) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-(r.cx - (p.m_123341_() - f.origin.m_123341_())),
                r.cz - (p.m_123343_() - f.origin.m_123343_())));
        v.m_7678_(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5, yaw, 0f);
        v.m_5616_(yaw);
        v.m_34375_(v.m_7141_().m_35565_(jobs[i]).m_35561_(5)
                .m_35567_(net.minecraft.world.entity.npc.VillagerType.f_35821_));
        v.m_35546_(0);
        v.m_21557_(true);
        v.m_20331_(true);
        v.m_21530_();
        v.m_6593_(WSLang.c("conquest.prisoner.merchant_name", WSLang.t("conquest.merchant." + roles[i])));
        v.m_20340_(true);
        v.getPersistentData().m_128379_("ws_horde_unit", true);
        v.getPersistentData().m_128379_("ws_conquest_merchant", true);
        MerchantOffers offers = new MerchantOffers();
        fillShop(offers, roles[i], Math.min(3, ConquestLoot.tier(f.n) + 1), ConquestBonus.discount());
        v.m_35476_(offers);
        net.minecraft.world.entity.Entity placed = WsVillagers.summon(l, v);
        if (merchant == null && placed != null) merchant = placed.m_20148_();
    }

    /** Case au sol libre à ce décalage du centre de la salle, ou null. */
    private static BlockPos freeAt(FortressGen.Room r, int dx, int dz) {
        // Unlike `spot`, this skips the excluded floor block check and takes exactly one tile,
        // with no search.
        FortressGen g = fort.gen;
        int x = r.cx + dx, z = r.cz + dz;
        BlockState fl = g.get(x, r.y0, z);
        if (fl == null || !fl.m_280296_()) return null;
        if (g.get(x, r.y0 + 1, z) != null || g.get(x, r.y0 + 2, z) != null) return null;
        return fort.world(x, r.y0 + 1, z);
    }

    /** Remplit les offres d'un marchand depuis le catalogue de son rôle, payées en sceaux. */
    private static void fillShop(MerchantOffers offers, String role, int tier, int disc) {
        net.minecraft.world.item.Item seal = ConquestLoot.stack("torlavel:conquest_seal", 1).m_41720_();
        java.util.function.BiConsumer<ItemStack, Integer> sell = (st, price) -> {
            if (st.m_41619_()) return;
            // Prix remisé, entre 1 et 64 sceaux.
            int pr = Math.max(1, Math.min(64, (int) Math.round(price * (100 - disc) / 100.0)));
            // Each offer allows 4 uses.
            offers.add(new MerchantOffer(new ItemStack(seal, pr), st, 4, 0, 0.0f));
        };
        JsonObject shop = ConquestLoot.shop(role);
        if (shop.has("items") && shop.get("items").isJsonArray())
            for (JsonElement el : shop.getAsJsonArray("items")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                int min = o.has("minTier") ? o.get("minTier").getAsInt() : 1;
                int max = o.has("maxTier") ? o.get("maxTier").getAsInt() : 0; // 0 = sans plafond
                // Tier limits are compared against `tier`+1, and `maxTier` 0 means no ceiling.
                // Example: `tier` 2 shows items with `minTier` up to 3.
                if (tier + 1 < min || (max > 0 && tier + 1 > max)) continue;
                sell.accept(ConquestLoot.stack(o.has("item") ? o.get("item").getAsString() : "",
                        o.has("count") ? o.get("count").getAsInt() : 1),
                        o.has("price") ? o.get("price").getAsInt() : 1);
            }
        // L'armurier vend aussi un équipement complet du palier, au prix de sa valeur × gearPrice.
        if ("armorer".equals(role)
                && (!shop.has("autoGear") || shop.get("autoGear").getAsBoolean())) {
            // Automatic gear is on unless the shop sets `autoGear` to false. Each piece costs its
            // value times `gearPrice` (default 2.5), with a floor of 4 seals.
            double mult = shop.has("gearPrice") ? shop.get("gearPrice").getAsDouble() : 2.5;
            for (String part : new String[]{"helmet", "chestplate", "leggings", "boots",
                    "sword", "axe", "bow", "crossbow"}) {
                ItemStack st = ConquestLoot.gearOf(tier, part, RNG);
                if (st.m_41619_()) continue;
                sell.accept(st, Math.max(4, (int) Math.round(ConquestLoot.value(st) * mult)));
            }
        }
        if ("mystic".equals(role)) { // scrolls aléatoires, prix selon la rareté
            // The mystic offers `scrolls` random scrolls (default 3), priced by rarity index: 8,
            // 14, 22, 35 or 60 seals.
            int n = shop.has("scrolls") ? shop.get("scrolls").getAsInt() : 3;
            for (int k = 0; k < n; k++) {
                ItemStack sc = ConquestIrons.randomScroll(RNG);
                if (!sc.m_41619_()) sell.accept(sc, new int[]{8, 14, 22, 35, 60}[
                        ConquestIrons.scrollRarity(sc)]);
            }
        }
    }

    /* ---------------- alliés ---------------- */

    /** Un golem de fer allié par renfort acheté, posé au point d'arrivée. */
    private static void spawnAllies(ServerLevel l, BlockPos at) {
        // One golem per purchased ally entry, placed around the arrival point with a random offset
        // of up to one block on each axis.
        ALLY_IDS.clear();
        for (ConquestBonus.Ally a : ConquestBonus.ALLIES) {
            net.minecraft.world.entity.animal.IronGolem g =
                    EntityType.f_20460_.m_20615_(l);
            if (g == null) continue;
            g.m_7678_(at.m_123341_() + .5 + (RNG.nextInt(3) - 1), at.m_123342_(),
                    at.m_123343_() + .5 + (RNG.nextInt(3) - 1), 180f, 0f);
            g.m_28887_(true); // créé par un joueur
            g.m_21530_();
            g.m_6593_(WSLang.c(a.name()));
            g.m_20340_(true);
            net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                    g.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
            // Elite allies get 220 health and 22 damage, others 120 and 14; health is then filled
            // to the new maximum.
            if (hp != null) hp.m_22100_(a.elite() ? 220 : 120);
            net.minecraft.world.entity.ai.attributes.AttributeInstance dmg =
                    g.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
            if (dmg != null) dmg.m_22100_(a.elite() ? 22 : 14);
            g.m_21153_(g.m_21233_());
            g.getPersistentData().m_128379_("ws_conquest_ally", true);
            l.m_7967_(g);
            // Only the UUID is kept, so `moveAllies` skips golems that are unloaded or dead.
            ALLY_IDS.add(g.m_20148_());
        }
    }

    /** Les alliés vivants suivent le groupe à l'entrée de l'étage. */
    private static void moveAllies(ServerLevel l) {
        // Allies go to the entrance point computed at the time of the call; `startFloor` calls
        // this after `floor` is updated, so that is the new floor's entrance.
        BlockPos at = entrancePoint();
        if (at == null) return;
        for (UUID id : ALLY_IDS) {
            net.minecraft.world.entity.Entity g = l.m_8791_(id);
            if (g != null && g.m_6084_())
                g.m_6021_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5);
        }
    }

    static void dropAtMonolith(ItemStack st) {
        if (st.m_41619_() || fort == null) return;
        ServerLevel l = level(ServerLifecycleHooks.getCurrentServer());
        if (l == null) return;
        // Drops two blocks -z from the monolith, or near the entrance before one exists.
        BlockPos m = monolith != null ? monolith : entrancePoint();
        if (m == null) return;
        drop(l, net.minecraft.world.phys.Vec3.m_82512_(m.m_7918_(0, 0, -2)), st);
    }

    /** {@code count} gardes d'élite tirés de la pool du sommet, autour de {@code at}. */
    static List<UUID> vaultGuards(ServerLevel l, BlockPos at, int count) {
        List<UUID> out = new ArrayList<>();
        if (fort == null) return out;
        // Guards come from the summit pool and spawn as elites within one block of `at`; failed
        // spawns are left out of the returned list.
        List<HordeEntity> pool = ConquestRules.pool(ConquestRules.virtualWave(fort.n, floors()));
        if (pool.isEmpty()) return out;
        for (int i = 0; i < count; i++) {
            BlockPos q = at.m_7918_(RNG.nextInt(3) - 1, 0, RNG.nextInt(3) - 1);
            l.m_8767_(ParticleTypes.f_123789_, q.m_123341_() + .5, q.m_123342_() + 1,
                    q.m_123343_() + .5, 20, .3, .8, .3, .05);
            LivingEntity le = spawnUnit(l, pool.get(RNG.nextInt(pool.size())), q, eliteHp(), eliteDmg(), true);
            if (le != null) out.add(le.m_20148_());
        }
        return out;
    }

    /**
     * Combat événementiel : {@code count} exemplaires de l'unité la plus coûteuse, ou un tirage sur
     * 60 % du budget si {@code count < 0}. {@code reward} s'exécute à la dernière mort. Renvoie false
     * si rien n'a pu apparaître.
     */
    static boolean eventFight(MinecraftServer server, int count, double hp, boolean elite,
                              Runnable reward) {
        ServerLevel l = level(server);
        if (l == null || fort == null) return false;
        // The fight centres on the event isle when one is active, otherwise on the summit centre.
        BlockPos c = com.torlavel.horde.conquest.EventIsle.center() != null
                ? com.torlavel.horde.conquest.EventIsle.center().m_7494_()
                : fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ);
        int vw = ConquestRules.virtualWave(fort.n, floors());
        int players = Math.max(1, ConquestEvents.team(server).size());
        List<HordeEntity> pool = ConquestRules.pool(vw);
        // With an empty pool nothing spawns, and the reward is not run.
        if (pool.isEmpty()) return false;
        List<HordeEntity> picks = new ArrayList<>();
        if (count < 0) {
            // A random mix worth 60% of a floor-0 budget. Picks that do not fit still count
            // towards the 60-pick limit.
            double budget = ConquestRules.budget(fort.n, 0, players) * 0.6;
            int guard = 0;
            while (budget >= 1 && guard++ < 60) {
                HordeEntity t = pool.get(RNG.nextInt(pool.size()));
                if (ConquestRules.cost(t) > budget) continue;
                budget -= ConquestRules.cost(t);
                picks.add(t);
            }
        } else {
            HordeEntity best = null;
            for (HordeEntity t : pool) if (best == null || ConquestRules.cost(t) > ConquestRules.cost(best)) best = t;
            // A fixed count repeats the costliest type.
            for (int i = 0; i < count; i++) picks.add(best);
        }
        // Any previous fight's units stop being tracked; that fight's reward stays pending until
        // this one ends.
        FIGHT.clear();
        for (int i = 0; i < picks.size(); i++) {
            // Units are spread evenly on a circle of radius 4 on the isle or 6 on the summit; e.g.
            // 4 units at angles 0°, 90°, 180° and 270°.
            double a = Math.PI * 2 * i / Math.max(1, picks.size());
            int rad = com.torlavel.horde.conquest.EventIsle.center() != null
                    ? 4 : 6;
            BlockPos at = c.m_7918_((int) Math.round(Math.cos(a) * rad), 0,
                    (int) Math.round(Math.sin(a) * rad));
            l.m_8767_(ParticleTypes.f_123789_, at.m_123341_() + .5, at.m_123342_() + 1, at.m_123343_() + .5, 20, .3, .8, .3, .05);
            LivingEntity le = spawnUnit(l, picks.get(i), at, hp, elite ? 1.4 : 1.0, elite);
            if (le != null) FIGHT.add(le.m_20148_());
        }
        // If nothing spawns, the reward runs at once and the call returns false.
        if (FIGHT.isEmpty()) { // rien n'a pu apparaître : la récompense est donnée quand même
            if (reward != null) reward.run();
            return false;
        }
        // `onTick` runs the reward once every unit in `FIGHT` is dead.
        fightReward = reward;
        l.m_5594_(null, c, SoundEvents.f_11868_, SoundSource.HOSTILE, 1.5f, .7f);
        return true;
    }

    /** Téléporte le groupe sur l'îlot d'événement. */
    static void atEventIsle(MinecraftServer server) {
        ServerLevel l = level(server);
        BlockPos a = com.torlavel.horde.conquest.EventIsle.arrival();
        if (l == null || a == null) return;
        // While on the isle, the monolith click target and recall point move to the isle's
        // monolith.
        monolith = com.torlavel.horde.conquest.EventIsle.monolith();
        for (ServerPlayer p : team(server)) {
            p.m_8999_(l, a.m_123341_() + .5, a.m_123342_(), a.m_123343_() + .5, 180f, 0f);
            p.f_19789_ = 0;
        }
    }

    /** Le combat événementiel est-il terminé ? */
    static boolean eventFightOver() {
        return FIGHT.isEmpty();
    }

    /**
     * Reprise d'une forteresse déjà conquise : sommet marqué vaincu, monolithe reposé, groupe
     * téléporté devant lui.
     */
    static void resumeConquered(MinecraftServer server) {
        ServerLevel l = level(server);
        if (l == null || fort == null) return;
        // Puts the run straight into the finished summit state, with no boss spawn and no loot
        // drop.
        floor = floors();
        objDone = false;
        // Marking the boss as both spawned and dead stops `summit` from starting a cinematic.
        bossSpawned = true;
        bossDead = true;
        BlockPos c = fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ);
        monolith = c;
        l.m_7731_(c, com.torlavel.registry.ModBlocks.ALTAR_CRYSTAL.get().m_49966_(), 3);
        // The team lands three blocks -z from the monolith, the same spot `recallPoint` uses.
        BlockPos at = c.m_7918_(0, 0, -3);
        for (ServerPlayer p : team(server)) {
            p.m_8999_(l, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, 0f, 0f);
            p.f_19789_ = 0;
            p.m_213846_(WSLang.c("conquest.monolith_help"));
        }
    }

    /**
     * Passe l'étage ou le boss en cours : les unités sont retirées puis l'étage est terminé, ou le
     * boss compté comme vaincu. Renvoie false s'il n'y a rien à passer.
     */
    public static boolean skip(MinecraftServer server) {
        ServerLevel l = level(server);
        if (l == null || fort == null) return false;
        // On an unfinished floor, every tracked unit is discarded and the floor completes,
        // blessing included.
        if (floor >= 0 && floor < floors() && !objDone) {
            for (UUID id : UNITS) {
                net.minecraft.world.entity.Entity e = l.m_8791_(id);
                if (e != null) e.m_146870_();
            }
            completeFloor(l);
            return true;
        }
        // At the summit, bosses are removed, any cinematic is ended so players are freed, and the
        // summit counts as conquered.
        if (floor == floors() && !bossDead) {
            for (UUID id : BOSS) {
                net.minecraft.world.entity.Entity e = l.m_8791_(id);
                if (e != null) e.m_146870_();
            }
            // Marks the boss as spawned so the summit never starts a cinematic afterwards.
            if (!bossSpawned) bossSpawned = true;
            if (bossCineAt >= 0) endBossCine(l);
            bossKilled(l);
            return true;
        }
        return false;
    }

    public static int floorIndex() {
        return floor;
    }

    /** Test : force un événement du jardin. */
    public static boolean testGarden(MinecraftServer server, String ev) {
        ServerLevel l = level(server);
        return fort != null && l != null
                && com.torlavel.horde.conquest.ConquestGarden.force(l, fort, ev);
    }

    public static int floorCount() {
        return floors();
    }

    /** Test : retire les unités de l'étage et renvoie leur nombre. */
    public static int testKill(MinecraftServer server) {
        ServerLevel l = level(server);
        if (l == null) return 0;
        int n = 0;
        // Iterates over a copy; only units currently loaded are counted.
        for (UUID id : new ArrayList<>(UNITS)) {
            net.minecraft.world.entity.Entity e = l.m_8791_(id);
            if (e != null) {
                e.m_146870_();
                n++;
            }
        }
        // Clearing `UNITS` makes a CLEAR floor complete on the next objective pass.
        UNITS.clear();
        return n;
    }

    /** Test : ouvre les portes de l'étage courant. */
    public static int testGates(MinecraftServer server) {
        ServerLevel l = level(server);
        // Returns the gate count, or 0 outside a real floor.
        if (l == null || fort == null || floor < 0 || floor >= floors()) return 0;
        for (FortressGen.Gate g : fort.gen.floors.get(floor).gates) openGate(l, g);
        return fort.gen.floors.get(floor).gates.size();
    }

    /**
     * Test : saute jusqu'à l'étage {@code target} (le sommet compris) en ouvrant grilles et portes des
     * étages intermédiaires, puis téléporte le groupe à son entrée.
     */
    public static boolean testGoto(MinecraftServer server, int target) {
        ServerLevel l = level(server);
        // Only forward jumps are allowed, up to and including the summit.
        if (l == null || fort == null || target < 0 || target > floors() || target <= floor) return false;
        testKill(server);
        // Opens the locks and gates of every floor from the current one up to `target`-1. Example:
        // from floor 1 to target 3, floors 1 and 2 are opened.
        for (int k = Math.max(0, floor); k < target; k++) {
            FortressGen.Floor fl = fort.gen.floors.get(k);
            for (int[] b : fl.lock) {
                BlockPos p = fort.world(b[0], b[1], b[2]);
                if (l.m_8055_(p).m_60713_(Blocks.f_50183_)) l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
            for (FortressGen.Gate g : fl.gates) openGate(l, g);
        }
        // Setting the previous floor as done makes `onTick` start `target` when the team arrives
        // there.
        floor = target - 1; // l'étage cible démarrera à l'arrivée du groupe
        objDone = true;
        timerEnd = -1;
        BlockPos at;
        if (target == floors()) at = fort.world(fort.gen.summitX, fort.gen.summitY + 1, fort.gen.summitZ + 6);
        else {
            FortressGen.Room r = fort.gen.floors.get(target).room(FortressGen.Kind.ENTRANCE);
            at = r == null ? null : spot(r, true);
        }
        // Fails, after the floors are already opened, if the target has no entrance room or no
        // free tile in it.
        if (at == null) return false;
        for (ServerPlayer p : team(server)) {
            p.m_8999_(l, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, p.m_146908_(), 0f);
            p.f_19789_ = 0;
        }
        return true;
    }

    /** Test : téléporte le joueur dans la première salle de ce type. */
    public static boolean testTp(ServerPlayer p, FortressGen.Kind kind) {
        ServerLevel l = level(p.m_20194_());
        if (l == null || fort == null) return false;
        // Étage courant d'abord, puis n'importe quel étage qui a ce type de salle.
        List<FortressGen.Floor> order = new ArrayList<>();
        // The current floor is tried first, then every floor in order, so the current one may be
        // checked twice.
        if (floor >= 0 && floor < floors()) order.add(fort.gen.floors.get(floor));
        order.addAll(fort.gen.floors);
        for (FortressGen.Floor fl : order) {
            FortressGen.Room r = fl.room(kind);
            if (r == null) continue;
            BlockPos at = spot(r, true);
            if (at == null) at = fort.world(r.cx, r.y0 + 1, r.cz);
            p.m_8999_(l, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, p.m_146908_(), 0f);
            p.f_19789_ = 0;
            return true;
        }
        return false;
    }

    /* ---------------- carte & HUD ---------------- */

    private static void minimap(ServerLevel l, List<ServerPlayer> team) {
        // The minimap is hidden off real floors and while an event isle is active.
        boolean off = fort == null || floor < 0 || floor >= floors()
                || com.torlavel.horde.conquest.EventIsle.center() != null;
        if (off) {
            for (ServerPlayer p : l.m_6907_())
                com.torlavel.network.NetworkHandler.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                        com.torlavel.network.ConquestMinimapPacket.hide());
            return;
        }
        FortressGen.Floor fl = fort.gen.floors.get(floor);

        // Rooms a team member stands in are revealed; `SEEN` only grows until the next floor.
        for (ServerPlayer p : team)
            for (FortressGen.Room r : fl.rooms)
                if (inRoom(p, r, 0)) SEEN.add(r);

        // Unités vivantes par salle.
        java.util.Map<FortressGen.Room, Integer> alive = new java.util.HashMap<>();
        // Counts living tracked units per room, taking the first room whose box contains the unit.
        for (UUID id : UNITS) {
            net.minecraft.world.entity.Entity e = l.m_8791_(id);
            if (e == null || !e.m_6084_()) continue;
            for (FortressGen.Room r : fl.rooms)
                if (roomBox(r, 0).m_82390_(e.m_20182_())) {
                    alive.merge(r, 1, Integer::sum);
                    break;
                }
        }

        // Salles affichées : celles vues, plus leurs voisines par une porte (affichées sans détail).
        List<FortressGen.Room> shown = new ArrayList<>();
        // Seen rooms first, then the unseen neighbours of each gate, each added once.
        for (FortressGen.Room r : fl.rooms)
            if (SEEN.contains(r)) shown.add(r);
        for (FortressGen.Gate g : fl.gates) {
            if (SEEN.contains(g.a) && !shown.contains(g.b)) shown.add(g.b);
            if (SEEN.contains(g.b) && !shown.contains(g.a)) shown.add(g.a);
        }
        java.util.Map<FortressGen.Room, Integer> idx = new java.util.HashMap<>();
        List<com.torlavel.network.ConquestMinimapPacket.Room> rooms = new ArrayList<>();
        // Map coordinates are local block positions offset by 26, divided by 24, then shifted by
        // the floor's origin. Example: a room centre at 74 gives 2 - ox.
        final float c = 24f; // échelle : blocs par unité de carte
        for (FortressGen.Room r : shown) {
            idx.put(r, rooms.size());
            // Unseen rooms are sent with kind -1 and never as cleared.
            boolean known = SEEN.contains(r);
            rooms.add(new com.torlavel.network.ConquestMinimapPacket.Room(
                    (r.cx - 26f) / c - fl.ox, (r.cz - 26f) / c - fl.oz,
                    r.sx / c, r.sz / c, known ? r.kind.ordinal() : -1,
                    known && alive.getOrDefault(r, 0) == 0));
        }
        List<com.torlavel.network.ConquestMinimapPacket.Link> links = new ArrayList<>();
        for (FortressGen.Gate g : fl.gates) {
            Integer a = idx.get(g.a), b = idx.get(g.b);
            // A link shows as open once its gate was opened or the whole floor is done.
            if (a != null && b != null)
                links.add(new com.torlavel.network.ConquestMinimapPacket.Link(a, b, OPENED.contains(g) || objDone));
        }

        // Un paquet par joueur : sa propre position est distinguée de celle du groupe.
        for (ServerPlayer to : l.m_6907_()) {
            // Every player in the level gets the map, and each one's own dot is flagged.
            List<com.torlavel.network.ConquestMinimapPacket.Dot> dots = new ArrayList<>();
            for (ServerPlayer p : team) {
                // Only team members on the current floor appear as dots.
                if (floorAt(p.m_20183_()) != floor) continue;
                dots.add(new com.torlavel.network.ConquestMinimapPacket.Dot(
                        (float) ((p.m_20185_() - fort.origin.m_123341_() - 26) / c - fl.ox),
                        (float) ((p.m_20189_() - fort.origin.m_123343_() - 26) / c - fl.oz),
                        p == to));
            }
            com.torlavel.network.NetworkHandler.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> to),
                    new com.torlavel.network.ConquestMinimapPacket(
                            true, floor, floors(), fl.w, fl.h, rooms, links, dots));
        }
    }

    private static void hud(MinecraftServer server, ServerLevel l) {
        boolean elite = fort != null && floor >= 0 && floor < floors()
                && fort.gen.floors.get(floor).objective == FortressGen.Objective.ELITE;
        // HUD state 1 means the objective or boss is done, 2 means a fight at the summit or on an
        // ELITE floor, and 0 means anything else.
        int state = (objDone || bossDead) ? 1
                : (floor == floors() || elite) ? 2 : 0;
        // The counter, title and objective are computed once and sent to every player in the
        // level.
        int[] count = counter();
        String title = hudTitle(), obj = hudObjective(l);
        for (ServerPlayer p : l.m_6907_()) {
            UUID id = p.m_20148_();
            com.torlavel.network.NetworkHandler.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                    new com.torlavel.network.ConquestHudPacket(true, title, obj, state, count[0],
                            count[1], ConquestLives.lives(id), ConquestLives.maxLives(id),
                            ConquestLives.down(id), com.torlavel.horde.conquest.ConquestStandards.relief(p),
                            com.torlavel.horde.conquest.ConquestLoot.worth(p)));
        }
        // Les barres privées sont fermées à chaque rafraîchissement du HUD.
        for (net.minecraft.server.level.ServerBossEvent b : BARS.values()) {
            // Private bars last only until the next HUD refresh, 20 ticks at most.
            b.m_7706_();
        }
        BARS.clear();
    }

    /** Retire au joueur sa barre privée, le HUD, la minicarte et la barre du boss promu. */
    public static void dropBar(ServerPlayer p) {
        // Clears this player's private bar, hides the HUD and the minimap, and passes the player
        // to the promoted bar.
        net.minecraft.server.level.ServerBossEvent b = BARS.remove(p.m_20148_());
        if (b != null) b.m_7706_();
        com.torlavel.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                com.torlavel.network.ConquestHudPacket.hide());
        com.torlavel.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                com.torlavel.network.ConquestMinimapPacket.hide());
        if (promotedBar != null) promotedBar.m_6539_(p);
    }

    /** Compteur de l'objectif : {actuel, total}. */
    private static int[] counter() {
        // Returns 0/0 before the first floor, without a fortress, and on an event isle.
        if (fort == null || floor < 0 || com.torlavel.horde.conquest.EventIsle.center() != null)
            return new int[]{0, 0};
        // At the summit the counter is 0/1 until the boss dies.
        if (floor >= floors()) return new int[]{bossDead ? 1 : 0, 1};
        FortressGen.Objective o = fort.gen.floors.get(floor).objective;
        // Example: 12 units at the start with 5 still alive shows 7/12, and a finished floor shows
        // 12/12.
        if ((o == FortressGen.Objective.CLEAR || o == FortressGen.Objective.TIMED) && unitsAtStart > 0)
            return new int[]{objDone ? unitsAtStart : Math.max(0, unitsAtStart - UNITS.size()), unitsAtStart};
        if (o == FortressGen.Objective.ALTAR) {
            int waves = Math.max(1, ConquestRules.cfg().altarWaves);
            // The wave in progress does not count as beaten; e.g. wave 2 of 3 shows 1/3.
            return new int[]{objDone ? waves : (altarStarted ? Math.max(0, altarWave - 1) : 0), waves};
        }
        return new int[]{objDone ? 1 : 0, 1};
    }

    private static String hudTitle() {
        String where = com.torlavel.horde.conquest.EventIsle.center() != null
                ? WSLang.t("conquest.hud2.isle")
                : floor < 0 ? WSLang.t("conquest.hud.gate")
                : floor >= floors() ? WSLang.t("conquest.hud.summit")
                : WSLang.t("conquest.hud.floor", floor + 1, floors());
        // Without a fortress the title uses number 1.
        return WSLang.t("conquest.hud3.title", fort != null ? fort.n : 1, where);
    }

    private static String hudObjective(ServerLevel l) {
        if (com.torlavel.horde.conquest.EventIsle.center() != null)
            return WSLang.t("conquest.hud2.isle_obj");
        if (floor < 0) return WSLang.t("conquest.hud.enter");
        if (floor >= floors()) return bossDead
                ? WSLang.t("conquest.hud.monolith")
                : WSLang.t("conquest.hud.boss");
        if (objDone) return WSLang.t("conquest.hud.stairs_open");
        FortressGen.Objective o = fort.gen.floors.get(floor).objective;
        return switch (o) {
            case CLEAR -> WSLang.t("conquest.hud.clear", UNITS.size());
            case TIMED -> {
                // Example: 95 s left shows as 1:35, and a passed deadline shows 0:00 until the
                // loss switches the text to the plain clear message.
                long s1 = Math.max(0, (timerEnd - l.m_7654_().m_129921_()) / 20);
                yield timerLost
                        ? WSLang.t("conquest.hud.clear", UNITS.size())
                        : WSLang.t("conquest.hud.timed", UNITS.size(),
                                s1 / 60, String.format("%02d", s1 % 60));
            }
            case ELITE -> WSLang.t("conquest.hud.elite");
            // Once the altar is active, the HUD shows the wave (at least 1), the total waves and
            // the units left in the current wave.
            case ALTAR -> altarStarted
                    ? WSLang.t("conquest.hud.altar_wave",
                        Math.max(1, altarWave), Math.max(1, ConquestRules.cfg().altarWaves), ALTAR.size())
                    : WSLang.t("conquest.hud.altar");
            case PRISONER -> WSLang.t("conquest.hud.prisoner");
            case TRAP -> WSLang.t("conquest.hud.trap");
        };
    }

    /* ---------------- interactions ---------------- */

    /** Clic sur une entité : jardin, niche, ou le captif à libérer. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract e) {
        // The garden gets the first chance at entity clicks.
        if (e.getEntity() instanceof ServerPlayer gp
                && com.torlavel.horde.conquest.ConquestGarden.interact(gp, e.getTarget())) {
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            return;
        }
        if (e.getEntity() instanceof ServerPlayer np
                && e.getTarget().getPersistentData().m_128471_("ws_conquest_nook")) {
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            // Both hands are cancelled, but the nook opens only on the main hand.
            if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                // L'événement arrive pour chaque main : on n'ouvre qu'une fois.
                ConquestNook.open(np);
            }
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only clicks on the tracked captive get past here.
        if (captive == null || !e.getTarget().m_20148_().equals(captive)) return;
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        // The off-hand event is cancelled too, so it does nothing, but only the main hand tries to
        // free.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        tryFree(p, e.getTarget());
    }

    /**
     * Clic sur les barreaux d'une porte de l'étage : elle s'ouvre, sauf s'il reste des unités du côté
     * du joueur (hors étage chronométré tant qu'il n'est pas fini). Renvoie true si le clic est traité.
     */
    private static boolean gateClick(ServerPlayer p, BlockPos pos) {
        // Only real floors have gates. Clicked bars are matched to a gate in local coordinates.
        if (floor < 0 || floor >= floors()) return false;
        FortressGen.Floor fl = fort.gen.floors.get(floor);
        BlockPos lp = pos.m_121996_(fort.origin);
        FortressGen.Gate gate = null;
        for (FortressGen.Gate g : fl.gates)
            if (g.contains(lp.m_123341_(), lp.m_123342_(), lp.m_123343_())) { gate = g; break; }
        if (gate == null) return false;
        ServerLevel l = p.m_284548_();
        // Until the floor is done, and except on TIMED floors, a gate stays shut while living
        // units remain in the room on the clicker's side. Those units are shown for 100 ticks.
        if (!objDone && fl.objective != FortressGen.Objective.TIMED) {
            FortressGen.Room side = gate.sideOf(
                    p.m_20185_() - fort.origin.m_123341_(), p.m_20189_() - fort.origin.m_123343_());
            AABB box = roomBox(side, 0);
            int left = 0;
            for (UUID id : UNITS) {
                net.minecraft.world.entity.Entity m = l.m_8791_(id);
                if (m != null && m.m_6084_() && box.m_82390_(m.m_20182_())) {
                    left++;
                    if (m instanceof LivingEntity le) le.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19619_, 100, 0, false, false));
                }
            }
            if (left > 0) {
                p.m_5661_(WSLang.c("conquest.gate_locked", left), true);
                l.m_5594_(null, pos, SoundEvents.f_12055_, SoundSource.BLOCKS, 0.6f, 0.6f);
                return true;
            }
        }
        // Opening a gate reveals both of its rooms on the minimap.
        openGate(l, gate);
        SEEN.add(gate.a);
        SEEN.add(gate.b);
        return true;
    }

    private static void openGate(ServerLevel l, FortressGen.Gate g) {
        // The gate counts as opened for the minimap even when its bars are already gone.
        OPENED.add(g);
        List<BlockPos> removed = new ArrayList<>();
        for (int[] b : g.bars) {
            BlockPos q = fort.world(b[0], b[1], b[2]);
            if (l.m_8055_(q).m_60713_(Blocks.f_50183_)) {
                l.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
                removed.add(q);
            }
        }
        // The effects play only if some bars were actually removed.
        if (removed.isEmpty()) return;
        com.torlavel.horde.conquest.ConquestFx.gate(l, removed);
        // Sons et particules au milieu de la porte.
        int[] m = g.bars.get(g.bars.size() / 2);
        BlockPos c = fort.world(m[0], m[1], m[2]);
        l.m_5594_(null, c, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.9f, 1.25f);
        l.m_5594_(null, c, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.5f, 0.6f);
        l.m_8767_(ParticleTypes.f_123813_, c.m_123341_() + .5, c.m_123342_() + .5, c.m_123343_() + .5, 2, .4, .6, .4, 0);
        l.m_8767_(ParticleTypes.f_123755_, c.m_123341_() + .5, c.m_123342_() + .5, c.m_123343_() + .5, 20, .6, 1.0, .6, .03);
        l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50183_.m_49966_()),
                c.m_123341_() + .5, c.m_123342_() + .5, c.m_123343_() + .5, 40, .6, 1.0, .6, .15);
    }

    /** Clic sur les barreaux de la cage du captif : tentative de libération. */
    private static boolean cageClick(ServerPlayer p, BlockPos pos) {
        // Ignored once the captive is freed, and outside real floors.
        if (captive == null || captiveFreed || floor < 0 || floor >= floors()) return false;
        FortressGen.Room r = fort.gen.floors.get(floor).room(FortressGen.Kind.PRISONER);
        if (r == null) return false;
        // La cage occupe 5×5 autour du centre de la salle, sur trois blocs au-dessus du sol.
        BlockPos c = fort.world(r.cx, r.y0, r.cz);
        // The cage is the 5×5 area around the room centre, one to three blocks above the room
        // floor; clicks elsewhere fall through to `gateClick`.
        if (Math.abs(pos.m_123341_() - c.m_123341_()) > 2 || Math.abs(pos.m_123343_() - c.m_123343_()) > 2
                || pos.m_123342_() <= c.m_123342_() || pos.m_123342_() > c.m_123342_() + 3) return false;
        net.minecraft.world.entity.Entity v = p.m_284548_().m_8791_(captive);
        // A cage click returns true even if the captive is not loaded, so the gate check is
        // skipped.
        if (v != null) tryFree(p, v);
        return true;
    }

    /** Libère le captif si aucun garde ne reste : la cage tombe, il sort par une porte, récompense. */
    private static void tryFree(ServerPlayer p, net.minecraft.world.entity.Entity target) {
        // Repeat calls after a release do nothing.
        if (captiveFreed || fort == null || floor < 0 || floor >= floors()) return;
        ServerLevel l = p.m_284548_();
        FortressGen.Room r = fort.gen.floors.get(floor).room(FortressGen.Kind.PRISONER);
        if (r == null) return;
        // Les gardes encore présents dans la salle sont signalés et bloquent la libération.
        AABB box = roomBox(r, 2);
        int guards = 0;
        for (UUID id : UNITS) {
            net.minecraft.world.entity.Entity m = l.m_8791_(id);
            if (m != null && m.m_6084_() && box.m_82390_(m.m_20182_())) {
                guards++;
                if (m instanceof LivingEntity le) le.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19619_, 100, 0, false, false));
            }
        }
        if (guards > 0) {
            p.m_5661_(WSLang.c("conquest.captive_guarded_n", guards), true);
            return;
        }

        // The flag is set before anything else, so the next objective pass completes the floor
        // even if an effect below fails.
        captiveFreed = true;
        // Les barreaux de la cage disparaissent, regroupés par face pour l'effet.
        List<List<BlockPos>> sides = new ArrayList<>();
        for (int s = 0; s < 4; s++) sides.add(new ArrayList<>());
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            for (int y = 1; y <= 3; y++) {
                BlockPos q = fort.world(r.cx + dx, r.y0 + y, r.cz + dz);
                if (l.m_8055_(q).m_60713_(Blocks.f_50183_)) {
                    l.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
                    // Removed bars are grouped by cage side: 0 for the z=-2 row, 1 for z=+2, 2 for
                    // x=-2, and 3 for the rest.
                    sides.get(dz == -2 ? 0 : dz == 2 ? 1 : dx == -2 ? 2 : 3).add(q);
                }
            }
        for (List<BlockPos> s : sides) if (!s.isEmpty()) com.torlavel.horde.conquest.ConquestFx.gate(l, s);
        net.minecraft.world.entity.Entity v = target;
        com.torlavel.horde.conquest.ConquestFx.chainsBreak(l, v.m_20182_());
        // Le captif retrouve son IA et marche vers une porte de la salle.
        if (v instanceof net.minecraft.world.entity.npc.Villager vil && !r.doors.isEmpty()) {
            int[] d = r.doors.get(RNG.nextInt(r.doors.size()));
            // Each door's x and z signs pick a target two blocks past the matching wall, or the
            // centre on the other axis.
            int tx = d[0] < 0 ? r.a0() - 2 : d[0] > 0 ? r.a1() + 2 : r.cx;
            int tz = d[1] < 0 ? r.b0() - 2 : d[1] > 0 ? r.b1() + 2 : r.cz;
            BlockPos exit = fort.world(tx, r.y0 + 1, tz);
            // AI comes back after 25 ticks. The walk target is then set six times, at 26, 36, … 76
            // ticks.
            com.torlavel.horde.conquest.ConquestFx.later(25, () -> vil.m_21557_(false));
            // La cible de marche est reposée plusieurs fois.
            for (int k = 0; k < 6; k++) {
                final int passes = k;
                com.torlavel.horde.conquest.ConquestFx.later(26 + passes * 10, () -> vil.m_6274_().m_21879_(
                            net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26370_,
                            new net.minecraft.world.entity.ai.memory.WalkTarget(exit, 0.75f, 1)));
            }
        }
        l.m_5594_(null, v.m_20183_(), SoundEvents.f_12504_, SoundSource.NEUTRAL, 1.2f, 1f);
        l.m_8767_(ParticleTypes.f_123748_, v.m_20185_(), v.m_20186_() + 1, v.m_20189_(), 30, .5, .8, .5, 0);

        // `captiveChance` (default 50) gives a blessing at virtual wave +3; otherwise an item
        // drops, an ankh 25% of the time or a random roll one tier above the loot tier.
        if (RNG.nextInt(100) < ConquestRules.blessInt("captiveChance", 50)) {
            p.m_213846_(WSLang.c("conquest.captive_blessing"));
            RogueUpgradeManager.openMenu(p, ConquestRules.virtualWave(fort.n, floor) + 3);
        } else {
            p.m_213846_(WSLang.c("conquest.captive_item"));
            drop(l, v.m_20182_(), RNG.nextInt(100) < 25
                    ? ConquestLoot.stack("torlavel:conquest_ankh", 1)
                    : ConquestLoot.roll(Math.min(3, ConquestLoot.tier(fort.n) + 1), RNG));
        }
        com.torlavel.horde.conquest.ConquestPrisoner.onFreed(l, p);
        // Le captif disparaît 4,5 s plus tard.
        java.util.UUID vid = v.m_20148_();
        // The villager is removed 90 ticks (4.5 s) later, if it is still loaded.
        com.torlavel.horde.skill.DelayedActionScheduler.schedule(l.m_7654_(), 90, () -> {
            net.minecraft.world.entity.Entity x = l.m_8791_(vid);
            if (x != null) {
                l.m_8767_(ParticleTypes.f_123759_, x.m_20185_(), x.m_20186_() + 1, x.m_20189_(), 20, .3, .6, .3, .02);
                l.m_8767_(ParticleTypes.f_123796_, x.m_20185_(), x.m_20186_() + .6, x.m_20189_(), 30, .5, .6, .5, .03);
                l.m_5594_(null, x.m_20183_(), SoundEvents.f_12052_, SoundSource.NEUTRAL, 1f, 1.2f);
                x.m_146870_();
            }
        }, "conquest captive");
    }

    /**
     * Clics sur les blocs de la forteresse : jardin, votes de l'îlot, cage et portes, pierre du pacte,
     * chambre forte, niche, monolithe et coffre du Gardien.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(
            priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Runs at HIGH priority and only in the conquest dimension with a fortress. The checks run
        // in order, and the first one that handles the click stops the rest.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(ConquestManager.inDim(p) && fort != null)) return;
        BlockPos pos = e.getPos();
        if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && com.torlavel.horde.conquest.ConquestGarden.useBlock(p, pos)) {
            e.setCanceled(true);
            return;
        }
        // Les poteaux de vote de l'îlot d'événement.
        Integer post = com.torlavel.horde.conquest.EventIsle.choiceAt(pos);
        if (post != null && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
            e.setCanceled(true);
            if (!com.torlavel.horde.conquest.ConquestMap.postVote(p, post))
                p.m_5661_(WSLang.c("conquest.isle.no_vote"), true);
            return;
        }
        // Barreaux : cage du captif ou porte de l'étage.
        if (e.getLevel().m_8055_(pos).m_60713_(Blocks.f_50183_) && (cageClick(p, pos) || gateClick(p, pos))) {
            e.setCanceled(true);
            return;
        }
        // La pierre du pacte sur l'îlot.
        if (pos.equals(com.torlavel.horde.conquest.EventIsle.oathStone())) {
            e.setCanceled(true);
            if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                    && ConquestManager.member(p.m_20148_())) {
                if (com.torlavel.horde.conquest.ConquestPacts.pending())
                    ConquestMap.monolith(p);
                else p.m_5661_(WSLang.c("conquest.pact.stone_done"), true);
            }
            return;
        }
        if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && com.torlavel.horde.conquest.ConquestVault.click(p, fort, pos)) {
            e.setCanceled(true);
            return;
        }
        if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && com.torlavel.horde.conquest.ConquestNook.click(p, fort, pos)) {
            e.setCanceled(true);
            return;
        }
        // Monolith clicks are refused while the manager reports a move in progress.
        if (pos.equals(monolith)) {
            e.setCanceled(true);
            if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                    && ConquestManager.member(p.m_20148_())) {
                // Un déplacement est déjà en cours : le clic est refusé.
                if (ConquestManager.moving()) {
                    p.m_5661_(WSLang.c("conquest.cmd_next_busy"),
                            true);
                } else {
                    ConquestMap.monolith(p);
                }
            }
            return;
        }
        // The chest is not cancelled when the key is used, so the normal open goes ahead. After
        // that, clicks are no longer intercepted.
        if (pos.equals(guardianChest) && !guardianOpen) { // la clé l'ouvre une fois pour toutes
            ItemStack held = p.m_21120_(e.getHand());
            if (held.m_41720_() instanceof ConquestItem ci && ci.kind == ConquestItem.Kind.KEY) {
                guardianOpen = true;
                // One key is consumed unless the player is in creative mode.
                if (!p.m_7500_()) held.m_41774_(1);
                p.m_284548_().m_5594_(null, pos, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 1.4f);
                p.m_213846_(WSLang.c("conquest.guardian_open"));
            } else {
                // Without the key, the chest stays shut; the message and sound play only for the
                // main hand.
                e.setCanceled(true);
                if (e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                    p.m_5661_(WSLang.c("conquest.guardian_locked"), true);
                    p.m_284548_().m_5594_(null, pos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 1f);
                }
            }
        }
    }

    /**
     * Charge de brèche posée près d'un mur fêlé : après la mèche, les blocs fêlés du mur disparaissent.
     * Renvoie true si une charge a été posée.
     */
    public static boolean breach(ServerPlayer p, BlockPos pos) {
        // Only works in the conquest dimension while a fortress is active.
        ServerLevel l = p.m_284548_();
        if (fort == null || !com.torlavel.horde.conquest.ConquestManager.inDim(p)) {
            p.m_5661_(WSLang.c("conquest.only_here"), true);
            return false;
        }
        BlockState cracked = fort.gen.theme.block("cracked");
        // Mur fêlé proche du point visé.
        for (int[] c : fort.gen.crackedWalls) {
            BlockPos w = fort.world(c[0], c[1], c[2]);
            // A wall matches if it is within 2 blocks of the aimed point on x and z, and the point
            // is from 1 below to 4 above the wall's base.
            if (Math.abs(w.m_123341_() - pos.m_123341_()) > 2 || Math.abs(w.m_123343_() - pos.m_123343_()) > 2
                    || pos.m_123342_() < w.m_123342_() - 1 || pos.m_123342_() > w.m_123342_() + 4) continue;
            // Les blocs fêlés du volume 3×4×3 autour du mur.
            java.util.List<BlockPos> wall = new java.util.ArrayList<>();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos q = w.m_7918_(dx, dy, dz);
                    // Only blocks identical to the theme's cracked state are collected, in a 3×3
                    // footprint four blocks tall.
                    if (l.m_8055_(q) == cracked) wall.add(q.m_7949_());
                }
            if (wall.isEmpty()) continue;
            // Une seule charge à la fois par mur.
            if (!BREACHING.add(w.m_7949_())) {
                p.m_5661_(WSLang.c("conquest.breach_busy"), true);
                return false;
            }
            // Orientation du mur et face tournée vers le joueur, où la charge est posée.
            boolean planeX = true;
            // If every collected block shares one x, the wall runs along z and the charge goes on
            // the x face towards the player; otherwise it goes on the z face.
            for (BlockPos q : wall) if (q.m_123341_() != wall.get(0).m_123341_()) { planeX = false; break; }
            double cx = 0, cy = 0, cz = 0;
            for (BlockPos q : wall) { cx += q.m_123341_() + 0.5; cy += q.m_123342_(); cz += q.m_123343_() + 0.5; }
            cx /= wall.size(); cy /= wall.size(); cz /= wall.size();
            int nx = planeX ? (p.m_20185_() > cx ? 1 : -1) : 0;
            int nz = planeX ? 0 : (p.m_20189_() > cz ? 1 : -1);
            // The charge sits 0.51 blocks out from the wall's average centre, with its height
            // clamped between 1.1 and 2.0 above the wall base.
            Vec3 face = new Vec3(cx + nx * .51,
                    Math.max(w.m_123342_() + 1.1, Math.min(cy + .3, w.m_123342_() + 2.0)), cz + nz * .51);
            int fuse = 40;
            com.torlavel.horde.conquest.ConquestFx.breachCharge(l, face, nx, nz, fuse);
            com.torlavel.horde.conquest.ConquestFortress f0 = fort;
            BlockPos key = w.m_7949_();
            // After 40 ticks only blocks that are still cracked are removed; if the fortress
            // changed in the meantime, only the busy mark is cleared.
            com.torlavel.horde.conquest.ConquestFx.later(fuse, () -> {
                BREACHING.remove(key);
                if (fort != f0) return; // forteresse changée entre-temps
                java.util.List<BlockPos> gone = new java.util.ArrayList<>();
                for (BlockPos q : wall) if (l.m_8055_(q) == cracked) {
                    l.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
                    gone.add(q);
                }
                l.m_5594_(null, key, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.4f, .9f);
                l.m_8767_(ParticleTypes.f_123812_, face.f_82479_, face.f_82480_, face.f_82481_, 1, 0, 0, 0, 0);
                l.m_8767_(ParticleTypes.f_123755_, face.f_82479_, face.f_82480_, face.f_82481_, 30, .8, 1.0, .8, .05);
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, cracked),
                        face.f_82479_, face.f_82480_, face.f_82481_, 60, .8, 1.0, .8, .2);
                com.torlavel.horde.conquest.ConquestFx.wallDebris(l, gone, cracked, nx, nz);
                p.m_213846_(WSLang.c("conquest.breach_done"));
            });
            p.m_5661_(WSLang.c("conquest.breach_lit"), true);
            return true;
        }
        p.m_5661_(WSLang.c("conquest.breach_none"), true);
        return false;
    }

    /** Mort d'une unité de la forteresse : chance de lâcher des sceaux (toujours pour une élite). */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onUnitDeath(net.minecraftforge.event.entity.living.LivingDeathEvent e) {
        LivingEntity le = e.getEntity();
        // Client-side deaths and entities not spawned through `spawnUnit` are ignored.
        if (le.m_9236_().f_46443_ || fort == null || !ALL.contains(le.m_20148_())) return;
        // Normal units drop seals with `sealChance` percent probability; elites always do.
        if (RNG.nextInt(100) >= ConquestRules.cfg().sealChance && !le.getPersistentData().m_128471_("ws_elite")) return;
        // Une élite lâche trois sceaux de plus.
        int n = 1 + RNG.nextInt(2) + fort.n / 5 + (le.getPersistentData().m_128471_("ws_elite") ? 3 : 0);
        ItemStack st = ConquestLoot.stack("torlavel:conquest_seal", n);
        drop((ServerLevel) le.m_9236_(), le.m_20182_(), st);
    }

    public static void allowBreak(BlockPos p) {
        // Immutable copies are stored, so a mutable position passed in cannot change the entry
        // later.
        PLACED.add(p.m_7949_());
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlace(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent e) {
        // Every block placed by an entity in the conquest dimension becomes breakable.
        if (e.getLevel() instanceof ServerLevel l && l.m_46472_() == ConquestManager.DIM)
            PLACED.add(e.getPos().m_7949_());
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(
            priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent e) {
        // Only the conquest dimension is protected.
        if (!(e.getLevel() instanceof ServerLevel l) || l.m_46472_() != ConquestManager.DIM) return;
        Player p = e.getPlayer();
        // Ce qui a été posé pendant la run se casse librement.
        if (PLACED.remove(e.getPos())) {
            com.torlavel.horde.conquest.ConquestLives.rallyBroken(e.getPos());
            return;
        }
        // Les joueurs en créatif cassent librement.
        if (p != null && p.m_7500_()) return;
        // Any other break is cancelled; a jar is shattered by hand instead, and other blocks get
        // the unbreakable message.
        e.setCanceled(true);
        // Les jarres se brisent à la place, avec une chance de sceaux.
        if (l.m_8055_(e.getPos()).m_60713_(Blocks.f_271197_)) breakJar(l, e.getPos());
        else if (p != null) p.m_5661_(WSLang.c("conquest.unbreakable"), true);
    }

    /** Brise une jarre : son, particules et parfois des sceaux. */
    private static void breakJar(ServerLevel l, BlockPos pos) {
        // The jar is removed directly, so the normal break drops do not occur.
        l.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        l.m_5594_(null, pos, SoundEvents.f_271369_, SoundSource.BLOCKS, 1f, .9f + RNG.nextFloat() * .2f);
        l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_271197_.m_49966_()),
                pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, 25, .25, .3, .25, .1);
        // Seals drop with `jarSealChance` percent probability: 1 or 2 plus `fort.n`/6, e.g. 2 or 3
        // in fortress 6.
        if (RNG.nextInt(100) >= ConquestRules.cfg().jarSealChance) return;
        int n = 1 + RNG.nextInt(2) + (fort != null ? fort.n / 6 : 0);
        drop(l, net.minecraft.world.phys.Vec3.m_82512_(pos), ConquestLoot.stack("torlavel:conquest_seal", n));
        l.m_8767_(ParticleTypes.f_175828_, pos.m_123341_() + .5, pos.m_123342_() + .6, pos.m_123343_() + .5, 6, .2, .2, .2, .05);
    }

    /** Les explosions ne détruisent que ce qui a été posé pendant la run. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onExplode(net.minecraftforge.event.level.ExplosionEvent.Detonate e) {
        // Explosions keep only blocks in `PLACED`. Entries are not removed here, so a position
        // stays breakable even after an explosion clears it.
        if (e.getLevel() instanceof ServerLevel l && l.m_46472_() == ConquestManager.DIM)
            e.getAffectedBlocks().removeIf(b -> !PLACED.contains(b));
    }

    /** Aucun saccage par les monstres dans la dimension de conquête. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onGrief(net.minecraftforge.event.entity.EntityMobGriefingEvent e) {
        // Mob griefing is denied server-side for any entity in the conquest dimension.
        if (e.getEntity() != null && !e.getEntity().m_9236_().f_46443_
                && e.getEntity().m_9236_().m_46472_() == ConquestManager.DIM)
            e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }
}
