package com.torlavel.config.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.model.LootEntry;
import com.torlavel.horde.model.SpecialWave;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Une horde de la configuration ({@code hordeConfigMulti} de {@link com.torlavel.config.ModConfig}) :
 * son nom et ses données (vagues, unités, boss, événements, réglages des modes). Lue par gson :
 * champs publics, défauts posés ici ; un bloc de réglages absent garde ses défauts.
 */
public class HordeConfigMultiData {

    /** Nom (clé de lang possible) : identifie la horde (autels, sauvegardes, records). */
    public String hordeName = "";
    public ConfigDataInner configData = new ConfigDataInner();

    /** Remplace les blocs nuls (JSON {@code null} explicite) par leurs défauts. */
    public void normalize() {
        if (hordeName == null) hordeName = "";
        if (configData == null) configData = new ConfigDataInner();
        configData.normalize();
    }

    // =====================================================================
    // Données d'une horde
    // =====================================================================

    public static class ConfigDataInner {
        /** {@code waves} (vagues classiques), {@code kingdom} ou {@code conquest}. */
        public String mode = "waves";
        public int totalWaves = 5;
        /** Pause entre deux vagues, en secondes (0 = défaut). */
        public int timeBetweenWaves = 30;
        /** Rayon d'apparition autour de l'autel, en blocs. */
        public int spawnRadius = 16;
        /** Ids des difficultés proposées ; vide = toutes. */
        public List<String> difficulties = new ArrayList<>();

        public List<HordeEntity> hordeEntities = new ArrayList<>();
        public boolean useSpecialWaves = true;
        /** Chance (en %) qu'une vague soit remplacée par une vague spéciale. */
        public int specialWaveChance = 15;
        public List<SpecialWave> specialWaves = new ArrayList<>();
        public boolean useBossWaves = true;
        public List<BossWave> bossWaves = new ArrayList<>();
        public List<ChaosEvent> chaosEvents = new ArrayList<>();
        /** Chance (en %) qu'un événement du Chaos tiré au hasard frappe une vague. */
        public int chaosChance = 20;

        /** Listes propres au siège de la Faille ; null = les listes normales. */
        public List<HordeEntity> siegeEntities;
        public List<SpecialWave> siegeSpecialWaves;
        public List<BossWave> siegeBossWaves;
        /** Listes propres aux phases de la Faille (contre-attaque, Titan) ; null ou vide = normales. */
        public List<HordeEntity> counterEntities;
        public List<SpecialWave> counterSpecialWaves;
        public List<BossWave> counterBossWaves;
        public List<HordeEntity> titanEntities;
        public List<SpecialWave> titanSpecialWaves;
        public List<BossWave> titanBossWaves;

        public KingdomSettings kingdom = new KingdomSettings();
        public ConquestSettings conquest = new ConquestSettings();
        public RiftSettings rift = new RiftSettings();
        public EndlessSettings endless = new EndlessSettings();
        public ReadySettings ready = new ReadySettings();

        public boolean isKingdom() { return "kingdom".equalsIgnoreCase(mode); }
        public boolean isConquest() { return "conquest".equalsIgnoreCase(mode); }

        /** Réglages du mode royaume (jamais null). */
        public KingdomSettings kingdom() {
            if (kingdom == null) kingdom = new KingdomSettings();
            return kingdom;
        }

        /** Réglages de la Conquête (jamais null). */
        public ConquestSettings conquest() {
            if (conquest == null) conquest = new ConquestSettings();
            return conquest;
        }

        /** Réglages de la Faille (jamais null). */
        public RiftSettings rift() {
            if (rift == null) rift = new RiftSettings();
            return rift;
        }

        void normalize() {
            if (mode == null) mode = "waves";
            if (difficulties == null) difficulties = new ArrayList<>();
            if (hordeEntities == null) hordeEntities = new ArrayList<>();
            if (specialWaves == null) specialWaves = new ArrayList<>();
            if (bossWaves == null) bossWaves = new ArrayList<>();
            if (chaosEvents == null) chaosEvents = new ArrayList<>();
            if (endless == null) endless = new EndlessSettings();
            if (ready == null) ready = new ReadySettings();
            kingdom().normalize();
            conquest().normalize();
            rift();
        }
    }

