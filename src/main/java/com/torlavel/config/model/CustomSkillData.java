package com.torlavel.config.model;

/**
 * Fiche d'une compétence ({@code customSkills} de la config) : son nom, son type (qui pilote le
 * comportement) et ses réglages. Un réglage commun nul ou négatif laisse le défaut de la
 * compétence ; les champs {@code t*} règlent les compétences du Titan ({@code titan_*}) et partent
 * des valeurs par défaut de la Faille.
 */
public class CustomSkillData {

    // Défauts des compétences du Titan, partagés avec RiftSettings.
    static final int METEORS_BASE = 2, METEORS_PER_PLAYER = 1, METEORS_DELAY = 60, METEORS_FALL = 30,
            METEORS_BOLIDE_EVERY = 5;
    static final double METEORS_DAMAGE = 12.0, METEORS_RADIUS = 4.0, METEORS_SIZE = 3.0;
    static final String METEORS_BLOCKS = "magma_block=4,blackstone=1", METEORS_TRAIL = "flame";
    static final boolean METEORS_CRATER = true;
    static final double TRACKING_DAMAGE = 10.0, LAVA_DAMAGE = 6.0, GIANT_DAMAGE = 24.0, GIANT_RADIUS = 6.0,
            STOMP_DAMAGE = 10.0, ROCK_DAMAGE = 12.0, BEAM_DAMAGE = 10.0;
    static final int ROCK_HITS = 3;
    static final int CHARGE_INTERVAL = 60, CHARGE_STUN = 8, CHARGE_MELEE = 6, CHARGE_BREAK_DEPTH = 6;
    static final double CHARGE_DAMAGE = 14.0, CHARGE_REACH = 12.0, CHARGE_MELEE_DAMAGE = 16.0,
            CHARGE_CAP_PERCENT = 8.0;
    static final boolean CHARGE_ISLAND_BREAK = true;
    static final int FIST_DAMAGE = 20;
    static final float BUILDING_DAMAGE = 20f;
    static final double BUILDING_RADIUS = 4.0;
    static final String AVATARS_ENTITY = "minecraft:wither_skeleton";
    static final int AVATARS_MAX = 6, AVATARS_PERCENT = 5;
    static final double AVATARS_HP = 60.0;
    static final float CRYSTAL_HP = 80f;

    /** Nom par lequel hordes et créatures citent la compétence. */
    public String skillName;
    /** Type (ex. {@code fireball}, {@code summon}, {@code titan_meteors}). */
    public String skillType;

    // --- réglages communs (0 = défaut de la compétence) ---
    /** Recharge, en secondes. */
    public int cooldown;
    /** Portée de lancement, en blocs. */
    public double range;
    public double damage;
    public double radius;
    /** Durée, en secondes. */
    public int duration;
    public int count;
    /** Effet (id vanilla sans espace de noms, ex. {@code slowness}). */
    public String effect;
    public int amplifier;
    /** Entité invoquée (id ou créature perso). */
    public String entity;

    // --- compétences du Titan ---
    public int tMeteorsBase = METEORS_BASE;
    public int tMeteorsPerPlayer = METEORS_PER_PLAYER;
    public double tMeteorsDamage = METEORS_DAMAGE;
    public double tMeteorsRadius = METEORS_RADIUS;
    public double tMeteorsSize = METEORS_SIZE;
    public int tMeteorsDelay = METEORS_DELAY;
    public int tMeteorsFall = METEORS_FALL;
    /** Blocs des météores, {@code id=poids} séparés par des virgules ; vide = ceux de la Faille. */
    public String tMeteorsBlocks = METEORS_BLOCKS;
    /** Traînée : {@code flame}, {@code soul} ou {@code smoke}. */
    public String tMeteorsTrail = METEORS_TRAIL;
    public boolean tMeteorsCrater = METEORS_CRATER;
    public int tMeteorsBolideEvery = METEORS_BOLIDE_EVERY;
    public double tTrackingDamage = TRACKING_DAMAGE;
    public double tLavaDamage = LAVA_DAMAGE;
    public double tGiantDamage = GIANT_DAMAGE;
    public double tGiantRadius = GIANT_RADIUS;
    public double tStompDamage = STOMP_DAMAGE;
    public int tRockHits = ROCK_HITS;
    public double tRockDamage = ROCK_DAMAGE;
    public double tBeamDamage = BEAM_DAMAGE;
    public int tChargeInterval = CHARGE_INTERVAL;
    public int tChargeStun = CHARGE_STUN;
    public int tChargeMelee = CHARGE_MELEE;
    public double tChargeDamage = CHARGE_DAMAGE;
    public double tChargeReach = CHARGE_REACH;
    public double tChargeMeleeDamage = CHARGE_MELEE_DAMAGE;
    public double tChargeCapPercent = CHARGE_CAP_PERCENT;
    public boolean tChargeIslandBreak = CHARGE_ISLAND_BREAK;
    public int tChargeBreakDepth = CHARGE_BREAK_DEPTH;
    public int tFistDamage = FIST_DAMAGE;
    public float tBuildingDamage = BUILDING_DAMAGE;
    public double tBuildingRadius = BUILDING_RADIUS;
    public String tAvatarsEntity = AVATARS_ENTITY;
    public int tAvatarsMax = AVATARS_MAX;
    public double tAvatarsHp = AVATARS_HP;
    public int tAvatarsPercent = AVATARS_PERCENT;
}
