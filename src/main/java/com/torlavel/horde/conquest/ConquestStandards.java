/*
 * Holds each player's conquest run in memory and applies banner perks through Forge event handlers
 * in the conquest dimension. activate reads the profile to build a Run: its level, the traits
 * unlocked at levels 3, 6 and 9, and the doctrine path, rank and boost. It stores the Run in RUNS
 * under the player's UUID, then strips and reapplies attribute modifiers; deactivate removes the
 * Run and strips the modifiers again. The combat, death, kill, arrow, potion, pickup, interaction
 * and tick handlers read the Run through has, voie, tier and mastery, and all but tier also demand
 * the conquest dimension. Server-wide static maps and sets hold shared state, and the static flag
 * splashing stops damage dealt by these handlers from running their splash, thorns and sharing
 * steps again.
 */
package com.torlavel.horde.conquest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.kingdom.AlchemyFlaskItem;
import com.torlavel.horde.kingdom.KingdomAlchemy;
import com.torlavel.horde.renaissance.PlayerTitles;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.VoidMerchantItem;
import com.torlavel.network.BannerXpPacket;
import com.torlavel.network.ConquestBannerPackets;
import com.torlavel.network.NetworkHandler;
import com.torlavel.registry.ModEffects;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestStandards {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ConquestStandards() {}

    /**
     * One shared generator for every roll here: loot chances, arrow-rain spread, the 40 % arrow
     * return, the seal bonus fraction and flask kinds.
     */
    private static final Random RNG = new Random();

    /**
     * Mutable state for one player's current run. Fields named floorX or fortressX hold the floor
     * key or fortress number where a limited effect last fired, so comparing them with the current
     * key tells whether it is still spent.
     */
    static final class Run {
        final ConquestBanner banner;
        final int level;
        /**
         * One chosen trait per tier, indexed 0 to 2; -1 means the tier was locked at activation,
         * so has() never matches it.
         */
        final int[] traits = {-1, -1, -1};
        /**
         * -1 means the once-per-floor heal has not fired yet this run; onDamage compares it with
         * ConquestRun.floorKey().
         */
        int floorBreath = -1;
        int floorMastery = -1;
        int fortressMastery = -1;
        int fortressLastStand = -1;
        boolean survivorUsed, ancientGiven, grandWork, volley, thrifty;
        /**
         * larcinFloor starts at -99, so unless floorKey() returns -99, the first qualifying kill
         * resets larcinCount; relief is the crusader's stock of revives, and campaign is the
         * veteran's streak, capped at 5.
         */
        int livesLost, relief, conquests, larcinFloor = -99, larcinCount, campaign;
        boolean lostThisFortress;
        long riposteUntil, lastCarnage;
        /**
         * Game time at which each of the three herald calls is ready again; without the
         * doubled-call trait all three are set together.
         */
        final long[] hornReady = new long[3];
        int xpStart;
        long shieldDone;
        /**
         * Doctrine path index, or -1 for none; prank is the rank on that path, which voie()
         * compares against.
         */
        int path = -1, prank;
        /**
         * Doctrine boost points; passiveOf multiplies banner passives by 1 + 0.5 × boost.
         */
        int boost, floorBastion = -1;
        boolean scoreReady;
        int lastStands;
        int furyStacks, mageStacks, mageGen, reprieves;
        int vetStacks, vetFloor = -99;
        int masteryUses, floorMana = -1;
        long furyUntil;
        boolean chargedShot;
        /**
         * Container positions already counted for the chests doctrine counter, so each container
         * counts once per run.
         */
        final java.util.Set<BlockPos> chests = new java.util.HashSet<>();
        /**
         * Hidden spots drawn as particles for this player alone until flairUntil, a server tick
         * count.
         */
        final List<BlockPos> flair = new ArrayList<>();
        long flairUntil;
        /**
         * Effect durations captured when drinking starts; onUseFinish reads them once and clears
         * them to spot which effects the drink added.
         */
        Map<MobEffect, Integer> before;
        /**
         * Only banner and level are fixed; everything else starts at its default and changes
         * during the run.
         */
        Run(ConquestBanner banner, int level) { this.banner = banner; this.level = level; }
    }

    /**
     * Active runs keyed by player UUID; an entry exists from activate until deactivate or reset.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /** Voies du croisé. */
    static final int LIGHT = 0;
    /**
     * Path indices for the crusader doctrine; calls below pass the literals 0, 1 and 2 to voie(p,
     * path, rang).
     */
    static final int BASTION = 1;
    static final int ZEAL = 2;

    /**
     * The single lookup every helper uses; a null player gives null, so callers such as the
     * archmage timer can pass a player that went offline.
     */
    static Run run(Player p) { return p == null ? null : RUNS.get(p.m_20148_()); }

    /**
     * True only when the active banner is b, the trait chosen at this tier equals choice and the
     * player is in the conquest dimension. Tier must be 0, 1 or 2 because traits has three slots;
     * for example has(p, RAIDER, 2, 1) means the raider's third-tier second choice.
     */
    static boolean has(Player p, ConquestBanner b, int tier, int choice) {
        Run r = run(p);
        return r != null && r.banner == b && r.traits[tier] == choice
                && p.m_9236_().m_46472_() == ConquestManager.DIM;
    }

    /**
     * Doctrine check: same banner, same path and at least rank rang. A player on path 1 at rank 3
     * passes voie(p, b, 1, 2) but fails voie(p, b, 2, 1).
     */
    static boolean voie(Player p, ConquestBanner b, int path, int rang) {
        Run r = run(p);
        return r != null && r.banner == b && r.path == path && r.prank >= rang
                && p.m_9236_().m_46472_() == ConquestManager.DIM;
    }

    /**
     * Crusader shorthand: every call with a bare path number, such as voie(p, 0, 3), refers to a
     * crusader path.
     */
    static boolean voie(Player p, int path, int rang) {
        return voie(p, ConquestBanner.CRUSADER, path, rang);
    }

    /**
     * Short aliases so the many voie calls stay on one line.
     */
    private static final ConquestBanner WAR = ConquestBanner.WARRIOR,
            ARC = ConquestBanner.ARCHER, MAG = ConquestBanner.MAGE,
            RAI = ConquestBanner.RAIDER, ALC = ConquestBanner.ALCHEMIST,
            VET = ConquestBanner.VETERAN, HER = ConquestBanner.HERALD;

    /** Effet passif effectif : valeur du palier, majorée de 50 % par point
     *  de boost de doctrine sur le blason actif. */
    static double passiveOf(Player p, ConquestBanner b, int tier, int idx) {
        // Boost counts only while the run's banner equals b. With a base passive of 10 and boost 2
        // the result is 10 × (1 + 1.0) = 20; with no run it is the plain base value.
        Run r = run(p);
        return ConquestRules.passive(b, tier, idx)
                * (1.0 + 0.5 * (r != null && r.banner == b ? r.boost : 0));
    }

    /** La maîtrise du blason est servie (niveau 10, dans la dimension de conquête). */
    static boolean mastery(Player p, ConquestBanner b) {
        // Needs level 10 or more and the conquest dimension; the warrior last stand and the raider
        // razzia checks depend on it.
        Run r = run(p);
        return r != null && r.banner == b && r.level >= 10
                && p.m_9236_().m_46472_() == ConquestManager.DIM;
    }

    /** Butin mieux servi : trait du pillard au troisième palier, second choix. */
    static boolean fatLoot(Player p) { return has(p, ConquestBanner.RAIDER, 2, 1); }

    /** Palier passif actuel du joueur pour ce blason (-1 hors conquête). */
    static int tier(Player p, ConquestBanner b) {
        // Returns -1 with no run or another banner, and does not check the dimension; onHurt and
        // onPickup check inDim first.
        Run r = run(p);
        return r != null && r.banner == b ? ConquestProfile.passiveTier(r.level) : -1;
    }

    // -------------------------------------------------------------------------
    //  Connaissance : les recettes du blason selon le niveau.
    // -------------------------------------------------------------------------


    /** La recette est-elle déjà à portée — par le niveau, avec un niveau de
     *  plus quand l'Instructeur est présent ? */
    public static boolean knows(ServerPlayer p, ConquestBanner b, int lv) {
        // The Instructor counts as one extra level: a level 4 player knows level 5 recipes while
        // ConquestPrisoner.instructor() is true.
        Run r = run(p);
        return r != null && r.banner == b && r.level + (ConquestPrisoner.instructor() ? 1 : 0) >= lv && inDim(p);
    }

    // -------------------------------------------------------------------------
    //  Crusader : étendards de ralliement.
    // -------------------------------------------------------------------------

    /** Les étendards plantés cette conquête, un par croisé. */
    private static final Map<UUID, BlockPos> CRUSADER_BANNERS = new HashMap<>();

    /** Plante un étendard de ralliement — il remplace le précédent du même
     *  croisé, dont le bloc est retiré. */
    static void plantCrusaderBanner(ServerLevel l, ServerPlayer p, BlockPos at) {
        // put returns this player's previous standard position, if any; the new one replaces it at
        // once, even if the old block is already gone.
        BlockPos old = CRUSADER_BANNERS.put(p.m_20148_(), at.m_7949_());
        // The old block is cleared only if it is still a standard, so a block placed over it later
        // is left alone.
        if (old != null && StandardBannerBlockEntity.is(l.m_8055_(old))) {
            l.m_7731_(old, Blocks.f_50016_.m_49966_(), 3);
            // A small particle puff marks where the old standard stood.
            l.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                    old.m_123341_() + 0.5, old.m_123342_() + 1, old.m_123343_() + 0.5, 8, 0.2, 0.5, 0.2, 0.01);
        }
    }

    /** Oublie tous les étendards plantés. */
    public static void clearCrusaderBanners() { CRUSADER_BANNERS.clear(); }

    /**
     * A planted standard wins over the rally point from ConquestLives; the result is null when
     * neither exists.
     */
    private static BlockPos ownBanner(UUID id) {
        BlockPos b = CRUSADER_BANNERS.get(id);
        return b != null ? b : ConquestLives.rallyOf(id);
    }

    // -------------------------------------------------------------------------
    //  Activation : niveau renseigné, traits ouverts, modificateurs appliqués.
    // -------------------------------------------------------------------------

    /** El blasón activo del jugador, o null si ninguno. */
    public static ConquestBanner bannerOf(Player p) {
        // Null when the player has no run, including a null player.
        Run r = run(p);
        return r == null ? null : r.banner;
    }

    /** Oublie toutes les runs et les états de reprise. */
    public static void reset() { ConquestConsumableItem.reset(); RUNS.clear(); RESUME.clear(); OPENED.clear(); }

    // -------------------------------------------------------------------------
    //  Reprise après arrêt serveur : relief et usage du Survivant ne doivent
    //  pas repartir de zéro à la reconnexion.
    // -------------------------------------------------------------------------

    private static final Map<UUID, int[]> RESUME = new HashMap<>();

    /**
     * Stores the state to restore at the next activate for this UUID as [relief, survivorUsed as 0
     * or 1, campaign]; activate removes the entry, so it is used once.
     */
    static void resumeState(UUID id, int relief, boolean survivorUsed, int campaign) {
        // [0]=relief [1]=survivant [2]=campagne
        RESUME.put(id, new int[]{relief, survivorUsed ? 1 : 0, campaign});
    }

    /**
     * Reports the same three-slot layout that resumeState takes, or zeros when there is no run, so
     * the two round-trip.
     */
    static int[] state(UUID id) {
        Run r = RUNS.get(id);
        return r == null ? new int[]{0, 0, 0}
                : new int[]{r.relief, r.survivorUsed ? 1 : 0, r.campaign};
    }

    // -------------------------------------------------------------------------
    //  Stats passives : modificateurs d'attribut à UUID fixes, retirés puis
    //  réappliqués à l'activation.
    // -------------------------------------------------------------------------

    private static final UUID M_ARMOR = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e01"),
            M_BRUTE_DMG = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e02"),
            M_BRUTE_ARMOR = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e03"),
            M_STEADY = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e04"),
            M_HEARTS = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e05"),
            M_ASPEED = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e06"),
            M_SCARS = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e07"),
            M_MANA = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e08"),
            M_REGEN = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e09"),
            M_MAGE3 = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0a"),
            M_MAGE9 = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0b"),
            M_ARCANE = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0c"),
            M_SEASONED = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0d"),
            M_CAMPAIGN = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0e"),
            M_HYMN = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e0f"),
            M_ROAM = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e10"),
            M_VETSPD = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e11"),
            M_MAGEFURY = UUID.fromString("7a1c0e52-4f1b-4e0b-8c5e-1a2b3c4d5e12");

    /**
     * Every fixed modifier id that stripMods removes; a new fixed id must be added here or it will
     * outlive deactivate.
     */
    private static final UUID[] ALL_MODS = {M_ARMOR, M_BRUTE_DMG, M_BRUTE_ARMOR, M_STEADY, M_HEARTS,
            M_ASPEED, M_SCARS, M_MANA, M_REGEN, M_MAGE3, M_MAGE9, M_ARCANE, M_SEASONED, M_CAMPAIGN,
            M_HYMN, M_ROAM, M_VETSPD, M_MAGEFURY};

    /**
     * Replaces rather than stacks: the old modifier with this id is removed first, and a new one
     * is added only when v is not zero, so passing 0 clears the bonus. A null attribute, for
     * example a mana attribute that ConquestIrons cannot resolve, or a player without that
     * attribute, makes the call do nothing.
     */
    private static void mod(Player p, Attribute a, UUID id, double v, AttributeModifier.Operation op) {
        if (a == null) return;
        AttributeInstance i = p.m_21051_(a);
        if (i == null) return;
        i.m_22120_(id);
        if (v != 0) i.m_22118_(new AttributeModifier(id, "ws_conquest_banner", v, op));
    }

    /**
     * Walks the whole attribute registry, since fixed ids are spread over several attributes and
     * the level-sheet ids can land on any attribute.
     */
    private static void stripMods(Player p) {
        for (var a : BuiltInRegistries.f_256951_) {
            AttributeInstance i = p.m_21051_(a);
            if (i == null) continue;
            for (UUID id : ALL_MODS) i.m_22120_(id);
            for (UUID id : LEVEL_MODS) i.m_22120_(id);
        }
    }

    /** Ranuras fijas para los modificadores declarados por la hoja de nivel. */
    private static final UUID[] LEVEL_MODS = new UUID[16];
    static {
        // Builds 16 name-based UUIDs from a fixed string plus the slot index, so the ids are the
        // same after a restart and stripMods can find modifiers from an earlier session.
        for (int i = 0; i < LEVEL_MODS.length; i++)
            LEVEL_MODS[i] = UUID.nameUUIDFromBytes(("ws_conquest_level_mod_" + i)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Applies the "attributes" array of the level sheet, giving each entry the next LEVEL_MODS
     * slot.
     */
    private static void levelAttributes(Player p, ConquestBanner b, int lv) {
        JsonObject e = ConquestRules.levelKit(b, lv);
        // A missing sheet, a missing key or a non-array value adds nothing; stripMods has already
        // cleared the old slots.
        if (e == null || !e.has("attributes") || !e.get("attributes").isJsonArray()) return;
        int n = 0;
        for (JsonElement el : e.getAsJsonArray("attributes")) {
            // Non-object entries take no slot; once 16 slots are used the rest of the array is
            // ignored.
            if (n >= LEVEL_MODS.length || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            // A missing "attr" key parses the empty string; when the name does not resolve, a
            // stays null, mod does nothing and the slot is still used.
            ResourceLocation rl = ResourceLocation.m_135820_(o.has("attr") ? o.get("attr").getAsString().trim() : "");
            Attribute a = rl == null ? null : BuiltInRegistries.f_256951_.m_7745_(rl);
            double v = o.has("amount") ? o.get("amount").getAsDouble() : 0;
            String op = o.has("op") ? o.get("op").getAsString() : "add";
            // "multiply_base" and "multiply_total" map to their operations, and any other op text,
            // including a missing one, means addition. So {"attr": name, "amount": 2} adds a flat
            // 2.
            mod(p, a, LEVEL_MODS[n++], v, "multiply_base".equals(op) ? AttributeModifier.Operation.MULTIPLY_BASE
                    : "multiply_total".equals(op) ? AttributeModifier.Operation.MULTIPLY_TOTAL
                    : AttributeModifier.Operation.ADDITION);
        }
    }

    /** Active une conquête (niveau résolu, traits ouverts, modificateurs appliqués). */
    public static void activate(ServerPlayer p) {
        // The banner and level come from the saved profile, not from any argument.
        ConquestBanner b = ConquestProfile.chosen(p);
        int lv = ConquestProfile.level(p, b);
        Run r = new Run(b, lv);
        r.xpStart = ConquestProfile.xp(p, b);
        // Tier t opens at req[t]: a level 7 player fills traits[0] and traits[1], and traits[2]
        // stays -1.
        int[] req = {3, 6, 9};
        for (int t = 0; t < 3; t++) if (lv >= req[t]) r.traits[t] = ConquestProfile.trait(p, b, t);
        if (ConquestDoctrine.available(b)) {
            r.path = ConquestDoctrine.path(p, b);
            // Rank is forced to 0 when no path is chosen, so voie() fails for every rank from 1
            // up.
            r.prank = r.path < 0 ? 0 : ConquestDoctrine.pathRank(p, b);
            r.boost = ConquestDoctrine.boost(p, b);
        }
        // The run must be stored before any modifier is computed, because passiveOf and voie below
        // read it from RUNS.
        RUNS.put(p.m_20148_(), r);

        // Stripping first means a second activation never stacks modifiers.
        stripMods(p);
        levelAttributes(p, b, lv);
        int tier = ConquestProfile.passiveTier(lv);
        switch (b) {
            case WARRIOR -> {
                // Warrior armour comes from the tier's first passive value, with the doctrine
                // boost included.
                mod(p, Attributes.f_22284_, M_ARMOR,
                        passiveOf(p, b, tier, 0), AttributeModifier.Operation.ADDITION);
                if (r.traits[0] == 1) { // brute : +10 % de dégâts, -1 armure
                    mod(p, Attributes.f_22281_, M_BRUTE_DMG, 0.10,
                            AttributeModifier.Operation.MULTIPLY_TOTAL);
                    // The brute's one-point armour penalty is waived on warrior path 1 from rank
                    // 1.
                    if (!voie(p, WAR, 1, 1))
                        mod(p, Attributes.f_22284_, M_BRUTE_ARMOR, -1, AttributeModifier.Operation.ADDITION);
                }
                if (r.traits[2] == 1) // jambes d'acier
                    mod(p, Attributes.f_22278_, M_STEADY, 1, AttributeModifier.Operation.ADDITION);
            }
            case VETERAN -> {
                if (r.traits[0] == 1) // vitesse d'attaque
                    mod(p, Attributes.f_22283_, M_ASPEED, voie(p, VET, 0, 1) ? 0.20 : 0.10,
                            AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            case MAGE -> {
                // The mana regen passive is a percentage turned into a fraction, so a passive of
                // 20 gives +0.20 on the base value; M_MAGE3 serves both tier-0 choices because
                // only one can be picked.
                AttributeModifier.Operation add = AttributeModifier.Operation.ADDITION,
                        mult = AttributeModifier.Operation.MULTIPLY_BASE;
                mod(p, ConquestIrons.attribute("max_mana"), M_MANA, passiveOf(p, b, tier, 1), add);
                mod(p, ConquestIrons.attribute("mana_regen"), M_REGEN, passiveOf(p, b, tier, 0) / 100, mult);
                if (r.traits[0] == 0)
                    mod(p, ConquestIrons.attribute("spell_power"), M_MAGE3, voie(p, MAG, 0, 1) ? 0.25 : 0.15, mult);
                if (r.traits[0] == 1)
                    mod(p, ConquestIrons.attribute("cooldown_reduction"), M_MAGE3, voie(p, MAG, 1, 1) ? 0.25 : 0.15, mult);
                if (r.traits[2] == 0)
                    mod(p, ConquestIrons.attribute("cast_time_reduction"), M_MAGE9, voie(p, MAG, 1, 2) ? 0.20 : 0.10, mult);
                if (r.traits[2] == 1)
                    mod(p, ConquestIrons.attribute("spell_resist"), M_MAGE9, voie(p, MAG, 2, 2) ? 0.20 : 0.10, mult);
            }
            // A negative reliefStart is treated as 0; crusader path 0 at rank 3 adds one relief.
            case CRUSADER -> { // réserve de reliefs (la voie 0 au rang 3 en ajoute 1)
                if (r.traits[1] == 0)
                    r.relief = Math.max(0, ConquestRules.cfg().reliefStart)
                            + (r.path == 0 && r.prank >= 3 ? 1 : 0);
            }
            default -> {}
        }
        // This runs after the switch so resumed relief and campaign override the fresh crusader
        // stock; ancientGiven is set because the player already got it before the stop.
        int[] res = RESUME.remove(p.m_20148_());
        if (res != null) {
            r.relief = res[0];
            r.survivorUsed = res[1] == 1;
            // A two-slot array leaves campaign at 0.
            r.campaign = res.length > 2 ? res[2] : 0;
            r.ancientGiven = true; // déjà reçu avant l'arrêt
        }
        // The veteran modifiers are computed after the resume so a restored campaign streak counts
        // toward max health.
        if (b == ConquestBanner.VETERAN) veteranMods(p, r);

        // Le croisé reçoit son étendard s'il ne l'a pas déjà.
        if (b == ConquestBanner.CRUSADER
                && !p.m_150109_().m_216874_(s -> s.m_150930_(ModItems.CRUSADER_STANDARD.get()))) {
            // The standard is given only when no inventory slot holds one, and it is marked as a
            // kit item first.
            ItemStack std = new ItemStack(ModItems.CRUSADER_STANDARD.get());
            ConquestBanner.mark(std);
            give(p, std);
        }

        p.m_213846_(WSLang.c("conquest.banner.active",
                WSLang.t("conquest.banner." + b.id), lv));
    }

    /** Désactive et nettoie tout (modificateurs, étendard, points de vie). */
    public static void deactivate(ServerPlayer p) {
        // XP gained this run is measured against xpStart before the run is removed; the recap
        // packet is sent only when XP went up.
        Run done = RUNS.get(p.m_20148_());
        if (done != null) { // l'XP gagnée pendant la run, pour le récapitulatif
            int now = ConquestProfile.xp(p, done.banner);
            if (now > done.xpStart)
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new BannerXpPacket(done.banner.ordinal(), done.xpStart, now,
                                ConquestProfile.design(p, done.banner)));
        }
        // Run, doctrine cache and planted standard go first; then every standard item is cleared
        // from all inventory slots.
        RUNS.remove(p.m_20148_());
        ConquestDoctrine.forget(p.m_20148_());
        CRUSADER_BANNERS.remove(p.m_20148_());
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(ModItems.CRUSADER_STANDARD.get()))
                inv.m_6836_(i, ItemStack.f_41583_);
        // Clamp after stripping, because removing max-health modifiers can leave health above the
        // new maximum.
        stripMods(p);
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    // -------------------------------------------------------------------------
    //  Progression — XP et jalons.
    // -------------------------------------------------------------------------

    /** Jalons de profondeur atteints par l'équipe. */
    static void onReached(MinecraftServer server, int n) {
        // Called with the depth reached; every milestone at or below n is granted each time, so
        // reaching 12 calls achieve for fortress5 and fortress10 again, which leaves repeats to
        // ConquestProfile.
        for (ServerPlayer p : ConquestEvents.team(server)) {
            for (int m : new int[]{5, 10, 15, 25})
                if (n >= m) ConquestProfile.achieve(p, "fortress" + m);
            // Keeps the best depth through PlayerStats.max, not a sum.
            PlayerStats.max(p, "conquest_best_fortress", n);
            // Raider and veteran path-2 rank-3 rewards are given on every call, one item per team
            // member who qualifies.
            if (voie(p, RAI, 2, 3)) give(p, ConquestLoot
                    .stack("torlavel:conquest_breach_charge", 1));
            if (voie(p, VET, 2, 3)) give(p, ConquestLoot
                    .stack("torlavel:relance_benediction", 1));
        }
    }

    /**
     * Only team members with a run are credited; the config is read once per member.
     */
    static void onConquered(MinecraftServer server, ConquestFortress f) {
        for (ServerPlayer p : ConquestEvents.team(server)) {
            Run r = run(p);
            if (r == null) continue;
            // Example: xpFortress 50, xpPerFortress 10, fortress 3 as a boss with xpWarlord 100
            // gives 50 + 30 + 100 = 180 XP.
            HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
            // XP de base, plus par numéro de forteresse, plus un bonus de seigneur de guerre
            ConquestProfile.addXp(p, r.banner, c.xpFortress + c.xpPerFortress * f.n
                    + (f.type == ConquestMap.Type.BOSS ? c.xpWarlord : 0));
            PlayerStats.add(p, "conquest_fortresses", 1);
            if (f.type == ConquestMap.Type.BOSS)
                PlayerStats.add(p, "conquest_warlords", 1);
            if (f.type == ConquestMap.Type.CURSED)
                PlayerStats.add(p, "conquest_cursed", 1);
            if (f.type == ConquestMap.Type.BOSS) ConquestProfile.achieve(p, "warlord");
            if (f.type == ConquestMap.Type.CURSED) ConquestProfile.achieve(p, "cursed");
            // The per-run conquest count drives the crusader relief rhythm below.
            r.conquests++;
            ConquestDoctrine.count(p, "fortresses", 1);
            if (r.banner == ConquestBanner.VETERAN) {
                // The campaign streak grows only at level 10, only when no life was lost in this
                // fortress and only up to 5; onLifeLost sets lostThisFortress.
                if (r.level >= 10 && !r.lostThisFortress && r.campaign < 5) {
                    r.campaign++; // forteresse prise sans vie perdue
                    p.m_213846_(WSLang.c("conquest.mastery.campaign_up", r.campaign));
                }
                // Cleared for every conquest, whether or not the streak grew, so each fortress is
                // judged on its own.
                r.lostThisFortress = false;
                // modificateurs recalculés au tick suivant
                DelayedActionScheduler.schedule(server, 1, () -> veteranMods(p, r), "conquest seasoned");
            }
            // un relief regagné toutes les N forteresses, jusqu'au plafond
            // (la voie 0 au rang 3 relève le plafond)
            if (r.banner == ConquestBanner.CRUSADER && r.traits[1] == 0
                    && r.conquests % Math.max(1, c.reliefEvery) == 0
                    && r.relief < c.reliefMax + (r.path == 0 && r.prank >= 3 ? 1 : 0)) {
                // With reliefEvery 2 a relief comes back after conquests 2, 4, 6 and so on, up to
                // reliefMax plus one for path 0 rank 3; Math.max(1, ...) keeps a zero setting from
                // dividing by zero.
                r.relief++;
                p.m_213846_(WSLang.c("conquest.relief.gained", r.relief));
            }
        }
    }

    /** XP d'arrêt pour chaque membre de l'équipe. */
    static void onStop(MinecraftServer server) {
        // Gives each team member with a run the flat stop XP for their banner.
        for (ServerPlayer p : ConquestEvents.team(server)) {
            Run r = run(p);
            if (r != null) ConquestProfile.addXp(p, r.banner, ConquestRules.cfg().xpStop);
        }
    }

    // -------------------------------------------------------------------------
    //  Réseau — ouverture de l'écran, choix, touche contextuelle.
    // -------------------------------------------------------------------------

    /** Envoie au joueur l'écran des bannières. */
    public static void openScreen(ServerPlayer p) {
        // Builds one view per banner, locked ones included, so the client can show every banner.
        List<ConquestBannerPackets.BannerView> views = new ArrayList<>();
        for (ConquestBanner b : ConquestBanner.values()) {
            int xp = ConquestProfile.xp(p, b);
            int lv = ConquestProfile.levelFor(xp);
            // Levels are 1-based: XP[lv - 1] is where the current level starts and XP[lv] where
            // the next one begins; at level 10 both ends are the same, so the bar reads full.
            int cur = ConquestProfile.XP[lv - 1];
            int next = lv >= 10 ? cur : ConquestProfile.XP[lv];
            int[] tr = {ConquestProfile.trait(p, b, 0), ConquestProfile.trait(p, b, 1),
                    ConquestProfile.trait(p, b, 2)};
            boolean un = ConquestProfile.unlocked(p, b);
            // The kit preview is empty for locked banners, so no items are built for them.
            List<ItemStack> kit = un
                    ? b.kit(lv, ConquestProfile.school(p, 1), ConquestProfile.school(p, 2)).all()
                    : List.of();
            // Checked in order: disabled, then the mage without the spell library, then no unlock
            // rule ("none"), else the unlock text itself.
            String cond = !ConquestRules.bannerEnabled(b) ? "disabled"
                    : b == ConquestBanner.MAGE && !ConquestIrons.available() ? "irons"
                    : ConquestRules.bannerUnlock(b) == null ? "none" : ConquestRules.bannerUnlock(b);
            int pt = ConquestProfile.passiveTier(lv);
            double[] pv = {ConquestRules.passive(b, pt, 0), ConquestRules.passive(b, pt, 1)};
            List<String> bonus = new ArrayList<>();
            // Each level-sheet attribute becomes "name|amount|op", for example a name followed by
            // |2.0|add, using the same defaults as levelAttributes.
            JsonObject kitSheet = ConquestRules.levelKit(b, lv);
            if (kitSheet != null && kitSheet.has("attributes"))
                for (JsonElement el : kitSheet.getAsJsonArray("attributes")) {
                    JsonObject o = el.getAsJsonObject();
                    bonus.add((o.has("attr") ? o.get("attr").getAsString().trim() : "") + "|"
                            + (o.has("amount") ? o.get("amount").getAsDouble() : 0) + "|"
                            + (o.has("op") ? o.get("op").getAsString() : "add"));
                }
            List<ConquestBannerPackets.Knowledge> know = new ArrayList<>();
            // Only KnowledgeRecipe entries for this banner are kept; the rest of the recipe list
            // is skipped.
            for (var rcp : p.m_284548_().m_7465_().m_44013_(
                    net.minecraft.world.item.crafting.RecipeType.f_44107_))
                if (rcp instanceof KnowledgeRecipe kr && kr.banner == b) {
                    List<ItemStack> ings = new ArrayList<>();
                    // Ingredients shrink to their first option, and equal stacks merge: two slots
                    // needing the same item show as one stack of 2. Ingredients with no options
                    // are skipped.
                    for (var ing : kr.m_7527_()) {
                        var opts = ing.m_43908_();
                        if (opts.length == 0) continue;
                        ItemStack one = opts[0], same = null;
                        for (ItemStack s : ings)
                            if (ItemStack.m_150942_(s, one)) { same = s; break; }
                        if (same != null) same.m_41769_(1); else ings.add(one.m_255036_(1));
                    }
                    know.add(new ConquestBannerPackets.Knowledge(kr.result(), kr.level, ings));
                }
            // Sorted by required level so the screen lists recipes in unlock order.
            know.sort((x, y) -> Integer.compare(x.level(), y.level()));
            // Doctrinas
            var cs = ConquestDoctrine.challenges(b);
            // Slots 0 to 2 hold progress and slots 3 to 5 the goals; at most three challenges are
            // sent and missing ones stay 0.
            int[] chal = new int[6];
            for (int i = 0; i < cs.length && i < 3; i++) {
                chal[i] = ConquestDoctrine.progress(p, b, i);
                chal[3 + i] = cs[i].goal();
            }
            // Layout read by the client: rank, points, path, path rank, boost, doctrine available
            // as 0 or 1, and solved challenge mask.
            int[] doc = {ConquestProfile.rankFor(xp), ConquestDoctrine.points(p, b),
                    ConquestDoctrine.path(p, b), ConquestDoctrine.pathRank(p, b),
                    ConquestDoctrine.boost(p, b), ConquestDoctrine.available(b) ? 1 : 0,
                    ConquestDoctrine.challengeMask(p, b)};
            views.add(new ConquestBannerPackets.BannerView(b.ordinal(), un, cond, lv, xp, cur, next, tr, kit, pv, bonus, know, ConquestProfile.design(p, b), chal, doc));
        }
        // on ne change ni de bannière, ni de traits, ni d'écoles en pleine run
        // ou pendant une reprise
        boolean locked = ConquestManager.member(p.m_20148_())
                && (ConquestManager.phase() == ConquestManager.Phase.RUN || ConquestManager.resuming());
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new ConquestBannerPackets.Open(views, ConquestProfile.chosen(p).ordinal(),
                        ConquestIrons.available() ? ConquestIrons.schools() : List.of(),
                        ConquestProfile.school(p, 1), ConquestProfile.school(p, 2), locked,
                        PlayerTitles.unlocked(p),
                        PlayerTitles.chosen(p)));
    }

    /** Confirmation du joueur : blason + trois traits + écoles. */
    public static void choose(ServerPlayer p, int banner, int[] traits, String eleSchool, String itemSchool) {
        // The pick is reported before validation, so even a rejected choice counts as picked.
        ConquestManager.picked(p.m_20148_());
        // An out-of-range index returns quietly and saves nothing.
        if (banner < 0 || banner >= ConquestBanner.values().length) return;
        ConquestBanner b = ConquestBanner.values()[banner];
        if (!ConquestProfile.unlocked(p, b)) return; // refus silencieux : blason verrouillé
        int lv = ConquestProfile.level(p, b);
        int[] req = {3, 6, 9};
        // Only tiers the banner's level has opened are saved, negative choices are ignored, and a
        // short array just leaves later tiers as they were.
        for (int t = 0; t < 3 && t < traits.length; t++)
            if (lv >= req[t] && traits[t] >= 0) ConquestProfile.setTrait(p, b, t, traits[t]);
        // School names not found in ConquestIrons.SCHOOLS are ignored, so the old school stays.
        if (ConquestIrons.SCHOOLS.containsKey(eleSchool))
            ConquestProfile.setSchool(p, 1, eleSchool);
        if (ConquestIrons.SCHOOLS.containsKey(itemSchool))
            ConquestProfile.setSchool(p, 2, itemSchool);
        ConquestProfile.choose(p, b);
        // kit immédiat seulement au salon, ou hors de l'équipe en run, jamais en reprise
        boolean canKit = ConquestManager.inDim(p) && ConquestStash.flagged(p)
                && !ConquestManager.resuming()
                && (ConquestManager.phase() == ConquestManager.Phase.LOBBY
                || !ConquestManager.member(p.m_20148_()));
        // The kit is given only at once in the conquest dimension with a flagged stash, outside a
        // resume, and in the lobby or for a non-member; otherwise it waits for the next run.
        if (canKit) {
            // Wiping comes before giving so the old banner's kit cannot stay next to the new one.
            ConquestStash.wipe(p); // le stash est vidé avant le nouveau kit
            b.giveKit(p);
            p.m_213846_(WSLang.c("conquest.banner.chosen",
                    WSLang.t("conquest.banner." + b.id)));
        } else {
            p.m_213846_(WSLang.c("conquest.banner.next_run",
                    WSLang.t("conquest.banner." + b.id)));
        }
        p.m_6330_(net.minecraft.sounds.SoundEvents.f_11677_,
                net.minecraft.sounds.SoundSource.MASTER, 1, 1);
    }

    /** Enregistre le motif de la bannière, nettoyé selon le rang et les défis résolus. */
    public static void saveDesign(ServerPlayer p, int banner, BannerDesign d) {
        // Bad indexes, null designs and locked banners are ignored without any message.
        if (banner < 0 || banner >= ConquestBanner.values().length || d == null) return;
        ConquestBanner b = ConquestBanner.values()[banner];
        if (!ConquestProfile.unlocked(p, b)) return;
        // The design is trimmed to what the current rank and solved challenges allow before it is
        // saved.
        ConquestProfile.setDesign(p, b, d.sanitize(b, ConquestProfile.rank(p, b),
                ConquestDoctrine.challengeMask(p, b)));
        p.m_5661_(WSLang.c("banner.ui.saved"), true);
        // Reopening sends the sanitized design back, so the client shows what was actually saved.
        openScreen(p); // renvoie l'écran à jour
    }

    // -------------------------------------------------------------------------
    //  Touche contextuelle — maîtrise active en run, écran de blason sinon.
    // -------------------------------------------------------------------------

    public static void key(ServerPlayer p) {
        // Outside the conquest dimension the key does nothing at all.
        if (!ConquestManager.inDim(p)) return;
        // Outside a run, or for a non-member, the key opens the banner panel instead of casting.
        if (ConquestManager.phase() != ConquestManager.Phase.RUN
                || !ConquestManager.member(p.m_20148_())) {
            openScreen(p); // hors partie, la touche ouvre le panneau de blason
            return;
        }
        Run r = run(p);
        if (r == null) return;
        // Players for whom m_5833_ is true cannot trigger a mastery; the same test keeps them out
        // of area effects elsewhere.
        if (p.m_5833_()) return;
        // Below level 10 the player is told it is locked; at level 10 a banner without
        // activeMastery only reports that its mastery is passive.
        if (!r.banner.activeMastery || r.level < 10) {
            p.m_5661_(WSLang.c(r.level < 10
                    ? "conquest.mastery.locked" : "conquest.mastery.passive"), true);
            return;
        }
        ConquestFortress f = ConquestRun.fortress();
        int fortN = f != null ? f.n : 0;
        int floor = ConquestRun.floorKey();
        // archer, mage et voie 2 rang 3 du croisé : par étage ; sinon par forteresse
        boolean perFloor = r.banner == ConquestBanner.ARCHER
                || r.banner == ConquestBanner.MAGE || voie(p, 2, 3);
        // Two uses per window only for an alchemist on path 0 rank 3, because voie also checks the
        // banner.
        int uses = voie(p, ALC, 0, 3) ? 2 : 1;
        // Example: an archer who used the mastery on floor 7 is blocked there; on floor 8 same is
        // false, so the count resets to 0 and then goes to 1.
        boolean same = perFloor ? r.floorMastery == floor : r.fortressMastery == fortN;
        if (same && r.masteryUses >= uses) {
            p.m_5661_(WSLang.c(perFloor ? "conquest.mastery.used_floor"
                    : "conquest.mastery.used_fortress"), true);
            return;
        }
        // The window key is updated after the count, so a refused use never moves it.
        if (!same) r.masteryUses = 0; // nouvel étage/forteresse : la réserve se refait
        r.masteryUses++;
        if (perFloor) r.floorMastery = floor; else r.fortressMastery = fortN;
        ServerLevel l = p.m_284548_();
        switch (r.banner) {
            case MAGE -> { // mana plein + puissance des sorts pendant 10 s
                // The mana grant comes before the spell power bonus and any cooldown reset.
                ConquestIrons.addMana(p, 1000);
                // Spell power gets +0.5, or +1.0 on mage path 0 rank 3, for 200 ticks.
                mod(p, ConquestIrons.attribute("spell_power"), M_ARCANE,
                        voie(p, MAG, 0, 3) ? 1.0 : 0.5,
                        AttributeModifier.Operation.MULTIPLY_BASE);
                if (voie(p, MAG, 1, 3)) ConquestIrons.clearCooldowns(p);
                UUID id = p.m_20148_();
                // The removal looks the player up again by UUID after 200 ticks; if they are
                // offline then, it is skipped.
                DelayedActionScheduler.schedule(p.m_20194_(), 200, () -> {
                    ServerPlayer q = p.m_20194_().m_6846_().m_11259_(id);
                    if (q != null) mod(q, ConquestIrons.attribute("spell_power"), M_ARCANE,
                            0, AttributeModifier.Operation.MULTIPLY_BASE);
                }, "conquest arcane");
                l.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                        p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(), 80, 0.6, 1.0, 0.6, 1.0);
            }
            case ARCHER -> arrowRain(p);
            case CRUSADER -> { // cri de ralliement : joueurs à 12 blocs
                // Reaches every player in a 12-block box around the crusader whose m_5833_ is
                // false, the crusader included, not only team members.
                for (ServerPlayer o : l.m_6443_(ServerPlayer.class,
                        new AABB(p.m_20183_()).m_82400_(12), x -> !x.m_5833_())) {
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 1));
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 160, 0));
                    o.m_213846_(WSLang.c("conquest.mastery.rally_cry", p.m_36316_().getName()));
                    o.m_6330_(SoundEvents.f_12355_.m_203334_(), net.minecraft.sounds.SoundSource.MASTER, 1, 1.2f);
                }
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12363_,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.6f, 1.25f);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 4f, 1.2f);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11700_,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 1f);
                l.m_8767_(ParticleTypes.f_235902_, p.m_20185_(), p.m_20186_() + 1.2,
                        p.m_20189_(), 1, 0, 0, 0, 0);
                l.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.0,
                        p.m_20189_(), 60, 3, 1, 3, 0.05);
            }
            // The flag waits for the next drink that onUseFinish handles and is cleared there.
            case ALCHEMIST -> { // obra maestra: la próxima poción bebida cuenta doble
                r.grandWork = true;
                p.m_213846_(WSLang.c("conquest.mastery.grand_work"));
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11772_,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
            }
            case HERALD -> heroicRally(p);
            default -> {}
        }
    }

    /** Pluie de flèches : 20 vagues de 4 flèches, dispersées sur 6 blocs autour du point visé. */
    private static void arrowRain(ServerPlayer p) {
        // Aims up to 40 blocks along the player's view; c is the hit point, or the end of the ray
        // when nothing is hit.
        HitResult hit = p.m_19907_(40, 1, false);
        Vec3 c = hit.m_82450_();
        ServerLevel l = p.m_284548_();
        l.m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_11687_,
                net.minecraft.sounds.SoundSource.PLAYERS, 2f, 0.6f);
        // Wave i is scheduled at tick 4 × i, so 20 waves span 76 ticks and 40 waves 156 ticks.
        int waves = voie(p, ARC, 1, 3) ? 40 : 20; // tempête: o dobro de rajadas
        for (int i = 0; i < waves; i++) {
            DelayedActionScheduler.schedule(p.m_20194_(), i * 4, () -> {
                for (int k = 0; k < 4; k++) {
                    // Taking the square root of a uniform value spreads the arrows evenly over the
                    // 6-block disc instead of bunching them at the centre.
                    double a = RNG.nextDouble() * Math.PI * 2, d = Math.sqrt(RNG.nextDouble()) * 6;
                    // Each arrow starts 14 blocks above the target point and is given a straight
                    // downward velocity.
                    Arrow ar = new Arrow(l, c.f_82479_ + Math.cos(a) * d, c.f_82480_ + 14,
                            c.f_82481_ + Math.sin(a) * d);
                    ar.m_5602_(p);
                    ar.m_36781_(4);
                    ar.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                    ar.m_20334_(0, -2.2, 0);
                    // The ws_volley tag makes onJoin skip these arrows, so they get no
                    // charged-shot tag and start no volley.
                    ar.getPersistentData().m_128379_("ws_volley", true);
                    l.m_7967_(ar);
                }
            }, "conquest arrow rain");
        }
    }

    // -------------------------------------------------------------------------
    //  Utilitaires de combat.
    // -------------------------------------------------------------------------

    static boolean elite(Entity e) {
        // An entity counts as elite when it has the ws_elite flag or is a boss in either
        // BossManager or ConquestRun.
        return e != null && (e.getPersistentData().m_128471_("ws_elite")
                || BossManager.isBoss(e.m_20148_())
                || ConquestRun.isBoss(e.m_20148_()));
    }

    /** Un allié à moins de r blocs (soi non compté) — membre de l'équipe ou serviteur. */
    private static boolean allyNear(ServerPlayer p, double r) {
        // The search box is the player's own box grown by r, so the area is a square. Another
        // player counts only as a team member; any living entity with the ws_conquest_ally flag
        // counts as well.
        for (ServerPlayer o : p.m_284548_().m_6443_(ServerPlayer.class,
                p.m_20191_().m_82400_(r), x -> x != p && !x.m_5833_()))
            if (ConquestManager.member(o.m_20148_())) return true;
        return !p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(r),
                x -> x.getPersistentData().m_128471_("ws_conquest_ally")).isEmpty();
    }


    /**
     * Also requires the server side, so the handlers that gate on it skip client-side events.
     */
    private static boolean inDim(Entity e) {
        return e != null && e.m_9236_().m_46472_() == ConquestManager.DIM
                && !e.m_9236_().f_46443_;
    }

    /**
     * Adds up every slot's count of that item, not just one stack, so the refill cap in onTick
     * covers the whole inventory.
     */
    private static int countArrows(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_150930_(Items.f_42412_))
                n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /**
     * An empty stack is ignored; when m_36054_ reports the stack did not fit, it is dropped at the
     * player through m_36176_.
     */
    private static void give(ServerPlayer p, ItemStack st) {
        if (st.m_41619_()) return;
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
    }

    // -------------------------------------------------------------------------
    //  Combat — dégâts sortants et défense subie.
    // -------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent e) {
        // Low priority lets normal-priority listeners change the amount first; every multiplier
        // below works on a local copy that is written back once at the end.
        LivingEntity victim = e.getEntity();
        // When no run is active on the server, nothing here can apply.
        if (!inDim(victim) || RUNS.isEmpty()) return;
        float amount = e.getAmount();
        var src = e.getSource().m_7639_();
        var direct = e.getSource().m_7640_();
        // A projectile hit is ranged only when the projectile is not also the source, so an entity
        // hitting directly never counts as ranged.
        boolean ranged = direct instanceof Projectile && direct != src;

        // Attacker perks apply only to a player hitting a non-player other than themselves;
        // player-on-player damage is cancelled earlier by onPlayerAttack.
        if (src instanceof ServerPlayer a && victim != a && !(victim instanceof Player)) {
            int t;
            if (ranged && (t = tier(a, ConquestBanner.ARCHER)) >= 0) {
                // The archer passive is a percentage: 10 turns 6 damage into 6.6.
                amount *= 1 + (float) passiveOf(a, ARC, t, 0) / 100F;
                if (has(a, ConquestBanner.ARCHER, 2, 1) && elite(victim))
                    amount *= voie(a, ARC, 0, 1) ? 1.45f : 1.30f; // tireur sûr
                ConquestDoctrine.count(a, "hits", 1);
                // ws_charged is set by onJoin on arrows fired from a fully drawn bow.
                if (direct.getPersistentData().m_128471_("ws_charged")) {
                    if (voie(a, ARC, 0, 2)) // le tir chargé marque la cible
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120, 0, false, false));
                    if (voie(a, ARC, 2, 2)) { // le tir chargé repousse la cible
                        // Knockback is horizontal only; a target directly on the archer (near-zero
                        // length) is not pushed, to avoid normalizing a zero vector.
                        Vec3 d = victim.m_20182_().m_82546_(a.m_20182_()).m_82542_(1, 0, 1);
                        if (d.m_82556_() > 1e-4) {
                            d = d.m_82541_().m_82490_(1.4);
                            victim.m_5997_(d.f_82479_, 0.3, d.f_82481_);
                            victim.f_19864_ = true;
                        }
                    }
                }
            }
            // Archer: +20 % contre une cible marquée
            if (voie(a, ARC, 0, 3) && (victim.m_21023_(MobEffects.f_19619_)
                    || victim.m_142038_())) amount *= 1.2f;
            // Melee multipliers compound in order: whetted and holy oil together give 1.2 × 1.3 =
            // 1.56 before the warrior passive.
            if (!ranged) {
                if (a.m_21023_(ModEffects.WHETTED.get())) amount *= 1.2f;
                if (a.m_21023_(ModEffects.HOLY_OIL.get())
                        && ConquestConsumableItem.holyTarget(victim)) amount *= 1.3f;
                int wt = tier(a, ConquestBanner.WARRIOR);
                if (wt >= 0) amount *= 1 + (float) passiveOf(a, WAR, wt, 1) / 100F;
                Run ar = run(a);
                long now0 = a.m_284548_().m_46467_();
                // Frenzy adds 5 % per stack while it lasts: 5 stacks give ×1.25, and once
                // furyUntil passes no bonus applies.
                if (ar != null && voie(a, WAR, 1, 2) && now0 < ar.furyUntil)
                    amount *= 1 + 0.05f * ar.furyStacks; // la frénésie monte
                if (voie(a, WAR, 2, 1) && RNG.nextInt(100) < 20)
                    victim.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 40, 1)); // lenteur au coup
                // Gran molinete: el golpe con barra llena salpica a los enemigos
                // cercanos.
                if (!splashing && voie(a, WAR, 2, 3)
                        && CHARGED_HIT.getOrDefault(a.m_20148_(), -1L) == now0) {
                    // The splash deals damage that raises LivingHurtEvent again; the static flag
                    // stops that nested call from splashing too. The charged hit counts only when
                    // onAttack recorded it in this same game tick.
                    splashing = true;
                    try {
                        // The splash takes half of the amount reached so far, before the later
                        // multipliers below.
                        float sp = amount * 0.5f;
                        for (LivingEntity o : victim.m_9236_().m_6443_(LivingEntity.class,
                                victim.m_20191_().m_82400_(2.5),
                                x -> x != victim && x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_()))
                            o.m_6469_(a.m_269291_().m_269075_(a), sp);
                    } finally { splashing = false; }
                }
                // The axe bonus needs raider path 1 rank 2 and health under half of maximum, for
                // example below 10 of 20.
                if (voie(a, RAI, 1, 2)
                        && a.m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem
                        && a.m_21223_() < a.m_21233_() * 0.5f) amount *= 1.2f; // hache sous 50 % de PV
                if (ar != null && has(a, ConquestBanner.WARRIOR, 0, 0)
                        && a.m_284548_().m_46467_() < ar.riposteUntil) {
                    amount *= 1.3f; // riposte
                    // The riposte window from onShieldBlock is used up by the first bonus hit, not
                    // timed out per hit.
                    ar.riposteUntil = 0; // un seul coup bonifié
                }
                // Against elites the bonus rises from 15 % to 30 % on warrior path 1 rank 3.
                if (has(a, ConquestBanner.WARRIOR, 2, 0) && elite(victim))
                    amount *= voie(a, WAR, 1, 3) ? 1.3f : 1.15f;
                // allié proche ; avec la voie 2, aussi près de son étendard ou seul
                if (has(a, ConquestBanner.CRUSADER, 0, 1)
                        && (allyNear(a, 8) || (voie(a, 2, 1)
                                && (nearOwnRally(a) || !allyNear(a, 32)))))
                    amount *= 1.1f;
                // casse le bouclier levé
                if (has(a, ConquestBanner.RAIDER, 1, 1) && victim.m_6117_()
                        && victim.m_21211_().m_150930_(net.minecraft.world.item.Items.f_42740_))
                    victim.m_5810_();
                // The axe cleave hits every other live enemy within 2.5 blocks of the victim for
                // half, or three quarters, of the amount reached so far; the flag again stops
                // chained cleaves.
                if (!splashing && has(a, ConquestBanner.RAIDER, 1, 0)
                        && a.m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem) {
                    splashing = true;
                    try {
                        for (LivingEntity o : victim.m_9236_().m_6443_(LivingEntity.class,
                                victim.m_20191_().m_82400_(2.5),
                                x -> x != victim && x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_()))
                            o.m_6469_(a.m_269291_().m_269075_(a), amount * (voie(a, RAI, 1, 1) ? 0.75f : 0.5f));
                    } finally { splashing = false; }
                }
            }
            // cible qui vise un joueur (un autre que soi, ou soi avec la voie 2)
            if (has(a, ConquestBanner.CRUSADER, 2, 1)
                    && victim instanceof net.minecraft.world.entity.Mob m
                    && m.m_5448_() instanceof Player tp && (tp != a || voie(a, 2, 1)))
                amount *= 1.25f;
            // la charge du héraut et la marque amplifient les dégâts infligés
            long gt = a.m_284548_().m_46467_();
            // Herald charge at amplifier 1 or more gives ×1.25, otherwise ×1.15; the strong
            // version comes from herald path 2 rank 3 in sound().
            var chg = a.m_21124_(ModEffects.HERALD_CHARGE.get());
            if (chg != null) amount *= chg.m_19564_() >= 1 ? 1.25f : 1.15f;
            // A mark counts until the game time stored in MARKED; a strong mark gives 30 % instead
            // of 20 %.
            if (MARKED.getOrDefault(victim.m_20148_(), 0L) > gt)
                amount *= MARK_STRONG.contains(victim.m_20148_()) ? 1.30f : 1.20f;
        }
        // The victim branch is separate from the attacker branch: a player hurt by a mob can use
        // only these reductions.
        if (victim instanceof ServerPlayer v) {
            int t = tier(v, ConquestBanner.CRUSADER);
            // Crusader reduction floors at 40 % of the hit: a passive of 20 gives ×0.8, and a
            // passive of 70 is held to ×0.4.
            if (t >= 0 && (allyNear(v, 8) || nearOwnRally(v) || voie(v, 1, 1)))
                amount *= Math.max(0.4f, 1 - (float) passiveOf(
                        v, ConquestBanner.CRUSADER, t, 0) / 100F);
            // contre corps à corps, 20 % revient à qui frappe
            if (!splashing && !ranged && voie(v, 1, 2)
                    && src instanceof LivingEntity att && !(att instanceof Player)
                    && att.m_6084_()) {
                // The return is taken from the already reduced amount, and the flag keeps it from
                // being reflected or shared again.
                splashing = true;
                try {
                    att.m_6469_(v.m_269291_().m_269374_(v), amount * 0.2f);
                } finally { splashing = false; }
            }
            // moins de dégâts à distance
            if (ranged && has(v, ConquestBanner.VETERAN, 0, 0))
                amount *= voie(v, VET, 1, 2) ? 0.75f : 0.85f;
            // un croisé proche absorbe un quart des dégâts d'un membre de l'équipe
            if (!splashing && ConquestManager.member(v.m_20148_()))
                for (ServerPlayer c : v.m_284548_().m_6443_(ServerPlayer.class,
                        v.m_20191_().m_82400_(6), x -> x != v && !x.m_5833_())) {
                    // Only the first crusader found with the sharing trait within 6 blocks takes
                    // part; the loop stops after one share.
                    if (!has(c, ConquestBanner.CRUSADER, 2, 0)) continue;
                    // A quarter moves to the crusader: 8 incoming damage becomes 6 for the victim
                    // and 2 for the crusader, dealt with a generic source while the flag blocks a
                    // second share.
                    float share = amount * 0.25f;
                    amount -= share;
                    splashing = true;
                    try {
                        c.m_6469_(c.m_269291_().m_269264_(), share);
                    } finally { splashing = false; }
                    break;
                }
        }
        // Written back once, so every change above stacks on the same number.
        e.setAmount(amount);
    }

    private static boolean nearOwnRally(ServerPlayer p) {
        BlockPos r = ConquestLives.rallyOf(p.m_20148_());
        BlockPos c = CRUSADER_BANNERS.get(p.m_20148_());
        // True within 8 of either the ConquestLives rally point or this player's planted standard;
        // either may be null.
        return (r != null && r.m_203195_(p.m_20182_(), 8))
                || (c != null && c.m_203195_(p.m_20182_(), 8));
    }

    /** Pas de dégâts entre joueurs dans la dimension de conquête. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttack(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
        // Highest priority cancels player-on-player attacks in the conquest dimension before other
        // listeners see them.
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)) return;
        var src = e.getSource().m_7639_();
        if (src instanceof Player other && other != p) e.setCanceled(true);
    }

    /** Segundo aliento: al caer bajo el 20 % sin morir, curación al tick
     *  siguiente, una vez por piso. */
    @SubscribeEvent
    public static void onDamage(net.minecraftforge.event.entity.living.LivingDamageEvent e) {
        // Runs only for a warrior with the tier-1 first trait in the dimension; has() guarantees
        // the run exists, so r below is never null.
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)
                || !has(p, ConquestBanner.WARRIOR, 1, 0)) return;
        Run r = run(p);
        // Fires only when the hit leaves health above zero and at or below 20 % of maximum: with
        // 20 max health, taking 7 from 10 leaves 3 and triggers, while taking 10 is lethal and is
        // left to the death handlers.
        if (p.m_21223_() - e.getAmount() > p.m_21233_() * 0.2f
                || p.m_21223_() - e.getAmount() <= 0) return;
        // The floor is marked before the heal is scheduled, so a second hit in the same tick
        // cannot queue another heal.
        if (r.floorBreath == ConquestRun.floorKey()) return; // una vez por piso
        r.floorBreath = ConquestRun.floorKey();
        UUID id = p.m_20148_();
        // The heal runs one tick later, after the damage has landed, and first checks that the
        // player is still online and alive.
        DelayedActionScheduler.schedule(p.m_20194_(), 1, () -> {
            ServerPlayer q = p.m_20194_().m_6846_().m_11259_(id);
            if (q == null || !q.m_6084_()) return;
            // Warrior path 0 rank 2 raises the heal from 8 to 12 and adds a 100-tick effect.
            boolean wall = voie(q, WAR, 0, 2);
            q.m_5634_(wall ? 12f : 8f);
            if (wall) q.m_7292_(new MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19606_, 100, 0));
            q.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                    q.m_20185_(), q.m_20186_() + 1.8, q.m_20189_(), 6, 0.4, 0.3, 0.4, 0.0);
            q.m_5661_(WSLang.c("conquest.trait.second_wind"), true);
        }, "conquest second wind");
    }

    /** Voie 1 rang 3 del cruzado: bajo el 30 % sin morir, resistencia 6 s,
     *  una vez por piso. */
    @SubscribeEvent
    public static void onBastion(net.minecraftforge.event.entity.living.LivingDamageEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)
                || !inDim(p) || !voie(p, 1, 3)) return;
        Run r = run(p);
        float after = p.m_21223_() - e.getAmount();
        // Same window as onDamage but at 30 % of maximum health: with 20 max health it fires when
        // 0 < health after the hit ≤ 6.
        if (after <= 0 || after > p.m_21233_() * 0.3f
                || r.floorBastion == ConquestRun.floorKey()) return;
        // Marked before the effect is applied, so the bastion fires only once per floor key.
        r.floorBastion = ConquestRun.floorKey();
        p.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19617_, 120, 2));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11668_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
        p.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_175828_,
                p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 20, 0.5, 0.8, 0.5, 0.1);
        p.m_5661_(WSLang.c("conquest.doctrine.bastion"), true);
    }

    /** Ward: bajo el 30 % de PV, una vez por piso, 50 de mana curan 3 corazones. */
    @SubscribeEvent
    public static void onMageGuard(net.minecraftforge.event.entity.living.LivingDamageEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)
                || !inDim(p) || !voie(p, MAG, 2, 3)) return;
        Run r = run(p);
        float after = p.m_21223_() - e.getAmount();
        // Also needs 50 mana; without it the guard does not fire and the floor stays available.
        if (after <= 0 || after > p.m_21233_() * 0.3f
                || r.floorMana == ConquestRun.floorKey()
                || ConquestIrons.mana(p) < 50) return;
        r.floorMana = ConquestRun.floorKey();
        // Mana is spent before healing, so the cost is paid even when health is close to full.
        ConquestIrons.addMana(p, -50);
        p.m_5634_(6f); // 3 corazones
        p.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.5, 0.8, 0.5, 0.5);
        p.m_5661_(WSLang.c("conquest.doctrine.mage_guard"), true);
    }

    /**
     * Player UUID → game tick of their last full-strength attack for the warrior spin; onHurt
     * compares it with the current tick.
     */
    private static final java.util.Map<UUID, Long> CHARGED_HIT =
            new java.util.HashMap<>();

    /** Marca el instante de un golpe con barra completa (gran molinete). */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent e) {
        // Recorded only with the attack charge scale from m_36403_ at 0.95 or more, and only for
        // warrior path 2 rank 3.
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)
                || !voie(p, WAR, 2, 3) || p.m_36403_(0.5f) < 0.95f) return;
        CHARGED_HIT.put(p.m_20148_(), p.m_284548_().m_46467_());
    }

    /** Doctrinas: curación en cada muerte (voie 2 rango 2 del cruzado). */
    static void onDoctrineKill(ServerPlayer p) {
        // Called by kill-handling code outside this file; it heals the crusader on path 2 rank 2.
        if (voie(p, 2, 2)) p.m_5634_(2f);
    }

    /** Veterano: indulto contra la muerte (dos veces con la voie). Guerrero
     *  maestro: último aliento, una vez por fortaleza (dos con la voie). */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerDeath(LivingDeathEvent e) {
        // Checked first and returns, so a veteran reprieve and a warrior last stand never fire for
        // the same death.
        if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer v
                && inDim(v) && has(v, ConquestBanner.VETERAN, 2, 1) && !run(v).survivorUsed) {
            Run rv = run(v);
            // Each reprieve counts up; survivorUsed becomes true after one reprieve, or after two
            // on veteran path 1 rank 1, so with the path the second death is still saved and the
            // third is not.
            rv.reprieves++;
            if (rv.reprieves >= (voie(v, VET, 1, 1) ? 2 : 1)) rv.survivorUsed = true;
            e.setCanceled(true);
            // Health is set to 2 and a 60-tick effect at amplifier 4 is applied, along with 60
            // ticks in the field f_19802_.
            v.m_21153_(2f);
            v.f_19802_ = 60; // invulnerabilidad breve
            v.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, true)); // ventana de invulnerabilidad
            v.m_284548_().m_5594_(null, v.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12513_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.1f);
            v.m_213846_(WSLang.c("conquest.trait.reprieve"));
            return;
        }
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)
                || !inDim(p) || !mastery(p, ConquestBanner.WARRIOR)) return;
        Run r = run(p);
        ConquestFortress f = ConquestRun.fortress();
        int n = f != null ? f.n : 0;
        // The counter resets when the fortress number changes, and with no fortress the number is
        // 0.
        if (r.fortressLastStand != n) { r.fortressLastStand = n; r.lastStands = 0; }
        // One last stand per fortress, two on warrior path 0 rank 3; beyond that the death goes
        // through.
        if (r.lastStands >= (voie(p, WAR, 0, 3) ? 2 : 1)) return;
        r.lastStands++;
        e.setCanceled(true);
        p.m_21153_(2f);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, true));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 1f, 0.8f);
        p.m_284548_().m_8767_(ParticleTypes.f_123797_,
                p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.5, 1.0, 0.5, 0.2);
        p.m_213846_(WSLang.c("conquest.mastery.last_stand"));
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent e) {
        // Only deaths of non-players in the conquest dimension, credited to a player with a run,
        // reach the perks below.
        LivingEntity dead = e.getEntity();
        if (!inDim(dead) || dead instanceof Player) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer k) || run(k) == null) return;
        // A kill is ranged whenever the direct entity is a projectile, which is looser than the
        // owner check in onHurt.
        boolean ranged = e.getSource().m_7640_() instanceof Projectile;
        ConquestFortress f = ConquestRun.fortress();
        // Loot tier falls back to fortress 1 when no fortress is active.
        int n = f != null ? f.n : 1;

        // Two of this item are added for each ranged kill on archer tier-2 first choice.
        if (ranged && has(k, ConquestBanner.ARCHER, 2, 0))
            give(k, new ItemStack(Items.f_42412_, 2));
        // doctrinas: compteurs et effets des voies
        {
            // The run is non-null here because of the check above; gt0 is the level's game time,
            // the same clock furyUntil uses.
            var rk0 = run(k);
            long gt0 = k.m_284548_().m_46467_();
            // Doctrine counters always run; only the counter names depend on the kind of kill.
            if (ranged) {
                ConquestDoctrine.count(k, "kills_ranged", 1);
                if (elite(dead)) ConquestDoctrine.count(k, "elites_ranged", 1);
            }
            if (elite(dead)) ConquestDoctrine.count(k, "elites", 1);
            if (!ranged && k.m_21205_().m_41720_()
                    instanceof net.minecraft.world.item.AxeItem)
                ConquestDoctrine.count(k, "axe", 1);
            // curación en cada muerte a distancia
            if (ranged && voie(k, ARC, 2, 3)) k.m_5634_(2f);
            // frénésie: cada muerte cuerpo a cuerpo añade una carga (máx. 5, 5 s)
            if (!ranged && voie(k, WAR, 1, 2)) {
                // Stacks that have expired reset before the new one is added: kills 3 seconds
                // apart build up, but a kill after 5 idle seconds starts again at 1.
                if (gt0 >= rk0.furyUntil) rk0.furyStacks = 0;
                rk0.furyStacks = Math.min(5, rk0.furyStacks + 1);
                // Each melee kill pushes the 100-tick window forward from now.
                rk0.furyUntil = gt0 + 100;
            }
            // fuerza breve tras cada muerte
            if (voie(k, RAI, 1, 3))
                k.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19600_, 80, 0));
            // El veterano: cada muerte en el piso suma velocidad de ataque (máx. 10)
            if (voie(k, VET, 0, 3)) {
                int fk = ConquestRun.floorKey();
                // Veteran stacks belong to one floor: moving to a new floor key clears them before
                // counting.
                if (rk0.vetFloor != fk) { rk0.vetFloor = fk; rk0.vetStacks = 0; }
                rk0.vetStacks = Math.min(10, rk0.vetStacks + 1);
                // 2 % attack speed per stack, up to 10 stacks for +20 %; onFloorStart also clears
                // this modifier.
                mod(k, Attributes.f_22283_, M_VETSPD, 0.02 * rk0.vetStacks,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            // Mago: poder de hechizos por muerte (máx. 3), se desvanece tras 6 s sin matar
            if (voie(k, MAG, 0, 2)) {
                rk0.mageStacks = Math.min(3, rk0.mageStacks + 1);
                // The generation number lets only the newest kill's timer clear the stacks: kills
                // at t and t + 60 start two timers, the first sees a newer generation and does
                // nothing, and the second clears at t + 180.
                int gen = ++rk0.mageGen;
                mod(k, ConquestIrons.attribute("spell_power"), M_MAGEFURY,
                        0.05 * rk0.mageStacks, AttributeModifier.Operation.MULTIPLY_BASE);
                UUID kid = k.m_20148_();
                // After 120 ticks the player is looked up again; run(q) is safe when q is null
                // because run() returns null for a null player.
                DelayedActionScheduler.schedule(k.m_20194_(), 120, () -> {
                    ServerPlayer q = k.m_20194_().m_6846_().m_11259_(kid);
                    Run rq = run(q);
                    if (q == null || rq == null || rq.mageGen != gen) return;
                    rq.mageStacks = 0;
                    mod(q, ConquestIrons.attribute("spell_power"), M_MAGEFURY, 0,
                            AttributeModifier.Operation.MULTIPLY_BASE);
                }, "conquest archmage");
            }
        }
        // Larcin: butin sur kill, plafonné par étage
        if (has(k, ConquestBanner.RAIDER, 0, 1)
                && RNG.nextInt(100) < (voie(k, RAI, 0, 2) ? 10 : 5)) {
            // The roll comes before the floor check, so failed rolls never touch the per-floor
            // count.
            Run rk = run(k);
            int fk = ConquestRun.floorKey();
            // The count resets on each new floor; path 0 rank 2 lifts the cap from 2 to 4 drops
            // per floor.
            if (rk.larcinFloor != fk) { rk.larcinFloor = fk; rk.larcinCount = 0; }
            if (rk.larcinCount < (voie(k, RAI, 0, 2) ? 4 : 2)) {
                rk.larcinCount++;
                // Loot is dropped where the victim died, using the tier for fortress n.
                ConquestRun.dropAt(dead.m_20182_(), ConquestLoot.roll(ConquestLoot.tier(n), RNG));
            }
        }
        // Carnage: soin au corps à corps, au plus une fois par seconde
        if (!ranged && has(k, ConquestBanner.WARRIOR, 1, 1)) {
            Run rk = run(k);
            long gt = k.m_284548_().m_46467_();
            // At least 20 ticks between heals, so several kills in one second heal only once.
            if (gt - rk.lastCarnage >= 20) {
                rk.lastCarnage = gt;
                k.m_5634_(2f);
            }
        }
        // Distillateur: fiole sur kill, plus souvent sur élite
        if (has(k, ConquestBanner.ALCHEMIST, 2, 0)
                && RNG.nextInt(100) < (elite(dead) ? 50 : 5)) {
            // The flask chance is 50 % for elites and 5 % otherwise; each drop also counts for the
            // flasks doctrine.
            ConquestRun.dropAt(dead.m_20182_(), flask(k));
            ConquestDoctrine.count(k, "flasks", 1);
        }
        // cada muerte repara un poco la armadura
        if (has(k, ConquestBanner.VETERAN, 1, 1)) {
            // Each armour piece that can take damage and is damaged is repaired by a hundredth of
            // its maximum durability, or a fiftieth on veteran path 2 rank 2, and never by less
            // than 1. Example: maximum 500 repairs 5 per kill.
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack a = k.m_6844_(s);
                if (a.m_41763_() && a.m_41768_()) a.m_41721_(Math.max(0,
                        a.m_41773_() - Math.max(1, a.m_41776_() / (voie(k, VET, 2, 2) ? 50 : 100))));
            }
        }
        // Mage: +15 de mana y medio corazón por muerte
        if (has(k, ConquestBanner.MAGE, 1, 0)) {
            // Mana and healing are added together for the mage's tier-1 first choice on every
            // kill, ranged or not.
            ConquestIrons.addMana(k, 15);
            k.m_5634_(1f);
        }
    }

    // -------------------------------------------------------------------------
    //  Arcos — descarga, recuperación y efectos de las voies.
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLoose(ArrowLooseEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)) return;
        // A player with no run is ignored, even inside the dimension.
        Run r = run(p);
        if (r == null) return;
        // voleo: un disparo cargado (20 ticks o más) lanza flechas extra por los costados
        if (has(p, ConquestBanner.ARCHER, 1, 0) && e.getCharge() >= 20)
            r.volley = true;
        // The flags set here are read and cleared by onJoin when the fired arrow enters the world,
        // so they describe only the next shot.
        r.chargedShot = e.getCharge() >= 20;
        // recuperación del 40 %: la flecha vuelve al inventario
        if (has(p, ConquestBanner.ARCHER, 0, 1) && RNG.nextInt(100) < 40 && !p.m_7500_()) {
            // The returned arrow copies the ammo the bow would use, one item; creative players are
            // skipped because they spend no ammo.
            ItemStack ammo = p.m_6298_(e.getBow());
            if (!ammo.m_41619_()) {
                ItemStack back = ammo.m_255036_(1);
                // The loose time is recorded so onJoin can stop the fired arrow being picked up,
                // since the player already gets a copy back.
                NO_PICKUP.put(p.m_20148_(), p.m_9236_().m_46467_());
                // The copy is given one tick later, after the shot has used the ammo.
                DelayedActionScheduler.schedule(p.m_20194_(), 1, () -> give(p, back), "conquest thrifty arrow");
            }
        }
    }

    /**
     * Player UUID → game time of a shot whose arrow was refunded; onJoin removes the entry when
     * the arrow appears.
     */
    private static final java.util.Map<UUID, Long> NO_PICKUP = new java.util.HashMap<>();

    /** Aplica: volea, flecha punzante, recuperación (no recogible). */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Only server-side arrows shot by a player with a run in the dimension are handled; volley
        // and rain arrows carry ws_volley and are skipped.
        if (e.getLevel().f_46443_ || !(e.getEntity() instanceof AbstractArrow ar)) return;
        if (!(ar.m_19749_() instanceof ServerPlayer p)
                || ar.getPersistentData().m_128471_("ws_volley")) return;
        if (run(p) == null || !inDim(p)) return;

        // The entry is removed whether or not it applies; an arrow joining within 3 ticks of the
        // refund becomes pickup-only in creative.
        Long t = NO_PICKUP.remove(p.m_20148_());
        if (t != null && p.m_9236_().m_46467_() - t < 3)
            ar.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;

        // The byte value read by m_36796_ is raised to at least 1 for the archer's tier-1 second
        // choice.
        if (has(p, ConquestBanner.ARCHER, 1, 1)) ar.m_36767_((byte) Math.max(1, ar.m_36796_()));

        Run r = run(p);
        // The charged flag moves from the run to the arrow, so onHurt can check it when the arrow
        // hits.
        if (r.chargedShot) { // la flèche est marquée comme tir chargé
            r.chargedShot = false;
            ar.getPersistentData().m_128379_("ws_charged", true);
        }
        if (r.volley) { // deux flèches de plus (quatre avec la voie), en éventail
            r.volley = false;
            Vec3 v = ar.m_20184_();
            // Extra arrows leave at ±10°, or ±10° and ±20° with archer path 1 rank 1, around the
            // main arrow's direction.
            for (double ang : voie(p, ARC, 1, 1)
                    ? new double[]{-20, -10, 10, 20} : new double[]{-10, 10}) {
                double rad = Math.toRadians(ang);
                double cos = Math.cos(rad), sin = Math.sin(rad);
                Arrow x = new Arrow(e.getLevel(), p);
                x.m_6034_(ar.m_20185_(), ar.m_20186_(), ar.m_20189_());
                // Rotates the horizontal velocity by the angle and keeps the vertical part, so
                // fanned arrows match the main arrow's speed and arc.
                x.m_20334_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_,
                        v.f_82479_ * sin + v.f_82481_ * cos);
                // Each copy takes the main arrow's values from the two getters and cannot be
                // picked up except in creative.
                x.m_36781_(ar.m_36789_());
                x.m_36762_(ar.m_36792_());
                x.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
                x.getPersistentData().m_128379_("ws_volley", true);
                e.getLevel().m_7967_(x);
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Alchimie — rayon d'effet, élixir instable, bain chimique, récup potions.
    // -------------------------------------------------------------------------

    private static boolean drinkable(ItemStack st) {
        // A drinkable potion (not a throwable one) or a VoidMerchantItem; the && binds tighter
        // than the ||.
        return st.m_41720_() instanceof net.minecraft.world.item.PotionItem
                && !(st.m_41720_() instanceof net.minecraft.world.item.ThrowablePotionItem)
                || st.m_41720_() instanceof VoidMerchantItem;
    }

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start e) {
        // Takes a snapshot of effect durations at the start of drinking for any player with a run,
        // whatever the banner; onUseFinish compares against it.
        if (!(e.getEntity() instanceof ServerPlayer p) || run(p) == null
                || !drinkable(e.getItem())) return;
        Map<MobEffect, Integer> snap = new HashMap<>();
        for (MobEffectInstance m : p.m_21220_()) snap.put(m.m_19544_(), m.m_19557_());
        run(p).before = snap;
    }

    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish e) {
        // Only alchemists in the dimension go further; the snapshot is cleared at once so the next
        // drink cannot reuse it.
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p) || run(p) == null
                || !drinkable(e.getItem())) return;
        Run r = run(p);
        if (r.banner != ConquestBanner.ALCHEMIST) return;
        Map<MobEffect, Integer> before = r.before == null ? Map.of() : r.before;
        r.before = null;

        // Nouveaux effets bénéfiques du breuvage : comparaison avant / après.
        List<MobEffectInstance> fresh = new ArrayList<>();
        // A non-harmful effect counts as new when its duration is more than 5 ticks longer than
        // before; an effect missing before counts from 0, so a fresh 3600-tick effect qualifies.
        for (MobEffectInstance m : p.m_21220_())
            if (m.m_19544_().m_19483_() != net.minecraft.world.effect.MobEffectCategory.HARMFUL
                    && m.m_19557_() > before.getOrDefault(m.m_19544_(), 0) + 5)
                fresh.add(m);

        // The passive is a percentage turned into a fraction, so 25 gives a 0.25 extension.
        double ext = passiveOf(p, ALC, ConquestProfile.passiveTier(r.level), 0) / 100;
        ConquestDoctrine.count(p, "potions", 1);
        // cada brindis cura a los compañeros cercanos
        if (voie(p, ALC, 2, 3))
            for (ServerPlayer o : p.m_284548_().m_6443_(ServerPlayer.class,
                    p.m_20191_().m_82400_(6), q -> q != p && !q.m_5833_() && q.m_6084_()))
                o.m_5634_(4f);
        // Obra magistral: duración doblada para este brindis
        boolean grand = r.grandWork;
        // Grand work doubles the total multiplier: an extension of 0.25 becomes (1.25 × 2) − 1 =
        // 1.5, so durations are multiplied by 2.5.
        if (grand) { r.grandWork = false; ext = (1 + ext) * 2 - 1; }
        for (MobEffectInstance m : fresh) {
            // Instant effects are skipped because they already acted when drunk and have no
            // duration to stretch.
            if (m.m_19544_().m_8093_()) continue; // el efecto instantáneo ya se aplicó
            // Applied again over the existing instance with the stretched duration, keeping
            // amplifier and the two flags.
            MobEffectInstance x = new MobEffectInstance(m.m_19544_(),
                    (int) (m.m_19557_() * (1 + ext)), m.m_19564_(),
                    m.m_19571_(), m.m_19572_());
            p.m_7292_(x);
            // Obra magistral: el efecto se comparte con los jugadores cercanos
            if (grand) for (ServerPlayer o : p.m_284548_()
                    .m_6443_(ServerPlayer.class, p.m_20191_().m_82400_(8),
                            q -> q != p && !q.m_5833_()))
                o.m_7292_(new MobEffectInstance(x));
        }
        // The message comes after the loop, and grandWork was cleared earlier, so it shows once
        // per drink.
        if (grand) p.m_213846_(WSLang.c("conquest.mastery.grand_work_done"));

        // Catalizador: curación y un efecto nocivo retirado
        if (has(p, ConquestBanner.ALCHEMIST, 1, 1)) {
            // The catalyst heals 4, or 8 on alchemist path 2 rank 1, then removes the first
            // harmful effect found; the list is copied because removing while iterating the live
            // collection would fail.
            p.m_5634_(voie(p, ALC, 2, 1) ? 8f : 4f);
            for (MobEffectInstance m : new ArrayList<>(p.m_21220_()))
                if (m.m_19544_().m_19483_()
                        == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                    p.m_21195_(m.m_19544_());
                    break;
                }
        }
        // Recuperación (30 %, 45 % con la voie): la poción vuelve y la botella
        // vacía se retira.
        if (has(p, ConquestBanner.ALCHEMIST, 0, 1)
                && RNG.nextInt(100) < (voie(p, ALC, 2, 2) ? 45 : 30)) {
            // The potion returns as a single copy; an empty-bottle result of item f_42590_ is
            // replaced by an empty stack so no extra bottle is added.
            give(p, e.getItem().m_255036_(1));
            if (e.getResultStack().m_150930_(Items.f_42590_))
                e.setResultStack(ItemStack.f_41583_);
            p.m_5661_(WSLang.c("conquest.trait.thrifty"), true);
        }
    }

    @SubscribeEvent
    public static void onThrow(PlayerInteractEvent.RightClickItem e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)
                || !(e.getItemStack().m_41720_()
                instanceof net.minecraft.world.item.ThrowablePotionItem)) return;
        // Every throwable potion counts for the doctrine, even for players with no run or another
        // banner.
        ConquestDoctrine.count(p, "potions", 1); // las pociones arrojadizas también cuentan
        // Same 30 % or 45 % chance as the drinkable return, rolled when the throw is clicked.
        if (!has(p, ConquestBanner.ALCHEMIST, 0, 1)
                || RNG.nextInt(100) >= (voie(p, ALC, 2, 2) ? 45 : 30)) return;
        // Creative players get nothing back because the throw uses no item for them.
        if (p.m_7500_()) return;
        // The copy is made now and given one tick later, after the throw has used the held item.
        ItemStack back = e.getItemStack().m_255036_(1);
        DelayedActionScheduler.schedule(p.m_20194_(), 1,
                () -> { give(p, back);
                    p.m_5661_(WSLang.c("conquest.trait.thrifty"), true); },
                "conquest thrifty potion");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPotionImpact(ProjectileImpactEvent e) {
        // High priority, and only for potions thrown by an alchemist with the tier-1 first choice
        // in the dimension.
        if (!(e.getProjectile() instanceof ThrownPotion tp)
                || !(tp.m_19749_() instanceof ServerPlayer p)
                || !inDim(p) || !has(p, ConquestBanner.ALCHEMIST, 1, 0)) return;
        List<MobEffectInstance> fx = PotionUtils.m_43547_(tp.m_7846_());
        // The reach is 6 blocks, or 8 on alchemist path 1 rank 1, in a box only 3 blocks tall.
        double rad = voie(p, ALC, 1, 1) ? 8.0 : 6.0;
        for (LivingEntity le : tp.m_9236_().m_6443_(LivingEntity.class,
                tp.m_20191_().m_82377_(rad, 3, rad),
                x -> x.m_6084_() && !(x instanceof Player))) {
            // Every enemy in the box is set alight for 2 seconds, near or far.
            if (le instanceof Enemy) le.m_20254_(2); // incendio

            double d = le.m_20270_(tp);
            // Targets more than 4 blocks away get the potion's effects at half strength: instant
            // effects at 0.5 and others at half duration; nearer targets are left to the normal
            // splash.
            if (d > 4) { // fuera del radio normal: efectos a media potencia
                for (MobEffectInstance m : fx) {
                    if (m.m_19544_().m_8093_())
                        m.m_19544_().m_19461_(tp, p, le, m.m_19564_(), 0.5);
                    else le.m_7292_(new MobEffectInstance(
                            m.m_19544_(), m.m_19557_() / 2, m.m_19564_()));
                }
            }
        }
        ((ServerLevel) tp.m_9236_()).m_8767_(ParticleTypes.f_123744_,
                tp.m_20185_(), tp.m_20186_(), tp.m_20189_(), 30, 2.5, 0.3, 2.5, 0.02);
    }

    // -------------------------------------------------------------------------
    //  Pillage — sceaux bonificados.
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPickup(EntityItemPickupEvent e) {
        // Raider seals gain extra items on pickup, using the raider passive tier.
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)) return;
        int t = tier(p, ConquestBanner.RAIDER);
        var ie = e.getItem();
        // The ws_raided flag on the item entity makes the bonus apply only once, even if the
        // pickup is cancelled or repeated.
        if (t < 0 || ie.getPersistentData().m_128471_("ws_raided")) return;
        ItemStack st = ie.m_32055_();
        // Only the item registered as torlavel:conquest_seal qualifies, compared by registry name.
        if (!"torlavel:conquest_seal".equals(
                BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString())) return;
        ie.getPersistentData().m_128379_("ws_raided", true);
        // The whole part is always added and the fraction is a chance: 3 seals with a passive of
        // 25 gives 0.75, so nothing is certain and there is a 75 % chance of one more.
        double extra = st.m_41613_() * passiveOf(p, RAI, t, 0) / 100; // parte fraccional al azar
        int add = (int) extra + (RNG.nextDouble() < extra - (int) extra ? 1 : 0);
        if (add > 0) st.m_41769_(add);
        // The doctrine counts the stack after the bonus.
        ConquestDoctrine.count(p, "seals", st.m_41613_());
    }


    // -------------------------------------------------------------------------
    //  Gestes — coffres, relief sur une stèle ou sur un compagnon.
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)) return;
        // Off-hand clicks are ignored so a single right click is not handled twice.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        BlockPos pos = e.getPos();
        ServerLevel l = p.m_284548_();
        // Pillard: un cofre no rastreado recibe botín extra, una sola vez por cofre
        if (has(p, RAI, 2, 1) && !ConquestChests.tracked(pos)
                && l.m_7702_(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity ch
                && OPENED.add(pos.m_7949_())) {
            // Raider chest bonus: fills the first empty slot with a loot roll, once or twice on
            // raider path 0 rank 1; a roll finding no empty slot is lost.
            ConquestFortress f = ConquestRun.fortress();
            for (int k = 0; k < (voie(p, RAI, 0, 1) ? 2 : 1); k++) {
                ItemStack st = ConquestLoot.roll(ConquestLoot.tier(
                        f != null ? f.n : 1), RNG);
                for (int i = 0; i < ch.m_6643_() && !st.m_41619_(); i++)
                    if (ch.m_8020_(i).m_41619_()) { ch.m_6836_(i, st); st = ItemStack.f_41583_; }
            }
        }
        // The run lookup is separate from the raider check, so any banner with a run counts
        // containers for the doctrine.
        Run r = run(p);
        // Every randomizable container counts once per run through the chests set.
        if (r != null && l.m_7702_(pos)
                instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity
                && r.chests.add(pos.m_7949_()))
            ConquestDoctrine.count(p, "chests", 1);
        // relief: relever le joueur de la stèle
        if (r != null && r.relief > 0 && p.m_6144_() && p.m_21205_().m_41619_()
                && ConquestLives.isStele(pos)) {
            // The owner is read before reviveStele so the blessing can reach the raised player
            // once they stand again.
            UUID downId = ConquestLives.steleOwner(pos);
            // Relief is spent and the click cancelled only when the revive succeeds; a failed
            // revive costs nothing.
            if (ConquestLives.reviveStele(p, pos)) {
                r.relief--;
                if (voie(p, 0, 3) && downId != null) { // el alzado viene con bendición
                    ServerPlayer t = p.m_20194_().m_6846_().m_11259_(downId);
                    if (t != null) blessRaised(t);
                }
                p.m_213846_(WSLang.c("conquest.relief.used", r.relief));
                e.setCanceled(true);
            }
        }
    }

    /**
     * Two 200-tick effects for a player raised or helped by a crusader on path 0 rank 3.
     */
    private static void blessRaised(ServerPlayer t) {
        t.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 0));
        t.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
    }

    /** Cofres ya bonificados por el pillard. */
    private static final java.util.Set<BlockPos> OPENED = new java.util.HashSet<>();

    /** Precios de los PNJ de la horda; relief entregado a un compañero. */
    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p)) return;
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        // Horde villagers get a price change on each offer: raiders with the tier-2 first choice
        // cut costs by a quarter (40 % on path 2 rank 1), at least 1; others are set back to 0.
        // Example: cost 10 with 0.25 gives −2.
        if (e.getTarget() instanceof net.minecraft.world.entity.npc.AbstractVillager t
                && t.getPersistentData().m_128471_("ws_horde_unit")) {
            boolean deal = has(p, ConquestBanner.RAIDER, 2, 0); // contactos
            double cut = voie(p, RAI, 2, 1) ? 0.40 : 0.25;
            for (MerchantOffer o : t.m_6616_())
                o.m_45359_(deal ? -Math.max(1, (int) (o.m_45352_().m_41613_() * cut)) : 0);
            // Returns without cancelling, so the trade screen still opens with the changed prices.
            return;
        }
        // Giving relief to a teammate needs the player sneaking with an empty main hand, one
        // relief left and a target in the team.
        Run r = run(p);
        if (r == null || r.relief <= 0 || !p.m_6144_()
                || !p.m_21205_().m_41619_()
                || !(e.getTarget() instanceof ServerPlayer mate)
                || !ConquestManager.member(mate.m_20148_())) return;
        r.relief--;
        // One relief becomes one life for the teammate through ConquestLives; the message shows
        // their new total.
        ConquestLives.addLife(mate.m_20148_());
        if (voie(p, 0, 3)) blessRaised(mate); // bendición
        mate.m_213846_(WSLang.c("conquest.relief.received", p.m_36316_().getName(),
                ConquestLives.lives(mate.m_20148_())));
        p.m_213846_(WSLang.c("conquest.relief.used", r.relief));
        p.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                mate.m_20185_(), mate.m_20186_() + 2, mate.m_20189_(), 8, 0.4, 0.3, 0.4, 0);
        e.setCanceled(true);
    }

    // -------------------------------------------------------------------------
    //  Modificadores de equipo: coste de eventos, razzia, olfato.
    // -------------------------------------------------------------------------

    /** Multiplicador del coste de evento por el mejor negociante raider del
     *  grupo. */
    static double eventCostMult(MinecraftServer server) {
        // Starts at 1.0 and keeps the lowest multiplier among team raiders with the negotiator
        // trait, so several raiders do not stack: 0.60 beats 0.75.
        double m = 1.0;
        for (ServerPlayer p : ConquestEvents.team(server))
            if (has(p, ConquestBanner.RAIDER, 2, 0))
                m = Math.min(m, voie(p, RAI, 2, 1) ? 0.60 : 0.75);
        return m;
    }

    /** Un maître pillard dans l'équipe ? */
    static boolean razzia(MinecraftServer server) {
        // True as soon as one team member holds the raider mastery.
        for (ServerPlayer p : ConquestEvents.team(server)) if (mastery(p, ConquestBanner.RAIDER)) return true;
        return false;
    }
    /**
     * As razzia, but the master raider must also be on path 0 rank 3.
     */
    static boolean razziaTriple(MinecraftServer server) {
        for (ServerPlayer p : ConquestEvents.team(server))
            if (mastery(p, ConquestBanner.RAIDER) && voie(p, RAI, 0, 3)) return true;
        return false;
    }

    /** Révèle les cachettes de l'étage à toute l'équipe pendant au moins 600 ticks. */
    static void scoutFlair(MinecraftServer server, List<BlockPos> secrets) {
        // Uses the server tick count, the same clock onTick compares flairUntil with.
        long now = server.m_129921_();
        for (ServerPlayer p : ConquestEvents.team(server)) {
            Run r = run(p);
            if (r == null) continue;
            // Adds only positions not already listed, so a raider's own flair is kept and new
            // spots are appended.
            for (BlockPos b : secrets) if (!r.flair.contains(b)) r.flair.add(b);
            // Never shortens an existing reveal: a player with 1000 ticks left keeps them.
            r.flairUntil = Math.max(r.flairUntil, now + 600);
            if (!secrets.isEmpty())
                p.m_213846_(WSLang.c("conquest.prisoner.scout_floor", secrets.size()));
        }
    }

    /** Début d'étage : charges du vétéran remises à zéro, flair du pillard. */
    static void onFloorStart(MinecraftServer server, List<BlockPos> secrets) {
        // Veteran stacks are cleared for every team member before the raider loop replaces the
        // flair lists.
        long now = server.m_129921_();
        // las cargas del veterano se pierden al cambiar de piso
        for (ServerPlayer p : ConquestEvents.team(server)) {
            // Only players with stacks above zero get the modifier cleared.
            Run rv = run(p);
            if (rv == null || rv.vetStacks <= 0) continue;
            rv.vetStacks = 0;
            mod(p, Attributes.f_22283_, M_VETSPD, 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        for (ServerPlayer p : ConquestEvents.team(server)) {
            if (!has(p, ConquestBanner.RAIDER, 0, 0)) continue;
            Run r = run(p);
            // Unlike scoutFlair, this replaces the list, so last floor's spots disappear at the
            // start of the new floor.
            r.flair.clear();
            r.flair.addAll(secrets);
            // The reveal lasts 600 ticks from floor start, or 1200 on raider path 2 rank 2.
            r.flairUntil = now + (voie(p, RAI, 2, 2) ? 1200 : 600); // el doble de tiempo con la voie
            if (!secrets.isEmpty()) p.m_213846_(WSLang.c("conquest.trait.flair", secrets.size()));
        }
    }

    static boolean survivor(ServerPlayer p) { return false; }

    // -------------------------------------------------------------------------
    //  Veterano — racha de campaña y modificadores.
    // -------------------------------------------------------------------------

    /** Cicatrices: cada vida perdida endurece. */
    static void onLifeLost(ServerPlayer p) {
        // Counts lives lost even with no banner effect, because the scars armour below uses the
        // total.
        Run r = run(p);
        if (r == null) return;
        r.livesLost++;
        if (r.banner == ConquestBanner.VETERAN) {
            r.lostThisFortress = true;
            if (r.campaign > 0) {
                // A lost life ends the campaign streak, or only lowers it by 2 on veteran path 1
                // rank 3: 4 becomes 2, and 1 becomes 0.
                r.campaign = voie(p, VET, 1, 3) ? Math.max(0, r.campaign - 2) : 0; // implacable
                veteranMods(p, r);
            }
        }
        // Scars give +1 armour per life lost, capped at 5.
        if (has(p, ConquestBanner.VETERAN, 1, 0))
            mod(p, Attributes.f_22284_, M_SCARS, Math.min(5, r.livesLost),
                    AttributeModifier.Operation.ADDITION);
    }

    /**
     * 0 without the trait, 1 with it, 2 on veteran path 2 rank 1.
     */
    public static int extraBlessingChoices(ServerPlayer p) {
        return has(p, ConquestBanner.VETERAN, 2, 0)
                ? (voie(p, VET, 2, 1) ? 2 : 1) : 0;
    }

    /**
     * The crusader's current relief stock, or 0 with no run.
     */
    public static int relief(ServerPlayer p) {
        Run r = run(p);
        return r == null ? 0 : r.relief;
    }

    // -------------------------------------------------------------------------
    //  Pulsos periódicos.
    // -------------------------------------------------------------------------

    /** Effets périodiques, tous les 5 ticks, pour les joueurs en run dans la dimension. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Nothing runs in the start phase or when no run exists; the rest of the handler works
        // only on ticks divisible by 5.
        if (e.phase != TickEvent.Phase.END || RUNS.isEmpty()) return;
        MinecraftServer server = e.getServer();
        long now = server.m_129921_();
        // Every interval checked below (20, 40, 80, 120, 200, 400, 600, 900) is a multiple of 5,
        // as it must be; an interval that is not would never fire behind this filter.
        if (now % 5 != 0) return;
        // Only players in the conquest level are handled, even if another player's run exists
        // elsewhere.
        ServerLevel l = server.m_129880_(ConquestManager.DIM);
        if (l == null) return;
        // Timed consumable effects tick once a second.
        if (now % 20 == 0) ConquestConsumableItem.tick(server); // efectos temporales
        for (ServerPlayer p : l.m_6907_()) {
            Run r = run(p);
            if (r == null || p.m_5833_()) continue;
            // olfato: partículas sobre los escondites, visibles solo para este jugador
            if (!r.flair.isEmpty() && now % 20 == 0) {
                // An expired reveal is cleared on its first check after flairUntil; otherwise
                // particles are sent only to this player.
                if (now > r.flairUntil) r.flair.clear();
                else for (BlockPos b : r.flair)
                    l.m_8624_(p, ParticleTypes.f_123810_, true,
                            b.m_123341_() + 0.5, b.m_123342_() + 1.5,
                            b.m_123343_() + 0.5, 6, 0.1, 1.2, 0.1, 0.01);
            }
            // estandarte: regeneración alrededor del punto de reunión y del estandarte
            if (now % 40 == 0 && has(p, ConquestBanner.CRUSADER, 1, 1))
                for (BlockPos rb : new BlockPos[]{ConquestLives.rallyOf(p.m_20148_()),
                        CRUSADER_BANNERS.get(p.m_20148_())}) {
                    // The rally point and the planted standard are each checked; either may be
                    // missing.
                    if (rb == null) continue;
                    // Every player in a 6-block box around the point, not only team members, gets
                    // a 60-tick effect every 40 ticks.
                    for (ServerPlayer o : l.m_6443_(ServerPlayer.class,
                            new net.minecraft.world.phys.AABB(rb).m_82400_(6), x -> !x.m_5833_()))
                        o.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, true));
                }
            // Path 1 rank 2 halves the interval and doubles the cap: one item every 40 ticks up to
            // 64 instead of every 80 up to 32.
            boolean mg = voie(p, ARC, 1, 2);
            if (now % (mg ? 40 : 80) == 0 && has(p, ConquestBanner.ARCHER, 0, 0)
                    && countArrows(p) < (mg ? 64 : 32)) // tormenta: el doble de provisión
                give(p, new ItemStack(Items.f_42412_));
            // El arquero móvil: más velocidad sin enemigos cerca
            if (now % 20 == 0 && r.banner == ARC) {
                // Set or cleared every second for every archer, so the +15 % speed ends within a
                // second of an enemy coming within 6 blocks or the path condition failing.
                boolean free = voie(p, ARC, 2, 1)
                        && l.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(6),
                        x -> x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_()).isEmpty();
                // Value 0 clears the modifier through mod().
                mod(p, Attributes.f_22279_, M_ROAM, free ? 0.15 : 0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            // curación del grupo (más lejos con la voie)
            if (now % 120 == 0 && has(p, ConquestBanner.CRUSADER, 0, 0)) {
                // Heal radius 6, or 9 on crusader path 0 rank 1, every 120 ticks.
                double rad = voie(p, 0, 1) ? 9 : 6;
                // A set so a player near both the crusader and the standard is healed only once.
                java.util.Set<ServerPlayer> healed = new java.util.HashSet<>(l.m_6443_(ServerPlayer.class,
                        p.m_20191_().m_82400_(rad), x -> !x.m_5833_() && x.m_6084_()));
                BlockPos std = CRUSADER_BANNERS.get(p.m_20148_());
                if (std != null) healed.addAll(l.m_6443_(ServerPlayer.class,
                        new AABB(std).m_82400_(rad), x -> !x.m_5833_() && x.m_6084_()));
                // The crusader is added even when nothing else is nearby, so they always heal
                // themselves.
                healed.add(p); // siempre se cura a sí mismo
                float total = 0;
                boolean cleanse = voie(p, 0, 2); // purga del Bálsamo
                for (ServerPlayer o : healed) {
                    // The doctrine total counts only real healing, at most 2 per player: someone
                    // missing 0.5 health adds 0.5, and someone at full health adds 0.
                    total += Math.max(0, Math.min(2f, o.m_21233_() - o.m_21223_()));
                    o.m_5634_(2f);
                    if (cleanse)
                        for (MobEffectInstance fx : new java.util.ArrayList<>(o.m_21220_()))
                            if (fx.m_19544_().m_19483_() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                                o.m_21195_(fx.m_19544_());
                                break;
                            }
                }
                // The doctrine is told the actual total, not 2 × the number of players.
                ConquestDoctrine.healed(p, total);
                if (std != null)
                    l.m_8767_(ParticleTypes.f_123750_, std.m_123341_() + 0.5, std.m_123342_() + 2.2,
                            std.m_123343_() + 0.5, 3, 0.6, 0.3, 0.6, 0.0);
            }
            // alchimiste: transmutation périodique des potions
            if (now % 200 == 0 && has(p, ConquestBanner.ALCHEMIST, 2, 1))
                transmute(p);
            // absorción periódica, más a menudo con la voie
            int shield = voie(p, MAG, 2, 1) ? 400 : 600;
            // The interval and the duration are equal, 400 or 600 ticks, so the new effect lands
            // just as the old one would run out.
            if (now % shield == 0 && has(p, ConquestBanner.MAGE, 1, 1))
                p.m_7292_(new MobEffectInstance(
                        MobEffects.f_19617_, shield, 1, true, true));
            // distillateur: fiole périodique, plafonnée
            boolean dist = voie(p, ALC, 0, 1);
            // Flasks come every 900 ticks (600 on path 0 rank 1) only while the inventory holds
            // fewer than 5 (or 7).
            if (now % (dist ? 600 : 900) == 0 && has(p, ConquestBanner.ALCHEMIST, 0, 0)
                    && flasks(p) < (dist ? 7 : 5)) {
                give(p, flask(p));
                ConquestDoctrine.count(p, "flasks", 1);
            }
        }
    }

    private static ItemStack flask(ServerPlayer p) {
        // 20 % of rolls give an acid grenade instead of a flask.
        if (RNG.nextInt(100) < 20) return new ItemStack(ModItems.ACID_GRENADE.get());
        // Otherwise one of five flask kinds, at level 2 a quarter of the time on alchemist path 0
        // rank 2.
        return KingdomAlchemy.conquestFlask(RNG.nextInt(5),
                voie(p, ALC, 0, 2) && RNG.nextInt(100) < 25 ? 2 : 1); // a veces de nivel 2
    }

    /**
     * Adds up the stacks of every AlchemyFlaskItem across all inventory slots.
     */
    private static int flasks(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_41720_() instanceof AlchemyFlaskItem)
                n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /** Au camp, le distillateur complète ses fioles jusqu'au plafond. */
    static void campRefill(MinecraftServer server) {
        for (ServerPlayer p : ConquestEvents.team(server)) {
            if (!has(p, ConquestBanner.ALCHEMIST, 0, 0)) continue;
            // A player already at or above the cap gets a zero or negative count, so the loop
            // gives nothing and no message is sent.
            int give = (voie(p, ALC, 0, 1) ? 7 : 5) - flasks(p);
            for (int i = 0; i < give; i++) give(p, flask(p));
            if (give > 0) p.m_213846_(WSLang.c("conquest.trait.distill_camp", give));
        }
    }

    /** Modificadores del veterano: armadura según las fortalezas conquistadas
     *  (con tope), vida según la campaña. */
    private static void veteranMods(ServerPlayer p, Run r) {
        // The armour cap is the veteran passive (cut to a whole number) plus 3 on path 0 rank 2: a
        // passive of 4 with the path caps at 7, so 10 conquered fortresses give 7 armour.
        int cap = (int) passiveOf(p, VET, ConquestProfile.passiveTier(r.level), 0)
                + (voie(p, VET, 0, 2) ? 3 : 0);
        mod(p, Attributes.f_22284_, M_SEASONED,
                Math.min(cap, ConquestManager.conquered()), AttributeModifier.Operation.ADDITION);
        // +2 max health per campaign step, only from level 10: campaign 3 gives +6.
        mod(p, Attributes.f_22276_, M_CAMPAIGN,
                r.level >= 10 ? 2.0 * r.campaign : 0, AttributeModifier.Operation.ADDITION);
        // Health is clamped because a shorter campaign can lower max health below current health.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    // -------------------------------------------------------------------------
    //  Contraataque, ácido, humo, flechas explosivas.
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onShieldBlock(net.minecraftforge.event.entity.living.ShieldBlockEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !inDim(p) || run(p) == null) return;
        // Every block counts for the doctrine for any banner with a run; the parry heal needs
        // warrior path 0 rank 1.
        ConquestDoctrine.count(p, "block", 1);
        if (voie(p, WAR, 0, 1)) p.m_5634_(1f); // la parada cura
        if (!has(p, ConquestBanner.WARRIOR, 0, 0)) return;
        var src = e.getDamageSource().m_7639_();
        // The reflect needs a non-player attacker who is also the direct entity, so projectile
        // hits are not reflected.
        if (!(src instanceof LivingEntity att) || src != e.getDamageSource().m_7640_()
                || att instanceof Player) return;
        // Half of the blocked damage goes back, or three quarters on warrior path 2 rank 2; 0
        // blocked sends nothing.
        float back = e.getBlockedDamage() * (voie(p, WAR, 2, 2) ? 0.75f : 0.5f);
        if (back > 0) att.m_6469_(p.m_269291_().m_269374_(p), back);
        // Opens the 40-tick window that onHurt spends on the next melee hit.
        run(p).riposteUntil = p.m_284548_().m_46467_() + 40; // 2 s de oportunidad
        p.m_284548_().m_8767_(ParticleTypes.f_123797_, att.m_20185_(),
                att.m_20186_() + att.m_20206_() * 0.6, att.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
    }

    /** Granada ácida y pociones del alquimista: daño de ácido alrededor del impacto. */
    @SubscribeEvent
    public static void onAcidImpact(ProjectileImpactEvent e) {
        if (!(e.getProjectile() instanceof ThrownPotion tp)
                || !(tp.m_19749_() instanceof ServerPlayer p) || !inDim(p)) return;
        Run r = run(p);
        // Acid grenades work for anyone in the dimension; other thrown potions cause acid only for
        // alchemists.
        boolean grenade = tp.m_7846_().m_41720_() instanceof AcidGrenadeItem;
        if (!grenade && (r == null || r.banner != ConquestBanner.ALCHEMIST)) return;
        if (grenade) ((ServerLevel) tp.m_9236_()).m_8767_(ParticleTypes.f_123753_,
                tp.m_20185_(), tp.m_20186_(), tp.m_20189_(), 40, 2, 0.4, 2, 0.05);
        // Enemies are found in a 4 × 2 × 4 box and then cut to those whose m_20280_ to the
        // projectile is at most 16.
        for (LivingEntity le : tp.m_9236_().m_6443_(LivingEntity.class,
                tp.m_20191_().m_82377_(4, 2, 4),
                x -> x.m_6084_() && x instanceof net.minecraft.world.entity.monster.Enemy)) {
            if (le.m_20280_(tp) > 16) continue;
            // Grenades deal 8, or 11 on alchemist path 1 rank 2; other potions deal 3, or 6 with
            // the same path.
            float acid = grenade ? 8f + (voie(p, ALC, 1, 2) ? 3f : 0f)
                    : (voie(p, ALC, 1, 2) ? 6f : 3f);
            le.m_6469_(p.m_269291_().m_269104_(tp, p), acid);
            // doctrina: daño de ácido acumulado
            ConquestDoctrine.count(p, "acid", acid);
            // Grenades always add the extra effect; potions add it only on alchemist path 1 rank
            // 3.
            if (grenade || voie(p, ALC, 1, 3)) // corrosivo: lentitud
                le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }
    }

    /** Flecha explosiva: estalla al impactar. */
    @SubscribeEvent
    public static void onArrowImpact(ProjectileImpactEvent e) {
        // Needs a server-side arrow with the ws_explosive flag that actually hit something; misses
        // never explode.
        if (!(e.getProjectile() instanceof AbstractArrow a) || a.m_9236_().f_46443_
                || !a.getPersistentData().m_128471_("ws_explosive")
                || e.getRayTraceResult().m_6662_() == HitResult.Type.MISS) return;
        ExplosiveArrowItem.blast(a, e.getRayTraceResult().m_82450_());
    }

    /** Un mob ahumado no cambia de objetivo. */
    @SubscribeEvent
    public static void onSmokedTarget(LivingChangeTargetEvent e) {
        // While a mob is smoked, any change to a non-null target is cancelled, so it keeps its
        // current target; clearing the target is allowed.
        if (!(e.getEntity() instanceof Mob m) || e.getNewTarget() == null
                || !ConquestConsumableItem.smoked(m)) return;
        e.setCanceled(true);
    }

    // -------------------------------------------------------------------------
    //  Héraut de guerre — cuerno, llamadas y maestría.
    // -------------------------------------------------------------------------

    private static boolean splashing;
    private static final Map<UUID, Long> CHARGE = new HashMap<>();
    /**
     * Entity UUID → game time until which herald marks raise damage in onHurt; entries are
     * overwritten by later marks.
     */
    private static final Map<UUID, Long> MARKED = new HashMap<>();
    /**
     * Per-player hymn generation, so only the newest call's timer removes the armour bonus.
     */
    private static final java.util.Map<UUID, Integer> HYMN_GEN = new java.util.HashMap<>();
    private static final Set<UUID> CHARGE_STRONG = new HashSet<>();
    /**
     * Marked entities whose bonus is 30 % instead of 20 %, set or cleared by each new mark.
     */
    private static final Set<UUID> MARK_STRONG = new HashSet<>();

    /** Arma la próxima llamada sin recarga; falso si ya estaba armada. */
    static boolean warScore(ServerPlayer p) {
        // Returns false, changing nothing, for non-heralds, outside the dimension or when a call
        // is already armed; the next horn call uses the flag up.
        Run r = run(p);
        if (r == null || r.banner != ConquestBanner.HERALD || !inDim(p) || r.scoreReady)
            return false;
        r.scoreReady = true;
        return true;
    }

    /** Cuerno del heraldo: cycle cambia la llamada, si no la hace sonar. */
    static void horn(ServerPlayer p, ItemStack st, boolean cycle) {
        Run r = run(p);
        if (r == null || r.banner != ConquestBanner.HERALD || !inDim(p)) {
            p.m_5661_(WSLang.c("herald.horn.only"), true);
            return;
        }
        // Two calls are available, three from level 4.
        int calls = r.level >= 4 ? 3 : 2;
        long now = p.m_284548_().m_46467_();
        boolean dbl = has(p, ConquestBanner.HERALD, 2, 0);
        if (cycle) {
            // Cycling wraps around: with 3 calls, call 2 goes to 0.
            int c = (HeraldHornItem.call(st) + 1) % calls;
            st.m_41784_().m_128405_("ws_herald_call", c);
            p.m_5661_(WSLang.c("herald.horn.selected",
                    WSLang.t("herald.call." + c)), true);
            p.m_6330_(net.minecraft.sounds.SoundEvents.f_12490_.m_203334_(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
            return;
        }
        // A stored call beyond what is available is clamped: a horn set to call 2 plays call 1 for
        // a level 3 herald.
        int c = Math.min(HeraldHornItem.call(st), calls - 1);
        // Without the doubled-call trait the shortest wait is the latest of the three ready times,
        // since all calls share one cooldown.
        long ready = dbl ? r.hornReady[c] : Math.max(r.hornReady[0],
                Math.max(r.hornReady[1], r.hornReady[2]));
        if (now < ready) {
            // Seconds are rounded up: 21 ticks left shows 2.
            p.m_5661_(WSLang.c("herald.horn.cooldown", (ready - now + 19) / 20), true);
            return;
        }
        boolean score = r.scoreReady;
        r.scoreReady = false;
        // The base cooldown of 480 ticks shrinks by the herald passive: 25 gives 360. An armed
        // score makes it 0.
        int cd = (int) Math.round(480 * (1 - passiveOf(p, HER, ConquestProfile.passiveTier(r.level), 0) / 100));
        if (score) cd = 0;
        // Herald path 2 rank 2 with the doubled trait takes another quarter off: 360 becomes 270.
        if (dbl && voie(p, HER, 2, 2)) cd = cd * 3 / 4;
        ConquestDoctrine.count(p, "calls", 1);
        // With the doubled trait only this call waits; otherwise all three share the cooldown and
        // the horn item shows it as an item cooldown too.
        if (dbl) r.hornReady[c] = now + cd;
        else {
            java.util.Arrays.fill(r.hornReady, now + cd);
            p.m_36335_().m_41524_(st.m_41720_(), cd);
        }
        // The reach comes from the herald's second passive; an armed score doubles the effect time
        // from 160 to 320 ticks.
        double radius = passiveOf(p, HER, ConquestProfile.passiveTier(r.level), 1);
        sound(p, c, score ? 320 : 160, radius);
    }

    /** Hace sonar una llamada: efectos en los miembros del equipo al alcance,
     *  y luego efectos sobre los enemigos cercanos. */
    private static void sound(ServerPlayer p, int c, int ticks, double radius) {
        ServerLevel l = p.m_284548_();
        long now = l.m_46467_();
        // The herald is always first in the list, even when no one else is near.
        List<ServerPlayer> hit = new ArrayList<>();
        hit.add(p);
        // Team members are found in a square box and then kept only within the true radius.
        for (ServerPlayer o : l.m_6443_(ServerPlayer.class,
                p.m_20191_().m_82400_(radius), x -> x != p && !x.m_5833_() && x.m_6084_()))
            if (ConquestManager.member(o.m_20148_()) && o.m_20270_(p) <= radius) hit.add(o);
        // Sound variant and dust colour by call: red for 0, blue for 1, green for 2.
        int[] horn = {2, 4, 1};
        float[][] col = {{0.9f, 0.2f, 0.2f}, {0.25f, 0.45f, 1f}, {0.3f, 0.9f, 0.35f}};
        l.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_215702_.get(horn[c])
                .m_203334_(), net.minecraft.sounds.SoundSource.PLAYERS, 3f, 1f);
        l.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123758_, p.m_20185_(),
                p.m_20186_() + 2.2, p.m_20189_(), 8, 0.6, 0.3, 0.6, 1.0);
        DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(col[c][0], col[c][1], col[c][2]), 1.3f);
        // Himno: armadura según los tocados, entre 2 (3 con la voie) y 5.
        int hymn = Math.max(voie(p, HER, 2, 1) ? 3 : 2, Math.min(5, hit.size()));
        // Hymn armour is the number reached, held between 2 (3 on path 2 rank 1) and 5: 4 reached
        // gives 4, a lone herald gives 2, and 7 reached gives 5.
        ConquestDoctrine.count(p, "touched", hit.size());
        // The strong charge on herald path 2 rank 3 uses amplifier 1, which onHurt turns into the
        // 25 % bonus.
        boolean strong = voie(p, HER, 2, 3);
        for (ServerPlayer t : hit) {
            switch (c) {
                case 0 -> {
                    t.m_7292_(new MobEffectInstance(ModEffects.HERALD_CHARGE.get(),
                            ticks, strong ? 1 : 0, false, true, true));
                    t.m_5661_(WSLang.c("herald.charge.got", strong ? 25 : 15, ticks / 20), true);
                }
                case 1 -> {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0, false, true));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19617_, ticks, 0, false, true));
                    if (has(p, ConquestBanner.HERALD, 1, 1)) {
                        int left = voie(p, HER, 0, 2) ? 2 : 1; // uno o dos efectos nocivos retirados
                        for (MobEffectInstance m : new ArrayList<>(t.m_21220_()))
                            if (left > 0 && m.m_19544_().m_19483_()
                                    == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                                t.m_21195_(m.m_19544_());
                                left--;
                            }
                    }
                }
                default -> {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, true));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 0, false, true));
                }
            }
            // curación en cada llamada
            if (has(p, ConquestBanner.HERALD, 0, 0))
                t.m_5634_(voie(p, HER, 0, 1) ? 6f : 4f);
            if (has(p, ConquestBanner.HERALD, 1, 0)) { // himno de camaradería
                // Each call raises the member's generation; the timer removes the armour only if
                // no later call raised it again, so overlapping calls keep the bonus until the
                // last one ends.
                int gen = HYMN_GEN.merge(t.m_20148_(), 1, Integer::sum);
                mod(t, Attributes.f_22284_, M_HYMN, hymn, AttributeModifier.Operation.ADDITION);
                UUID id = t.m_20148_();
                DelayedActionScheduler.schedule(l.m_7654_(), ticks, () -> {
                    ServerPlayer q = l.m_7654_().m_6846_().m_11259_(id);
                    if (q != null && HYMN_GEN.getOrDefault(id, 0) == gen)
                        mod(q, Attributes.f_22284_, M_HYMN, 0,
                                AttributeModifier.Operation.ADDITION);
                }, "herald hymn");
            }
            l.m_8767_(dust, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(),
                    14, 0.4, 0.6, 0.4, 0);
        }
        // Clarion widens the push from 8 to 12 blocks and strengthens the slow that comes with it.
        boolean clarion = voie(p, HER, 1, 1); // clarín: empuje más amplio
        // Each enemy in range has its own 15 % roll for two 20-tick effects.
        if (voie(p, HER, 1, 3)) // a veces paraliza a los enemigos
            for (LivingEntity m : l.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(radius),
                    x -> x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_()))
                if (RNG.nextInt(100) < 15) {
                    m.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 20, 9));
                    m.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19613_, 20, 4));
                    l.m_8767_(ParticleTypes.f_123797_, m.m_20185_(), m.m_20186_() + m.m_20206_() + 0.3,
                            m.m_20189_(), 6, 0.2, 0.1, 0.2, 0.05);
                }
        if (has(p, ConquestBanner.HERALD, 0, 1))
            for (LivingEntity m : l.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(clarion ? 12 : 8),
                    x -> x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_())) {
                // The push is horizontal, away from the herald; an enemy right on top of the
                // herald is pushed along +x to avoid a zero vector.
                Vec3 d = m.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
                if (d.m_82556_() < 1e-4) d = new Vec3(1, 0, 0);
                d = d.m_82541_().m_82490_(1.2);
                m.m_5997_(d.f_82479_, 0.35, d.f_82481_);
                m.f_19864_ = true;
                m.m_7292_(new MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19597_,
                        clarion ? 60 : 40, clarion ? 2 : 1));
            }
        // Only the first call (index 0) marks elites within 24 blocks, for as long as the call's
        // effects last.
        if (c == 0 && has(p, ConquestBanner.HERALD, 2, 1)) // marca a las élites
            for (LivingEntity m : l.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(24),
                    x -> x.m_6084_() && elite(x))) {
                MARKED.put(m.m_20148_(), now + ticks);
                // The latest marker's path decides the strength, so a weaker herald marking again
                // removes a strong mark.
                if (voie(p, HER, 1, 2)) MARK_STRONG.add(m.m_20148_());
                else MARK_STRONG.remove(m.m_20148_());
                m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false));
            }
    }

    /** Maîtrise du héraut : les trois appels, soin des membres proches et
     *  relève d'une stèle voisine. */
    private static void heroicRally(ServerPlayer p) {
        // All three calls at 240 ticks over 32 blocks, whatever calls the horn allows, each with
        // its own horn sound and particles.
        for (int c = 0; c < 3; c++) sound(p, c, 240, 32);
        ServerLevel l = p.m_284548_();
        for (ServerPlayer o : l.m_6443_(ServerPlayer.class,
                p.m_20191_().m_82400_(32), x -> !x.m_5833_() && x.m_6084_())) {
            // Only team members and the herald are healed, by half of max health, or all of it on
            // herald path 0 rank 3.
            if (o != p && !ConquestManager.member(o.m_20148_())) continue;
            o.m_5634_(o.m_21233_() * (voie(p, HER, 0, 3) ? 1f : 0.5f));
            o.m_213846_(WSLang.c("conquest.mastery.heroic_rally", p.m_36316_().getName()));
        }
        // Raises the stele that ConquestLives finds within 32 blocks, if any.
        BlockPos stele = ConquestLives.steleNear(p.m_20183_(), 32);
        if (stele != null) ConquestLives.reviveStele(p, stele);
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                net.minecraft.sounds.SoundSource.PLAYERS, 2f, 1.4f);
    }

    /** Deux potions identiques donnent une version renforcée. */
    private static void transmute(ServerPlayer p) {
        // Scans in slot order and upgrades at most one pair per call, the first potion with a
        // stronger version and a matching copy later on.
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack a = inv.m_8020_(i);
            if (!(a.m_41720_() instanceof net.minecraft.world.item.PotionItem)) continue;
            var pot = PotionUtils.m_43579_(a);
            ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(pot);
            // Potions whose id already starts with strong_ are skipped, as are potions with no
            // registry id.
            if (id == null || id.m_135815_().startsWith("strong_")) continue; // ya reforzada
            // The stronger version must exist under the same namespace with strong_ in front of
            // the path; a lookup that gives null or the entry named empty is skipped.
            var strong = BuiltInRegistries.f_256980_.m_7745_(
                    new ResourceLocation(id.m_135827_(), "strong_" + id.m_135815_()));
            if (strong == null || BuiltInRegistries.f_256980_.m_7981_(strong)
                    .m_135815_().equals("empty")) continue;
            for (int j = i + 1; j < inv.m_6643_(); j++) { // 2 pociones idénticas → 1 superior
                ItemStack b = inv.m_8020_(j);
                // The pair must share both the item and the potion, so a drinkable and a splash
                // potion of the same kind do not combine.
                if (b.m_41720_() != a.m_41720_()
                        || PotionUtils.m_43579_(b) != pot) continue;
                // One item is taken from the second slot and the first slot is replaced by a
                // single upgraded potion.
                inv.m_7407_(j, 1);
                ItemStack up = PotionUtils.m_43549_(new ItemStack(a.m_41720_()), strong);
                // A kit mark on the original carries over, so stash wiping still treats the result
                // as kit.
                if (a.m_41782_() && a.m_41783_().m_128471_("ws_conquest_kit"))
                    ConquestBanner.mark(up); // la marca de kit se conserva
                inv.m_6836_(i, up);
                p.m_5661_(WSLang.c("conquest.trait.transmute"), true);
                return;
            }
        }
    }

    /** Trace l'état de la run du joueur. */
    static void log(ServerPlayer p) {
        // Writes banner, level and the three traits to the mod log; a player with no run logs
        // nothing.
        Run r = run(p);
        if (r != null) TorlaVelMod.LOGGER.info("[Conquête] {} : {} niv. {} (traits {}/{}/{}).",
                p.m_36316_().getName(), r.banner, r.level, r.traits[0], r.traits[1], r.traits[2]);
    }
}