    // =====================================================================
    // Royaume
    // =====================================================================

    public static class KingdomSettings {
        /** Objectifs proposés pendant l'accalmie. */
        public static class CalmObjectives {
            public boolean enabled = true;
        }

        /** Porte fixée à une position ({@code facing} : direction ou {@code monolith}). */
        public static class GatePoint {
            public int x, y, z;
            public String facing = "monolith";
        }

        /** {@code random} (autour de l'autel) ou {@code fixed} ({@link #gatePoints}). */
        public String gatePlacement = "random";
        public List<GatePoint> gatePoints = new ArrayList<>();
        public int gateCount = 2;
        public String gateFacing = "monolith";
        public double portalScale = 1.0;
        public double portalHealth = 400.0;
        public int guardiansPerGate = 1;
        /** Budget d'unités du premier assaut, et sa croissance par cycle (0,25 = +25 %). */
        public int assaultBudget = 12;
        public double assaultGrowth = 0.25;
        public int calmSeconds = 120;
        /** Unités vivantes au plus en même temps. */
        public int aliveCap = 40;
        /** Nombre de cycles (0 = illimité). */
        public int maxCycles = 5;
        public boolean finalBoss = true;
        public boolean raidArena = false;
        public int smallBreachSeconds = 20;
        public CalmObjectives calmObjectives = new CalmObjectives();
        public int claimRadius = 48;
        public boolean buildOnlyInClaim = false;
        public boolean tutorial = true;
        public boolean tutorialGentleStart = true;
        public int tutorialGentleMaxSeconds = 180;

        void normalize() {
            if (gatePoints == null) gatePoints = new ArrayList<>();
            if (calmObjectives == null) calmObjectives = new CalmObjectives();
        }
    }

    // =====================================================================
    // Endless
    // =====================================================================

    /** Objet d'un coffre de palier Endless : {@code count + perTier × (palier − 1)} ; {@code pr} = points. */
    public static class TierItem {
        public String item;
        public int count = 1;
        public int perTier = 0;

        public TierItem() {}

        public TierItem(String item, int count, int perTier) {
            this.item = item;
            this.count = count;
            this.perTier = perTier;
        }
    }

    public static class EndlessSettings {
        public boolean enabled = true;
        /** Il faut avoir gagné la horde (ou une de sa famille) pour la jouer sans fin. */
        public boolean requiresCompletion = true;
        public int lives = 3;
        /** Un boss toutes les N vagues au-delà de la base (0 = aucun). */
        public int bossEvery = 5;
        public double bossPowerPercent = 10.0;
        /** Croissance par vague au-delà de la base, en %. */
        public double countPercent = 8.0;
        public double healthPercent = 6.0;
        public double damagePercent = 4.0;
        public double maxCountMultiplier = 3.0;
        /** Un palier (coffre + vote) toutes les N vagues (0 = aucun). */
        public int tierEvery = 5;
        public List<TierItem> tierChest = new ArrayList<>(List.of(
                new TierItem("pr", 20, 10), new TierItem("minecraft:emerald", 4, 2)));
        /** Part (en %) des gains encaissée quand l'équipe s'arrête à un palier. */
        public int cashPercent = 100;
        public boolean hostDecides = false;
        public int voteSeconds = 30;
        public int topSize = 10;
    }

    // =====================================================================
    // Vote « prêt »
    // =====================================================================

    public static class ReadySettings {
        public boolean allow = true;
        /** {@code coins}, {@code pr} ou un id d'effet vanilla. */
        public String bonusType = "coins";
        public int amount = 4;
        /** Niveau de l'effet (type effet). */
        public int level = 1;
        /** Bonus au prorata du temps d'attente restant. */
        public boolean proportional = true;
    }

    // =====================================================================
    // Passive Skill Tree (compat)
    // =====================================================================

    public static class PstSettings {
        /** Arbres mis en sommeil dans la Conquête ; vide = tous. */
        public List<String> suspendedTrees = new ArrayList<>();
        public boolean suspendInConquest = true;
        public boolean suspendItemBonuses = true;
        public boolean notifyPlayer = true;
    }

    // =====================================================================
    // Conquête
    // =====================================================================

    public static class ConquestSettings {
        // --- budget du camp ennemi ---
        public double budgetBase = 20.0;
        public double budgetGrowth = 0.15;
        public double floorGrowth = 0.25;
        public double teamDuo = 1.6;
        public double teamTrio = 2.1;
        public double teamExtra = 0.4;
        public int maxUnitsPerFloor = 40;
        // --- montée en puissance ---
        public double hpPerFortress = 0.1;
        public double damagePerFortress = 0.08;
        public int eliteFrom = 3;
        public double eliteChance = 5.0;
        public double eliteChancePerFortress = 2.0;
        public double eliteChanceMax = 30.0;
        public double eliteHpMult = 2.0;
        public double eliteDamageMult = 1.4;
        public int eliteSkillCount = 1;
        public int eliteSkillCountLate = 2;
        public int eliteSkillLateFrom = 6;
        public List<String> eliteSkills = new ArrayList<>();
        public double huntHpMult = 1.5;
        public double huntDamageMult = 1.2;
        public double cursedHp = 1.3;
        // --- boss ---
        public int bossEvery = 4;
        public double bossFortressHp = 1.5;
        public double promotedBossHpMult = 2.0;
        public int guardianSkillBase = 1;
        public int guardianSkillUp1 = 3;
        public int guardianSkillUp2 = 6;
        public List<String> guardianSkills = new ArrayList<>();
        public List<String> warlordSkills = new ArrayList<>();
        // --- objectifs d'étage ---
        public int weightClear = 6;
        public int weightAltar = 2;
        public int weightPrisoner = 1;
        public int weightElite = 2;
        public int weightTrap = 1;
        public int weightTimed = 1;
        public int timedBaseSeconds = 60;
        public int timedPerRoomSeconds = 15;
        public int altarWaves = 3;
        public double altarWaveBudget = 0.5;
        // --- carte ---
        public int weightCombat = 6;
        public int weightSanctuary = 2;
        public int weightTreasure = 2;
        public int weightMerchant = 1;
        public int weightCursed = 1;
        public int weightCamp = 1;
        public int weightPact = 1;
        public int weightEvent = 1;
        public double merchantThreat = 0.5;
        public double cursedThreat = 1.5;
        /** {@code majority} ou {@code host}. */
        public String voteRule = "majority";
        public int voteSeconds = 20;
        // --- bonus des nœuds ---
        public double bonusCombatPr = 0.10;
        public int bonusSanctuaryRerolls = 1;
        public double bonusTreasurePr = 0.15;
        public int bonusMerchantDiscount = 15;
        public double bonusCursedPr = 0.25;
        public int bonusBossLives = 1;
        public int endKeyPerTreasure = 1;
        public int endShardPerCursed = 1;
        public int endRelicPerWarlord = 1;
        // --- équipe ---
        public int lives = 3;
        public int reviveSeconds = 30;
        /** Part (en %) du butin payée à l'encaissement / à la défaite. */
        public int payCashOut = 100;
        public int payGameOver = 40;
        public int topSize = 10;
        // --- pactes, prisonniers, recoin ---
        public int pactChoices = 3;
        public int pactPrSmall = 20;
        public int pactPrBig = 50;
        public int prisonerMerchant = 3;
        public int prisonerScout = 3;
        public int prisonerInstructor = 2;
        public int prisonerBonesetter = 2;
        public int prisonerInstructorXp = 50;
        public int nookMerchantChance = 30;
        public int nookLevel2 = 3;
        public int nookLevel3 = 6;
        // --- némésis ---
        public int nemesisFrom = 2;
        public int nemesisChance = 25;
        public double nemesisHpMult = 2.0;
        public double nemesisDamageMult = 1.3;
        public int nemesisKillPr = 30;
        public int nemesisScrapPr = 5;
        // --- butin ---
        public double lootPrRatio = 1.0;
        public int sealChance = 5;
        public int jarSealChance = 10;
        // --- étendards ---
        public int xpFortress = 20;
        public int xpPerFortress = 5;
        public int xpWarlord = 50;
        public int xpStop = 10;
        public int reliefStart = 1;
        public int reliefEvery = 3;
        public int reliefMax = 2;
        // --- musique ---
        public boolean musicEnabled = true;
        /** {@code team} (thème commun) ou {@code player}. */
        public String musicMode = "team";
        // --- compat ---
        public boolean pmmoIgnoreRequirements = true;
        public PstSettings passiveSkillTree = new PstSettings();
        // --- surcharges JSON libres (null = défauts du code) ---
        public JsonArray arenas;
        public JsonObject banners;
        public JsonObject barrels;
        public JsonObject blessings;
        public JsonObject chestChances;
        public JsonObject events;
        public JsonObject layout;
        public JsonObject loot;
        public JsonObject mageSpells;
        public JsonObject rooms;
        public JsonObject shops;
        public JsonObject themes;
        public JsonObject warlord;

        void normalize() {
            if (eliteSkills == null) eliteSkills = new ArrayList<>();
            if (guardianSkills == null) guardianSkills = new ArrayList<>();
            if (warlordSkills == null) warlordSkills = new ArrayList<>();
            if (passiveSkillTree == null) passiveSkillTree = new PstSettings();
        }
    }

    // =====================================================================
    // Faille
    // =====================================================================

    /** Article du marchand du Vide : objet, quantité, prix et réglage de stock. */
    public static class MerchantItem {
        public String item;
        public int count = 1;
        public int price = 0;
        /** &gt; 0 = stock partagé, 0 = limite par joueur, &lt; 0 = total du run. */
        public int stock = 0;

        public MerchantItem() {}

        public MerchantItem(String item, int count, int price, int stock) {
            this.item = item;
            this.count = count;
            this.price = price;
            this.stock = stock;
        }
    }

    /** Entrée pondérée des compétences du Titan : nom, poids, phase minimale. */
    public static class TitanSkillEntry {
        public String skill;
        public int weight = 1;
        public int phase = 1;
    }

    public static class RiftSettings {
        // --- île et lancement ---
        public int islandRadius = 24;
        /** Plan d'île personnalisé (nom de fichier), vide = plan du mod. */
        public String islandPlan = "";
        /** Id de forteresse, {@code random}, ou vide (forme par défaut). */
        public String fortress = "";
        public int startDelaySeconds = 10;
        public int interludeSeconds = 15;
        public int endPauseSeconds = 30;
        public int reviveSeconds = 15;
        public double skyRiftYaw = 0.0;
        public boolean monstersAttackBuildings = true;
        public int ruinRepairPercent = 50;
        public Map<String, String> blockSwaps;
        // --- porte de la faille ---
        public double openingSpeed = 1.0;
        public double shakeIntensity = 1.0;
        public boolean showTitle = true;
        // --- récompenses ---
        public int emeraldMin = 1;
        public int emeraldMax = 3;
        public int amethystDropChance = 10;
        public int amethystDropMax = 2;
        public int shardsPerPlayer = 3;
        public int rewardReliquaries = 1;
        public int riftChests = 3;
        public int topPr1 = 300, topPr2 = 200, topPr3 = 100;
        public int topReliq1 = 3, topReliq2 = 2, topReliq3 = 1;
        public int topShards1 = 10, topShards2 = 6, topShards3 = 3;
        // --- siège ---
        public boolean siegeEnabled = true;
        public int siegeRadius = 40;
        public int siegeAssaults = 3;
        public int siegeBudget = 20;
        public int siegeGrowthPercent = 25;
        public int siegeCalmSeconds = 45;
        public boolean siegeSpecialOn = true;
        public int siegeSpecialChance = 20;
        public boolean siegeBossOn = true;
        public int calmBonusSolo = 30;
        public int calmBonusDuo = 15;
        public int reinforceSeconds = 30;
        // --- catalyseurs et cœur ---
        public int catalysts = 3;
        public double catalystHp = 300.0;
        public int catalystGuardMin = 2;
        public int catalystGuardMax = 4;
        public int catalystGuardBoostPercent = 15;
        public int catalystRegenRadius = 24;
        public double catalystRegenPercent = 2.0;
        public double coreHp = 600.0;
        // --- contre-attaque ---
        public boolean counterSpecialOn = true;
        public int counterSpecialChance = 30;
        public boolean counterBossOn = true;
        // --- îlots ---
        public boolean isletsEnabled = true;
        public int isletGap = 20;
        public boolean isletMine = true;
        public String isletMineSide = "north";
        public boolean isletAltar = true;
        public String isletAltarSide = "west";
        public boolean isletMerchant = true;
        public String isletMerchantSide = "northwest";
        public boolean isletChest = true;
        public int mainDepositShare = 50;
        public int mineRegrow = 50;
        public int mineRegrowMiner = 100;
        public boolean mineGuards = true;
        public int mineGuardsPerPoint = 2;
        public List<String> mineGuardMobs = new ArrayList<>(List.of("minecraft:zombie", "minecraft:skeleton"));
        // --- autel de l'îlot ---
        public int altarCaptureSeconds = 30;
        public int altarRetakeSeconds = 45;
        public int altarRampartPct = 10;
        public int altarArsenalPct = 10;
        public int altarProsperityPct = 10;
        public int altarRaidSize = 6;
        public List<String> altarRaidMobs = new ArrayList<>(List.of("minecraft:zombie", "minecraft:skeleton", "minecraft:spider"));
        // --- îlot coffre ---
        public int chestGap = 20;
        public int chestCalmMin = 1;
        public int chestCalmMax = 3;
        public int chestGuardMin = 2;
        public int chestGuardMax = 4;
        /** Gardien du coffre ; null = gardien intégré. */
        public HordeEntity chestGuardian;
        /** Élites du coffre ; null = élites intégrées, vide = aucune. */
        public List<HordeEntity> chestElites;
        // --- ponts et brise-ponts ---
        public int bridgeWood = 16;
        public int bridgeStone = 16;
        public int bridgeSegmentHp = 200;
        public int bridgeRepairStone = 4;
        public boolean breakerEnabled = true;
        public int breakerMin = 1;
        public int breakerPer = 2;
        public int breakerMax = 4;
        public int breakerHp = 40;
        public int breakerGnawSeconds = 20;
        // --- engins ---
        public int ballistaInterval1 = 20;
        public int ballistaInterval2 = 12;
        public int ballistaReload1 = 100;
        public int ballistaReload2 = 60;
        public int catapultReload1 = 160;
        public int catapultReload2 = 100;
        public boolean catapultTowerUnlimited = false;
        // --- marchand du Vide ---
        @SerializedName(value = "merchant_calm", alternate = {"merchantCalm"})
        public int merchantCalm = 1;
        @SerializedName(value = "merchant_limit", alternate = {"merchantLimit"})
        public int merchantLimit = 3;
        /** Articles ; null = articles intégrés (prix/stock de merchant_prices/merchant_stock). */
        @SerializedName(value = "merchant_items", alternate = {"merchantItems"})
        public List<MerchantItem> merchantItems;
        @SerializedName(value = "merchant_prices", alternate = {"merchantPrices"})
        public List<Integer> merchantPrices;
        @SerializedName(value = "merchant_stock", alternate = {"merchantStock"})
        public List<Integer> merchantStock;
        // --- cinématique de la forteresse ---
        public boolean fortressCine = true;
        public int fortressCineSeconds = 20;
        public boolean fortressCineSkippable = true;
        public int fortressCineSpeed = 60;
        public String fortressCineTitle = "";
        // --- Titan ---
        public boolean titanEnabled = true;
        /** Entité du Titan (id ou entité perso) ; vide = entité par défaut. */
        public String titanEntity = "";
        public double titanHp = 2000.0;
        public double titanScale = 4.0;
        public int titanGap = 20;
        public int titanPrBonus = 100;
        public double titanDamageCapPercent = 2.0;
        public int titanWindowSeconds = 10;
        public double titanWindowCapPercent = 15.0;
        public boolean titanCine = true;
        public int titanCineSeconds = 12;
        public boolean titanCineSkippable = true;
        public boolean titanCineSounds = true;
        public String titanCineName = "";
        public String titanCineSub = "";
        public boolean titanBossOn = true;
        public boolean titanSpecialOn = true;
        public int titanSpecialChance = 20;
        public int titanWaveBase = 4;
        public int titanWaveInterval = 30;
        public int titanWaveCap = 24;
        public int titanCrystals = 4;
        public float titanCrystalHp = CustomSkillData.CRYSTAL_HP;
        public int titanCrystalPercent = 10;
        public int titanCrystalStunBonus = 4;
        /** Compétences pondérées ; null = liste par défaut. */
        public List<TitanSkillEntry> titanSkills;
        /** Surcharges JSON par nom de compétence. */
        public Map<String, JsonObject> skillOverrides;
        /** Animations par type/nom de compétence ; null ou vide = préréglage du boss. */
        public Map<String, String> titanAnimations;
        // valeurs des compétences titan (remplacées par la compétence de la liste)
        public int meteorBase = CustomSkillData.METEORS_BASE;
        public int meteorPerPlayer = CustomSkillData.METEORS_PER_PLAYER;
        public double meteorDamage = CustomSkillData.METEORS_DAMAGE;
        public double meteorRadius = CustomSkillData.METEORS_RADIUS;
        public double meteorSize = CustomSkillData.METEORS_SIZE;
        public int meteorDelay = CustomSkillData.METEORS_DELAY;
        public int meteorFall = CustomSkillData.METEORS_FALL;
        public String meteorBlocks = CustomSkillData.METEORS_BLOCKS;
        public String meteorTrail = CustomSkillData.METEORS_TRAIL;
        public boolean meteorCrater = CustomSkillData.METEORS_CRATER;
        public int meteorBolideEvery = CustomSkillData.METEORS_BOLIDE_EVERY;
        public double titanTrackingDamage = CustomSkillData.TRACKING_DAMAGE;
        public double titanLavaDamage = CustomSkillData.LAVA_DAMAGE;
        public double titanGiantDamage = CustomSkillData.GIANT_DAMAGE;
        public double titanGiantRadius = CustomSkillData.GIANT_RADIUS;
        public double titanStompDamage = CustomSkillData.STOMP_DAMAGE;
        public int titanRockHits = CustomSkillData.ROCK_HITS;
        public double titanRockDamage = CustomSkillData.ROCK_DAMAGE;
        public double titanBeamDamage = CustomSkillData.BEAM_DAMAGE;
        public boolean titanCharge = true;
        public int titanChargeInterval = CustomSkillData.CHARGE_INTERVAL;
        public int titanChargeStun = CustomSkillData.CHARGE_STUN;
        public int titanChargeMelee = CustomSkillData.CHARGE_MELEE;
        public double titanChargeDamage = CustomSkillData.CHARGE_DAMAGE;
        public double titanChargeReach = CustomSkillData.CHARGE_REACH;
        public double titanMeleeDamage = CustomSkillData.CHARGE_MELEE_DAMAGE;
        public double titanChargeCapPercent = CustomSkillData.CHARGE_CAP_PERCENT;
        public boolean titanIslandBreak = CustomSkillData.CHARGE_ISLAND_BREAK;
        public int titanBreakDepth = CustomSkillData.CHARGE_BREAK_DEPTH;
        public boolean titanBreakOrganic = true;
        public int titanMonolithDamage = CustomSkillData.FIST_DAMAGE;
        public float titanBuildDamage = CustomSkillData.BUILDING_DAMAGE;
        public double titanBuildRadius = CustomSkillData.BUILDING_RADIUS;
        public String titanAvatarEntity = CustomSkillData.AVATARS_ENTITY;
        public int titanAvatarMax = CustomSkillData.AVATARS_MAX;
        public double titanAvatarHp = CustomSkillData.AVATARS_HP;
        public int titanAvatarPercent = CustomSkillData.AVATARS_PERCENT;
        /** Équipement imposé aux avatars (emplacement → objet) ; null = aucun. */
        public JsonObject titanAvatarEquipment;
        /** Butin des avatars ; null = aucun. */
        public List<LootEntry> titanAvatarLoot;
    }
}
