/*
 * Runs one staged boss fight, held entirely in static fields, so only one Titan can exist at a
 * time. spawn must run first: it fills rs, the base position, max health, the boss bar and the
 * cinematic clock. tick is then fed the current server tick and steers everything else: the
 * emergence cinematic, health-based phases, the queue of telegraphed skills, the five-stage
 * charge, waves, thrown rocks and falling meteors. Damage reaches the Titan through the front-face
 * hitbox entities via hurtTitan and capDamage, and health is also cut directly by crystalDown and
 * onAvatarDeath. Meteors, rocks and pop effects are display entities tracked in METEORS, ROCKS, FX
 * and METEOR_IDS; scorched ground is queued in RESTORES. Both clear and onTitanDeath tear this
 * state down again.
 */
package com.torlavel.horde.rift;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarDefense;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.TitanAnimated;
import com.torlavel.entity.TitanHitboxEntity;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.kingdom.KingdomClaim;
import com.torlavel.horde.kingdom.KingdomDefenses;
import com.torlavel.horde.loot.HordeLootHandler;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.horde.skill.BossSkill;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.horde.spawn.CustomEntityRegistry;
import com.torlavel.horde.spawn.CustomEntitySpawner;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.ShakePacket;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Le Titan de la Faille : émergence mise en scène, compétences (fixes et tirées du vivier
 * configuré), charge, cristaux et fenêtres de vulnérabilité.
 *
 * Phases via la vie (75/50/25%) : compétences plus rapprochées, charges, vagues.
 */
final class RiftTitan {

    /**
     * Never instantiated. Every member is static and shared by all callers, which is why spawn
     * resets so many fields before a new fight.
     */
    private RiftTitan() {}

    /**
     * One generator shared by every random choice in the fight: target picks, jitter, block pools
     * and skill gaps.
     */
    private static final Random RNG = new Random();
    /**
     * Red dust marks danger zones: impact rings, the beam's telegraph line, charge rectangles and
     * melee circles.
     */
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1.0F, 0.15F, 0.2F), 1.4F);
    /**
     * Violet dust is used for the abyss and roar effects, and for tracking-meteor rings before
     * they lock.
     */
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.65F, 0.2F, 0.95F), 1.4F);
    /** Écart de base entre compétences (ticks) selon la phase. */
    private static final int[] GAP = {200, 170, 140, 110};

    /**
     * Null before spawn and after clear. After death it stays set while dead is true, so tick can
     * keep returning early.
     */
    private static LivingEntity titan;
    /**
     * Used by isTitan to recognise the boss, and passed to the relic system when the Titan dies.
     */
    private static UUID titanId;
    /**
     * Created in spawn and removed (and nulled) on death or clear. Callers check it for null
     * before touching it.
     */
    private static ServerBossEvent bar;

    /**
     * A telegraphed skill. draw runs every 4 ticks with the current tick until fireAt, then fire
     * runs exactly once and the entry leaves the queue.
     */
    private static final class Pending {
        /**
         * fireAt is an absolute server tick. draw receives that same clock, so effects can compute
         * their progress from a captured start tick.
         */
        long fireAt; String name; LongConsumer draw; Runnable fire;
        boolean window; // la compétence ouvre une fenêtre de vulnérabilité (cf. openWindow)
    }
    /**
     * Queue of telegraphed skills. tick only picks a new skill while fewer than two are queued,
     * the charge will not start until it is empty, and startCharge empties it.
     */
    private static final List<Pending> pending = new ArrayList<>();
    /** Avatars invoqués par le Titan. */
    private static final Set<UUID> avatars = new HashSet<>();

    /**
     * phase runs 0 to 3 from health fraction and indexes GAP and the phase titles. charge is 0
     * when idle, or stage 1 to 5 of the charge.
     */
    private static int phase, charge;
    /**
     * Set once the death path has run. It stops hurtTitan, entity, crystalDown and the skill flow.
     */
    private static boolean dead;
    /**
     * True from spawn until cinematic stage 5. While set, tick only runs meteors and the
     * cinematic, and hurtTitan refuses all damage.
     */
    private static boolean emerging;

    /** Cristaux (points faibles) et leur décalage {dx, dy} par rapport au Titan. */
    private static final List<UUID> crystals = new ArrayList<>();
    /**
     * Kept index-aligned with crystals; every removal or clear must touch both lists together.
     */
    private static final List<float[]> crystalOff = new ArrayList<>();

    /** Avancée vers l'avant selon la hauteur relative (Dévoreur uniquement). */
    private static double forward(double dy) {
        // Only that one entity class leans forward; every other Titan returns 0, so hitboxes and
        // crystals sit on a flat face.
        if (!(titan instanceof com.torlavel.entity.Devoreur)) return 0;
        double h = Math.max(1, titanHeight());
        // The lean grows linearly with height and is clamped to 0..1 of the body. For example, dy
        // at half height with scale 3 gives 0.5 × 2.8 × 3 = 4.2 blocks forward.
        return Math.max(0, Math.min(1.0, dy / h)) * 2.8 * rs.titanScale;
    }
    /**
     * Resting position, set in spawn. The charge moves away from it and back, and the cinematic
     * settles on it.
     */
    private static double baseX, baseY, baseZ;
    /**
     * Scaled health target from spawn. Phase thresholds, the boss bar and every percentage cut are
     * measured against it, not against the live attribute.
     */
    private static float maxHp;
    /**
     * Effective settings from TitanSkills.effective. Most methods read it without a null check, so
     * spawn must run before anything else.
     */
    private static HordeConfigMultiData.RiftSettings rs;
    /**
     * Siege radius passed to spawn. It sets the caster position, avatar spawn band and charge
     * geometry, and is the lower bound for several ranges taken against RiftManager.radius().
     */
    private static int siegeRadius;
    /**
     * Where the Titan's center stops during a charge, computed by startCharge from the sector
     * offset and the charge reach.
     */
    private static double chargeX, chargeTargetZ;
    private static int chargeSector; // secteur de la charge courante (centre/gauche/droite)
    private static int chargeCount;  // nombre de charges déjà effectuées (rotation du secteur)
    private static final Set<Integer> brokenSectors = new HashSet<>(); // secteurs déjà arrachés
    /**
     * Organic edge-break plan for the current charge. It is null when that mode is off or the
     * sector is already broken, in which case breakSector falls back to column collapse.
     */
    private static TitanIslandBreak bite;
    /** Dégâts encaissés pendant la charge courante. */
    private static float chargeDealt;
    /** Ticks d'étourdissement ajoutés par les cristaux brisés pendant la charge. */
    private static int stunBonus;

    /** Titan présent et pas encore mort. */
    static boolean active() { return titan != null && !dead; }

    /** Joue une pose d'animation (grand titan uniquement ; les autres ignorés). */
    private static void pose(com.torlavel.entity.TitanAnimated.Pose p, int ticks) {
        // Any other Titan entity silently ignores poses, so skills still work with plain vanilla
        // Titans.
        if (titan instanceof com.torlavel.entity.RiftTitanEntity d) d.playPose(p, ticks);
    }

    /**
     * Resolves a configured id: a custom entity's base type wins, otherwise the id itself is used,
     * with "minecraft:" added when there is no namespace (so "wither" becomes "minecraft:wither").
     * Blank, unparsable or unregistered ids all fall back to the same default type.
     */
    static EntityType<?> titanType(String id) {
        if (id == null || id.isBlank()) return EntityType.f_20460_;
        CustomEntityData custom = CustomEntityRegistry.get(id.trim());
        String rl = custom != null && custom.baseEntityType != null ? custom.baseEntityType : id.trim();
        ResourceLocation key = ResourceLocation.m_135820_(rl.contains(":") ? rl : "minecraft:" + rl);
        if (key != null && BuiltInRegistries.f_256780_.m_7804_(key)) return BuiltInRegistries.f_256780_.m_7745_(key);
        return EntityType.f_20460_;
    }

    /**
     * Charge rectangle {xMin, xMax, zMin, zMax}, rebuilt by each startCharge. It stays null until
     * the first charge, which crackTelegraph checks.
     */
    private static double[] zone;
    /** Coups au corps-à-corps (après la charge) : {x, z, tick d'impact}. */
    private static final List<double[]> strikes = new ArrayList<>();
    /**
     * All absolute server ticks, on the same clock as tick's now.
     */
    private static long nextSkillAt, emergeUntil, nextChargeAt, chargeAt, nextMeleeAt, nextWaveAt,
            windowUntil;
    /** Dégâts infligés au titan depuis l'ouverture de la fenêtre de vulnérabilité. */
    private static float windowDealt;
    /** Charge demandée au changement de phase ; Titan étourdi après l'impact de la charge. */
    private static boolean chargeDue, stunning;

    /** Demi-largeur du Titan (blocs), échelle comprise. */
    private static double halfWidth() {
        // Uses the configured type's base width, not the live entity, so it stays stable while the
        // scale layer applies. For example, width 1.4 at scale 10 gives 7 blocks.
        EntityType<?> t = titanType(rs.titanEntity);
        return (t != null ? t.m_20678_() : 1.4) * rs.titanScale * 0.5;
    }
    /** Hauteur du Titan (blocs), échelle comprise. */
    private static double titanHeight() {
        // Base height times scale; for example 2.7 at scale 10 gives 27 blocks. Hitbox rows, the
        // beam's eye height and the rock's throw point all derive from it.
        EntityType<?> t = titanType(rs.titanEntity);
        return (t != null ? t.m_20679_() : 2.7) * rs.titanScale;
    }

    /** Son de la mise en scène, si activé dans la config. */
    private static void sound(ServerLevel l, SoundEvent ev, float vol, float pitch) {
        // Sounds play at the Titan's base x/z but at the arena center height, so they stay audible
        // on the island.
        if (rs.titanCineSounds)
            l.m_5594_(null, BlockPos.m_274561_(baseX, RiftManager.CENTER.m_123342_(), baseZ),
                    ev, SoundSource.HOSTILE, vol, pitch);
    }
    private static void shakeAll(ServerLevel l, int ticks, float amp) {
        // Goes to every player in the level, spectators included.
        for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, ticks, amp);
    }

    private static boolean cineOn;
    private static boolean cineRise, cineNamed, cineRoar, cineAbyss, cineGrowl;
    /** Joueurs qui ont sauté la mise en scène. */
    private static final Set<UUID> cineSkipped = new HashSet<>();
    /** Multiplicateur de durée (secondes choisies / 12). */
    private static double cineF = 1.0;
    private static long cineStart;

    /**
     * Mise en scène de l'émergence : abysses, montée hors de terre, cri, nom, puis
     * mise en jeu du Titan.
     */
    private static void cineTick(ServerLevel l, long now) {
        // Stage start times scale with cineF. At cineF 1 they are 40/80/160/200/240 ticks; at the
        // 6-second default (cineF 0.5) they are 20/40/80/100/120.
        long t = now - cineStart;
        double f = cineF;
        long tAbyss = (long) (40 * f);   // 1 : abysses
        long tRise  = (long) (80 * f);   // 2 : le Titan sort de terre
        long tRoar  = (long) (160 * f);  // 3 : cri + onde
        long tName  = (long) (200 * f);  // 4 : nom
        long tEnd   = (long) (240 * f);  // 5 : mise en jeu
        double hw = halfWidth();
        double ht = titanHeight();
        BlockPos c = RiftManager.CENTER;

        // 1) Abysses : particules qui montent, secousses croissantes.
        if (t >= tAbyss && t < tRise) {
            // Progress 0..1 through the abyss stage. It raises the particle count from 6 up to 19
            // per burst and the shake strength from 0.3 to 1.0.
            double p = (double) (t - tAbyss) / Math.max(1, tRise - tAbyss);
            // Each one-shot flag is reset in spawn, so every sound and pose fires once per
            // emergence.
            if (!cineAbyss) { cineAbyss = true; sound(l, SoundEvents.f_215781_, 8, 0.4F); }
            // Exact equality: it fires once at the midpoint tick, so it relies on tick being fed
            // every consecutive tick.
            if (t == tAbyss + (tRise - tAbyss) / 2)
                sound(l, SoundEvents.f_11848_.m_203334_(), 6, 0.6F);
            if (t % 2 == 0) {
                for (int i = 0; i < 6 + (int) (14 * p); i++) {
                    double x = baseX + (RNG.nextDouble() - 0.5) * (hw * 2 + 30);
                    double z = baseZ + (RNG.nextDouble() - 0.5) * (hw * 2 + 30);
                    l.m_8767_(VIOLET, x, c.m_123342_() - 3 + RNG.nextDouble() * 6, z, 1, 0, 0.2, 0, 0.02);
                }
            }
            if (t % 8 == 0) shakeAll(l, 10, (float) (0.3 + 0.7 * p));
        }

        // 2) Émergence : le Titan monte de 90 blocs sous terre jusqu'à sa position.
        if (t >= tRise && t < tRoar) {
            // Rise progress 0..1. The Titan is moved every tick of this stage, starting 90 blocks
            // under its base.
            double p = (double) (t - tRise) / Math.max(1, tRoar - tRise);
            // On the first rise tick the long effect applied in spawn is removed, so that the
            // Titan can be seen as it comes up.
            if (!cineRise) {
                cineRise = true;
                titan.m_21195_(MobEffects.f_19609_); // fin de l'effet posé à l'apparition
                titan.m_146915_(true);
                sound(l, SoundEvents.f_12008_, 10, 0.3F);
            }
            // Grondement à mi-montée.
            if (!cineGrowl && p > 0.5) { cineGrowl = true; sound(l, SoundEvents.f_11894_, 10, 0.4F); }
            // Montée en ease-out depuis sous terre.
            double e = 1 - Math.pow(1 - p, 3);
            titan.m_6034_(baseX, baseY - 90.0 + 90.0 * e, baseZ);
            if (t % 3 == 0) {
                // Gerbe de terre autour de l'émergence.
                double sy = titan.m_20186_() + ht * 0.8;
                for (int i = 0; i < 8; i++) {
                    double x = baseX + (RNG.nextDouble() - 0.5) * hw * 1.6;
                    l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                                    Blocks.f_50075_.m_49966_()), x, sy, baseZ - hw * 0.5, 3, 1.0, 0.3, 1.0, 0.05);
                }
                l.m_8767_(ParticleTypes.f_123810_, baseX, titan.m_20186_() + ht * 0.92,
                        baseZ - hw * 0.4, 6, hw * 0.15, 0.5, 0.3, 0.02);
            }
            // Steady shake every 5 ticks, each lasting 8 ticks, so it reads as continuous.
            if (t % 5 == 0) shakeAll(l, 8, 1.1F);
        }
        // Une fois la montée finie, le Titan est remis à sa hauteur s'il est resté plus bas.
        if (t >= tRoar && cineRise && titan.m_20186_() < baseY) titan.m_6034_(baseX, baseY, baseZ);

        // 3) Cri : pose, sons et anneau qui s'étend.
        if (t >= tRoar && t < tName) {
            // The roar shake is sent once but lasts the whole roar stage (tName − tRoar ticks).
            if (!cineRoar) {
                cineRoar = true;
                pose(com.torlavel.entity.TitanAnimated.Pose.ROAR, 70);
                sound(l, SoundEvents.f_12363_, 12, 0.5F);
                sound(l, SoundEvents.f_12563_, 10, 0.5F);
                shakeAll(l, (int) (tName - tRoar), 1.8F);
            }
            if (t % 2 == 0) {
                // The ring must reach past the Titan and the whole siege area, so its final radius
                // is the Titan distance plus the radius plus 20. It grows linearly across the roar
                // stage.
                double reach = distance(rs, siegeRadius) + siegeRadius + 20;
                double r = (double) (t - tRoar) / Math.max(1, tName - tRoar) * reach;
                for (int i = 0; i < 140; i++) {
                    double a = Math.PI * 2 * i / 140;
                    l.m_8767_(VIOLET, baseX + Math.cos(a) * r, c.m_123342_() + 1.2,
                            baseZ + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
        }

        // 4) Nom et sous-titre à l'écran.
        if (t >= tName && !cineNamed) {
            cineNamed = true;
            for (ServerPlayer p : l.m_6907_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10,
                        Math.max(20, (int) (tEnd - tName - 20)), 10));
                // A blank or missing configured subtitle falls back to the translated default.
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("\u00a77"
                        + ((rs.titanCineSub == null || rs.titanCineSub.isBlank())
                        ? WSLang.t("rift.t.cine_sub") : rs.titanCineSub))));
                // Title priority: configured name, then the Titan type's display name in
                // uppercase, then the translated default.
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("\u00a75\u00a7l"
                        + ((rs.titanCineName == null || rs.titanCineName.isBlank())
                        ? (titan != null ? titan.m_6095_().m_20676_().getString().toUpperCase(java.util.Locale.ROOT)
                        : WSLang.t("rift.t.cine_name")) : rs.titanCineName))));
                // First time the bar is shown, so players see it together with the title.
                if (bar != null) bar.m_6543_(p);
            }
        }

        // 5) Mise en jeu : le Titan devient vulnérable, les joueurs retrouvent leurs mouvements.
        if (t >= tEnd) {
            // This block runs only once: clearing emerging makes tick stop calling cineTick.
            emerging = false;
            titan.m_20331_(false);
            titan.m_146915_(false);
            titan.m_6034_(baseX, baseY, baseZ);
            for (ServerPlayer p : l.m_6907_()) {
                p.m_21195_(MobEffects.f_19597_);
                p.m_21195_(MobEffects.f_19603_);
                p.m_21195_(MobEffects.f_19606_);
                // Fin de la cinématique côté client, sauf pour ceux qui l'ont déjà passée.
                if (cineOn && !cineSkipped.contains(p.m_20148_()))
                    com.torlavel.network.NetworkHandler.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> p),
                            new com.torlavel.network.TitanCinePackets.Cine(
                                    false, 0, 0, 0, 0, false));
            }
            // Order matters: spawnHitboxes calls clearHitboxes, which also wipes crystals, so
            // crystals must be spawned after it.
            spawnHitboxes(l);
            spawnCrystals(l);
            // First skill comes 5 seconds after the reveal.
            nextSkillAt = now + 100;
            announce(l, "\u00a75\u00a7l\u2694 " + WSLang.t("rift.t.seen"));
            if (rs.titanAvatarMax > 0) summonAvatars(l);
        }
    }

    /** « Passer » côté joueur : fin de sa cinématique et de ses effets. */
    static void cineSkip(ServerPlayer p) {
        // The set's add returns false on a repeat, so each player can skip only once, and only
        // while a cinematic is running.
        if (!emerging || !cineOn || !cineSkipped.add(p.m_20148_())) return;
        p.m_21195_(MobEffects.f_19597_);
        p.m_21195_(MobEffects.f_19603_);
        p.m_21195_(MobEffects.f_19606_);
        com.torlavel.network.NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> p),
                new com.torlavel.network.TitanCinePackets.Cine(
                        false, 0, 0, 0, 0, false));
    }

    /** Hit-boxes : grille d'entités sur la face avant du Titan, qui reportent les coups sur lui. */
    private static final List<UUID> hitboxes = new ArrayList<>();

    /**
     * Builds a grid of forwarding entities at the Titan's position; placeHitboxes then spreads
     * them. For example, half-width 7 and height 27 give ceil(14/8) = 2 columns by ceil(27/8) = 4
     * rows, so 8 hitboxes. The grid is capped at 12 columns and 6 rows, with height capped at 48.
     */
    private static void spawnHitboxes(ServerLevel l) {
        clearHitboxes(l);
        double hw = halfWidth();
        int cols = (int) Math.max(1, Math.min(12, Math.ceil(2 * hw / 8.0)));
        double height = titan.m_20206_();
        int rows = (int) Math.max(1, Math.min(6, Math.ceil(Math.min(height, 48) / 8.0)));
        for (int i = 0; i < cols * rows; i++) {
            TitanHitboxEntity h = ModEntities.TITAN_HITBOX.get().m_20615_(l);
            // A failed creation leaves a smaller list, and placeHitboxes derives the row count
            // from the list size.
            if (h == null) continue;
            h.m_7678_(titan.m_20185_(), titan.m_20186_(), titan.m_20189_(), 0, 0);
            l.m_7967_(h);
            hitboxes.add(h.m_20148_());
        }
        placeHitboxes(l);
    }

    /** Replace les hit-boxes (pas de 8 blocs) et les cristaux autour du Titan. */
    private static void placeHitboxes(ServerLevel l) {
        // Called every tick while the Titan moves during a charge, so the face follows it.
        if (titan == null || hitboxes.isEmpty()) return;
        double hw = halfWidth();
        int cols = (int) Math.max(1, Math.min(12, Math.ceil(2 * hw / 8.0)));
        // Rows come from the stored count, so a change in width since spawn only shifts the grid.
        int rows = Math.max(1, hitboxes.size() / cols);
        // The Titan faces the arena (yaw 180), so its front face is its center z minus half its
        // width.
        double front = titan.m_20189_() - hw;
        int k = 0;
        for (UUID id : hitboxes) {
            Entity h = l.m_8791_(id);
            // Column and row are taken before the null check, so an unloaded hitbox keeps its slot
            // and does not shift the others.
            int col = k % cols, row = k / cols;
            k++;
            if (h == null) continue;
            // Starts 4 blocks in from the left edge and steps at most 8 blocks. For example,
            // half-width 7 with 2 columns steps min(8, 6/1) = 6, giving offsets −3 and +3.
            double x = titan.m_20185_() - hw + 4 + col * Math.min(8, (2 * hw - 8) / Math.max(1, cols - 1));
            if (cols == 1) x = titan.m_20185_();
            // Rows stack every 8 blocks, and each row leans forward by the amount at its
            // mid-height.
            h.m_6034_(x, titan.m_20186_() + row * 8, front + 4 - forward(row * 8 + 4));
        }
        placeCrystals(l);
    }

    private static void clearCrystals(ServerLevel l) {
        // Iterates a copy because the list is cleared right after.
        for (UUID id : new ArrayList<>(crystals)) {
            Entity e = l.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        crystals.clear();
        crystalOff.clear();
    }

    private static void clearHitboxes(ServerLevel l) {
        clearCrystals(l); // cristaux effacés avec les hit-boxes
        for (UUID id : new ArrayList<>(hitboxes)) {
            Entity h = l.m_8791_(id);
            if (h != null) h.m_146870_();
        }
        hitboxes.clear();
    }

    /** Coups reçus par les hit-boxes, reportés sur le Titan (jamais pendant l'émergence). */
    static boolean hurtTitan(DamageSource source, float amount) {
        // Returns false without damage while the Titan is absent, dead or emerging, so hits during
        // the cinematic do nothing.
        if (titan == null || dead || !titan.m_6084_() || emerging) return false;
        titan.f_19802_ = 0; // les hit-boxes contournent le compteur d'invulnérabilité
        // The result is the Titan's own hurt result, so its damage handling still applies.
        return titan.m_6469_(source, amount);
    }

    /**
     * Null once the Titan is dead or gone, so callers cannot target a corpse.
     */
    static LivingEntity entity() { return titan != null && !dead && titan.m_6084_() ? titan : null; }

    static boolean isDead() { return dead; }
    static boolean isTitan(Entity e) { return titanId != null && e.m_20148_().equals(titanId); }
    static float maxHp() { return maxHp; }

    private static double dmgMul() { return com.torlavel.horde.difficulty.HordeDifficulty.bossDamageMult(); }

    /** Distance Titan↔centre = rayon + écart + demi-largeur du Titan, au moins 30 blocs. */
    static double distance(HordeConfigMultiData.RiftSettings rs, int sr) {
        EntityType<?> t = titanType(rs.titanEntity);
        double w = t != null ? t.m_20678_() : 1.4;
        return Math.max(30.0, sr + Math.max(4, rs.titanGap) + w * rs.titanScale * 0.5);
    }

    /**
     * Resets the fight state, creates the Titan buried 90 blocks under its base, and starts the
     * cinematic clock. It has a single return and it returns true.
     */
    static boolean spawn(ServerLevel l, HordeConfigMultiData.RiftSettings settings, int players, int sr) {
        // Derived settings are kept in rs; spawn itself still reads a few values straight from
        // settings.
        rs = TitanSkills.effective(settings);
        TitanSkills.reset();
        siegeRadius = sr;
        // Only part of the state is reset here; the charge, cinematic and timer fields follow
        // further down.
        dead = false; phase = 0; pending.clear(); avatars.clear();
        EntityType<?> type = titanType(settings.titanEntity);
        // If the configured type does not produce a Mob, the default type is used instead.
        Mob mob = type.m_20615_(l) instanceof Mob m ? m : EntityType.f_20460_.m_20615_(l);
        // The Titan stands on the center's x line, south of it by distance(), and 8 blocks below
        // the center height.
        baseX = RiftManager.CENTER.m_123341_() + 0.5;
        baseZ = RiftManager.CENTER.m_123343_() + distance(settings, sr) + 0.5;
        baseY = RiftManager.CENTER.m_123342_() - 8;
        // Example: titanHp 2000 with 3 players gives 2000 × (1 + 1.2) = 4400, then the difficulty
        // multiplier is applied.
        maxHp = (float) (settings.titanHp * (1 + 0.6 * Math.max(0, players - 1))
                * com.torlavel.horde.difficulty.HordeDifficulty.bossHealthMult());
        mob.m_21557_(true); // sans IA : seul le code le déplace
        mob.m_20242_(true); mob.f_19794_ = true;
        mob.m_21530_();
        mob.m_20331_(true); // invulnérable pendant l'émergence
        // Attribute bases are set only when the entity has them, so odd entity types do not throw.
        if (mob.m_21051_(Attributes.f_22276_) != null) mob.m_21051_(Attributes.f_22276_).m_22100_(maxHp);
        if (mob.m_21051_(Attributes.f_22278_) != null) mob.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        mob.m_21153_(maxHp);
        mob.m_6593_(Component.m_237113_("\u00a75\u00a7l" + WSLang.t("rift.t.name")));
        mob.m_20340_(false);
        mob.getPersistentData().m_128379_("ws_rift_titan", true);
        com.torlavel.compat.PehkuiCompat.setScale(mob, settings.titanScale);
        mob.m_7678_(baseX, baseY - 90.0, baseZ, 180, 0); // enfoui : monte à l'émergence
        mob.m_5616_(180); mob.f_20883_ = 180; // tête et corps tournés vers le centre
        // Very long, hidden effect, removed at the start of the rise stage in cineTick.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100000, 0, false, false));
        l.m_7967_(mob);
        titan = mob; titanId = mob.m_20148_();
        emerging = true;
        cineOn = settings.titanCine;
        // Configured seconds are clamped to 4..40 and divided by 12. With the cinematic off, 6
        // seconds is used (cineF 0.5). Example: 18 seconds gives 1.5, so the reveal ends at tick
        // 360.
        cineF = (cineOn ? Math.max(4, Math.min(40, settings.titanCineSeconds)) : 6) / 12.0;
        // Taken from the server tick count: the clock tick's now must use for cineTick timing to
        // line up.
        cineStart = l.m_7654_().m_129921_();
        // Matches tEnd in cineTick.
        emergeUntil = cineStart + (long) (240 * cineF);
        cineGrowl = false; cineAbyss = false; cineRoar = false; cineNamed = false; cineRise = false;
        cineSkipped.clear();
        charge = 0; chargeDue = false; stunning = false; strikes.clear(); chargeDealt = 0;
        stunBonus = 0; chargeCount = 0; brokenSectors.clear(); bite = null;
        nextWaveAt = Long.MAX_VALUE; // vagues lancées à l'entrée en phase 2
        // Example: interval 30 and cineF 1 give the first timed charge at cineStart + 240 + 600
        // ticks. Phase changes can still request one earlier through chargeDue.
        nextChargeAt = cineStart + (long) (240 * cineF) + Math.max(10, settings.titanChargeInterval) * 20L;
        bar = new ServerBossEvent(Component.m_237113_("\u00a75\u00a7l" + WSLang.t("rift.t.name")),
                net.minecraft.world.BossEvent.BossBarColor.PURPLE,
                net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_10);
        bar.m_142711_(1.0f);
        com.torlavel.network.BossBarMetaPacket.announce(
                l.m_7654_(), bar.m_18860_(), mob, "", 0);
        // Players are held still by strong, hidden effects for the cinematic plus one second; they
        // are removed at stage 5 or by cineSkip.
        if (cineOn) {
            int dur = (int) (240 * cineF);
            for (ServerPlayer p : l.m_6907_()) {
                if (p.m_5833_()) continue;
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur + 20, 9, false, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, dur + 20, 128, false, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur + 20, 4, false, false));
                com.torlavel.network.NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> p),
                        new com.torlavel.network.TitanCinePackets.Cine(
                                true, dur, baseX, baseY + titanHeight() * 0.55, baseZ,
                                settings.titanCineSkippable));
            }
        }
        // Échelle réellement appliquée : si elle est nettement plus basse, Pehkui borne la taille.
        double real = com.torlavel.compat.PehkuiCompat.getScale(mob);
        // Logs the requested and the actually applied scale, so size limits can be diagnosed.
        TorlaVelMod.LOGGER.info("[Faille] Titan {} (demandé x{}, appliqué x{}, {} PV) en {}",
                settings.titanEntity, settings.titanScale, real, maxHp, mob.m_20183_());
        // Warns only when the applied scale is under 90% of the request; a value of 0 is not
        // treated as a limit.
        if (real > 0 && real < settings.titanScale * 0.9)
            TorlaVelMod.LOGGER.warn("[Faille] Pehkui limite la taille du Titan à x{}"
                            + " (demandé x{}) : vérifier la configuration de Pehkui.",
                    real, settings.titanScale);
        return true;
    }

    /** Déroulement complet : émergence, phases, compétences, charge, mort. */
    static void tick(ServerLevel l, long now) {
        // Order per tick: death check, meteors, cinematic, window, bar, phase, pending skills,
        // waves, rocks, phase effects, charge, then a new skill.
        if (titan == null) return;
        // onTitanDeath runs only once: afterwards dead stays true and every later tick returns
        // here.
        if (titan.m_213877_() || !titan.m_6084_()) {
            if (!dead) onTitanDeath(l);
            return;
        }
        // Runs before the emerging check, so meteors, effects and restores keep going during the
        // cinematic.
        tickMeteors(l, now);
        if (emerging) { cineTick(l, now); return; }
        // Fin de la fenêtre de vulnérabilité (cf. openWindow).
        if (windowUntil > 0 && now >= windowUntil) {
            windowUntil = 0;
            titan.m_146915_(false);
            if (bar != null) bar.m_6451_(net.minecraft.world.BossEvent.BossBarColor.PURPLE);
            announce(l, "\u00a77" + WSLang.t("rift.t.window_close"));
        }
        // Every 10 ticks. Adding each player again picks up anyone who joined late.
        if (now % 10 == 0 && bar != null) {
            bar.m_142711_(Math.max(0, Math.min(1f, titan.m_21223_() / maxHp)));
            for (ServerPlayer p : l.m_6907_()) bar.m_6543_(p);
        }
        // Phase selon la vie.
        float frac = titan.m_21223_() / maxHp;
        // Example: 60% health gives phase 1. Exactly 25% gives phase 3, because each bound is
        // strict.
        int ph = frac > 0.75f ? 0 : frac > 0.5f ? 1 : frac > 0.25f ? 2 : 3;
        // Fires on any change, including jumps over several phases at once; the announcement uses
        // the new phase only.
        if (ph != phase) {
            phase = ph;
            announce(l, "\u00a75\u00a7l\u2694 " + WSLang.t("rift.t.fury", phase + 1));
            for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 60, 1.5f);
            l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_12363_, SoundSource.HOSTILE, 8f, 0.5f);
            // Every phase change summons avatars, limited by the configured maximum.
            summonAvatars(l);
            nextSkillAt = now + 80;
            // The charge only starts in chargeTick once the pending queue is empty.
            if (rs.titanCharge && phase >= 1) chargeDue = true;
            // From phase index 1 on, missing crystals come back and waves start 3 seconds later.
            if (phase >= 1) {
                spawnCrystals(l);
                nextWaveAt = now + 60;
                phaseCinematic(l);
            }
        }
        // Compétences en attente : télégraphe, puis déclenchement.
        for (Pending p : new ArrayList<>(pending)) {
            if (now >= p.fireAt) {
                pending.remove(p);
                // Clears the flag that schedule set when queueing.
                titan.m_146915_(false);
                p.fire.run();
                // Only skills whose Pending has window set (stomp and roar) open a window after
                // firing.
                if (p.window) openWindow(l, now);
            } else if (now % 4 == 0) {
                p.draw.accept(now);
                if (now % 10 == 0)
                    for (ServerPlayer pl : alive(l))
                        pl.m_5661_(Component.m_237113_("\u00a7c\u26a0 " + p.name), true);
            }
        }
        waveTick(l, now);
        rockTick(l, now);
        phaseFx(l, now);
        chargeTick(l, now);
        // Nouvelle compétence (jamais pendant une charge).
        if (now >= nextSkillAt && pending.size() < 2 && charge == 0) {
            // Example: phase 2 gives 140 plus 0..39, so a new skill comes every 140 to 179 ticks.
            nextSkillAt = now + GAP[phase] + RNG.nextInt(40);
            List<ServerPlayer> alive = alive(l);
            if (!alive.isEmpty()) chooseSkill(l, now, alive);
        }
    }

    /**
     * Excludes spectators and dead players; every skill targets and damages from this list.
     */
    private static List<ServerPlayer> alive(ServerLevel l) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_() && p.m_6084_()) out.add(p);
        return out;
    }

    /** Fil d'événements de la Faille. */
    private static void announce(ServerLevel l, String msg) { RiftManager.feed(l, msg); }

    /** Tire une compétence dans le vivier configuré. */
    private static void chooseSkill(ServerLevel l, long now, List<ServerPlayer> alive) {
        // The usable filter drops skills that would do nothing; a null pick means no skill this
        // cycle.
        com.torlavel.config.model.HordeConfigMultiData.TitanSkillEntry en =
                TitanSkills.pick(rs, phase, RiftTitan::usable);
        if (en != null) cast(l, now, alive, en.skill);
    }

    /** Pré-conditions : écarte les compétences qui n'auraient aucun effet. */
    private static boolean usable(String type) {
        // Checked before picking, so a skill with no valid target does not use up the slot.
        return switch (type) {
            case "titan_building" -> !defensePositions().isEmpty();
            case "titan_fist"     -> rs.titanMonolithDamage > 0 && AltarDefenseHook.alive();
            case "titan_rock"     -> ROCKS.isEmpty(); // un seul rocher à la fois
            case "titan_avatars"  -> avatars.size() < Math.max(0, rs.titanAvatarMax);
            default               -> true;
        };
    }

    /** Lance une compétence par son nom.
     *  @return false si rien n'a été fait. */
    private static boolean cast(ServerLevel l, long now, List<ServerPlayer> alive, String name) {
        // The animation plays before the switch, even when the skill then returns false.
        String type = TitanSkills.typeOf(rs, name);
        TitanAnim.play(titan, type, name, rs);
        switch (type) {
            case "titan_meteors" -> meteors(l, now, alive);
            case "titan_tracking" -> trackingMeteors(l, now, alive);
            case "titan_lava" -> lavaRain(l, now, alive);
            case "titan_giant" -> giantMeteor(l, now, alive);
            case "titan_stomp" -> stomp(l, now);
            // If a rock is already in the air, a meteor shower is cast instead, so the slot is not
            // wasted.
            case "titan_rock" -> { if (ROCKS.isEmpty()) rockThrow(l, now); else meteors(l, now, alive); }
            case "titan_beam" -> beam(l, now);
            case "titan_roar" -> roar(l, now);
            case "titan_fist" -> {
                if (rs.titanMonolithDamage > 0 && AltarDefenseHook.alive()) monolithFist(l, now);
                else return false;
            }
            case "titan_building" -> {
                if (defensePositions().isEmpty()) return false;
                buildingStrike(l, now);
            }
            case "titan_avatars" -> summonAvatars(l);
            case "titan_charge" -> {
                if (charge != 0) return false;
                startCharge(l, now);
            }
            // An empty type means the name did not resolve, so nothing is cast.
            case "" -> { return false; }
            // Autres noms : sorts du vivier, lancés par le lanceur invisible.
            default -> { return castRegular(l, alive, name); }
        }
        return true;
    }

    /**
     * Pool spells are cast by an invisible proxy mob aimed at one random living player.
     */
    private static boolean castRegular(ServerLevel l, List<ServerPlayer> alive, String name) {
        BossSkill sk = TitanSkills.regular(rs, name);
        if (sk == null || alive.isEmpty() || titan == null) return false;
        ServerPlayer target = alive.get(RNG.nextInt(alive.size()));
        Mob c = caster(l, target);
        if (c == null) return false;
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, 40);
        announce(l, "\u00a75" + WSLang.t(sk.getName()));
        // Spell exceptions are logged and reported as false, so one bad spell cannot break tick.
        try { sk.execute(c, target, l); return true; }
        catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Titan] Compétence '{}' : {}", name, ex.toString());
            return false;
        }
    }

    /** Lanceur invisible des sorts du vivier : réutilisé et replacé au bord sud face à la cible. */
    private static Mob caster;

    /**
     * One caster is reused across casts, and a new one is made only if the last was removed.
     */
    private static Mob caster(ServerLevel l, ServerPlayer target) {
        if (caster == null || caster.m_213877_()) {
            caster = (Mob) EntityType.f_20458_.m_20615_(l);
            if (caster == null) return null;
            caster.m_21557_(true);
            caster.m_6842_(true); // invisible
            caster.m_20331_(true); // invulnérable
            caster.m_20225_(true); // silencieux
            caster.m_20242_(true);
            caster.m_21530_();
            caster.m_20049_("ws_titan_caster"); // retrouvé par tag au nettoyage (cf. clear)
            caster.getPersistentData().m_128379_("ws_rift_caster", true);
            // Nom = celui du Titan.
            if (titan != null) caster.m_6593_(titan.m_5446_());
            for (EquipmentSlot s : EquipmentSlot.values()) caster.m_21409_(s, 0);
            caster.m_7678_(RiftManager.CENTER.m_123341_() + 0.5, RiftManager.CENTER.m_123342_() + 2,
                    RiftManager.CENTER.m_123343_() + siegeRadius - 2, 180, 0);
            // If the world refuses the entity, the field is reset so the next call tries again.
            if (!l.m_7967_(caster)) { caster = null; return null; }
        }
        // x follows the target but is clamped 3 blocks inside the radius; z is fixed near the
        // south edge, on the Titan's side.
        double x = Math.max(RiftManager.CENTER.m_123341_() - siegeRadius + 3,
                Math.min(RiftManager.CENTER.m_123341_() + siegeRadius - 3, target.m_20185_()));
        caster.m_6021_(x, RiftManager.CENTER.m_123342_() + 2, RiftManager.CENTER.m_123343_() + siegeRadius - 2);
        // Faces the target's eyes, so aimed spells leave toward the player.
        caster.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        caster.m_6710_(target);
        return caster;
    }

    /** Débogage : lance une compétence précise du Titan (techniques fixes ou nom du vivier). */
    static boolean debugSkill(ServerLevel l, String name) {
        // Refused during the emergence or with no living player, matching the gates on normal
        // casts.
        if (!active() || emerging || titan == null) return false;
        long now = l.m_7654_().m_129921_();
        List<ServerPlayer> al = alive(l);
        if (al.isEmpty()) return false;
        switch (name) {
            case "meteors" -> meteors(l, now, al);
            case "tracking" -> trackingMeteors(l, now, al);
            case "lava" -> lavaRain(l, now, al);
            case "giant" -> giantMeteor(l, now, al);
            case "stomp" -> stomp(l, now);
            case "rock" -> rockThrow(l, now);
            case "beam" -> beam(l, now);
            case "roar" -> roar(l, now);
            case "charge" -> { if (charge != 0) return false; startCharge(l, now); }
            // Any other name goes through cast, so pool spells can be tested by name.
            default -> { return cast(l, now, al, name); }
        }
        return true;
    }

    /** Débogage : joue une pose d'animation précise. */
    static boolean debugPose(com.torlavel.entity.TitanAnimated.Pose p, int ticks) {
        // Works only for the animated Titan class and only while alive.
        if (!(titan instanceof com.torlavel.entity.RiftTitanEntity d) || dead) return false;
        d.playPose(p, ticks);
        return true;
    }

    /** Noms des techniques fixes pour le débogage. */
    static final String[] DEBUG_SKILLS = {
            "meteors", "tracking", "lava", "giant", "stomp", "rock", "beam", "roar", "charge"};

    // ===================================================================
    //  MÉTÉORES (technique fixe)
    // ===================================================================

    private static int groundY(ServerLevel l, int x, int z) {
        // The heightmap returns the first free y above the top block, so callers use groundY − 1
        // to reach the surface block.
        return l.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * n points spread evenly around a circle, raised 0.15 so they clear the ground.
     */
    private static void ring(ServerLevel l, double cx, double y, double cz, double r,
                             DustParticleOptions c, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            l.m_8767_(c, cx + Math.cos(a) * r, y + 0.15, cz + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Queues the skill and marks the Titan. The returned Pending lets callers set window or keep a
     * handle, as rockThrow does to cancel it.
     */
    private static Pending schedule(ServerLevel l, long now, int delay, String name,
                                    LongConsumer draw, Runnable fire) {
        Pending p = new Pending();
        p.fireAt = now + delay; p.name = name; p.draw = draw; p.fire = fire;
        pending.add(p);
        titan.m_146915_(true);
        l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_11739_, SoundSource.HOSTILE, 3f, 0.6f);
        return p;
    }

    /** L'autel est-il encore défendu ? */
    private static final class AltarDefenseHook {
        /**
         * Both the fist and the rock's altar target depend on this check.
         */
        static boolean alive() {
            return com.torlavel.altar.AltarDefense.isActive();
        }
    }

    /** Poing sur le monolithe : dégâts à l'autel et aux joueurs tout proches. */
    private static void monolithFist(ServerLevel l, long now) {
        // Hits 70 ticks after the telegraph: the altar takes the configured damage, living players
        // within 3.5 blocks horizontally take 10 × the difficulty multiplier, and every living
        // player is shaken.
        BlockPos m = RiftManager.MONOLITH;
        pose(TitanAnimated.Pose.SLAM, 140);
        schedule(l, now, 70, WSLang.t("rift.t.fist"),
                t -> ring(l, m.m_123341_() + 0.5, m.m_123342_() + 0.2, m.m_123343_() + 0.5, 3.5, RED, 24), () -> {
            l.m_8767_(ParticleTypes.f_123812_, m.m_123341_() + 0.5, m.m_123342_() + 1, m.m_123343_() + 0.5,
                    2, 0.6, 0.6, 0.6, 0);
            l.m_5594_(null, m, SoundEvents.f_11913_, SoundSource.HOSTILE, 6f, 0.5f);
            AltarDefense.externalHit(l, rs.titanMonolithDamage);
            for (ServerPlayer p : alive(l)) {
                if (Math.hypot(p.m_20185_() - m.m_123341_() - 0.5, p.m_20189_() - m.m_123343_() - 0.5) <= 3.5)
                    p.m_6469_(l.m_269111_().m_269036_(null, titan), (float) (10.0 * dmgMul()));
                ShakePacket.send(p, 30, 1.0f);
            }
            announce(l, "\u00a7c\u00a7l\u26a0 " + WSLang.t("rift.t.fist_hit"));
        });
    }

    /** Poussière orange du piétinement. */
    private static final DustParticleOptions ORANGE =
            new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.1F), 1.5F);

    /** Bord sud de la zone de siège à l'abscisse donnée. */
    private static double southEdgeZ(double x) {
        // Example: radius 20, dx 12 gives sqrt(400 − 144) = 16, so the edge is 16.5 blocks south
        // of the center. Any x beyond the radius clamps to the center line.
        BlockPos c = RiftManager.CENTER;
        int sr = Math.max(RiftManager.radius(), siegeRadius);
        double dx = x - c.m_123341_() - 0.5;
        return c.m_123343_() + 0.5 + Math.sqrt(Math.max(0, (double) sr * sr - dx * dx));
    }

    /**
     * Piétinement : éventail de fissures télégraphié depuis le bord sud, puis deux ondes
     * de choc qui traversent la zone ; ouvre une fenêtre de vulnérabilité.
     */
    private static void stomp(ServerLevel l, long now) {
        // Origin is on the south edge in front of the Titan; cracks telegraph for 60 ticks, then
        // two waves cross the arena northward.
        BlockPos c = RiftManager.CENTER;
        int sr = Math.max(RiftManager.radius(), siegeRadius);
        // Origin x follows the Titan but stays within 60% of the radius of the center.
        double ox = Math.max(c.m_123341_() + 0.5 - sr * .6, Math.min(c.m_123341_() + 0.5 + sr * .6, titan.m_20185_()));
        double oz = southEdgeZ(ox);
        int gy = c.m_123342_() + 1;
        // Two radii plus 4, so a wave from the south edge crosses the whole disc.
        double reach = sr * 2 + 4;
        long start = now;
        // Sept directions dans le demi-plan nord, légèrement aléatoires.
        double[] angs = new double[7];
        // Angles fall between π and 2π, where sine is negative, so every crack points north (−z)
        // with about ±0.125 rad of jitter.
        for (int i = 0; i < angs.length; i++)
            angs[i] = Math.PI + (i + 0.5) * Math.PI / angs.length + (RNG.nextDouble() - 0.5) * 0.25;
        pose(com.torlavel.entity.TitanAnimated.Pose.SLAM, 120);
        Pending pd = schedule(l, now, 60, WSLang.t("rift.titan.stomp"), t -> {
            // Cracks grow over 50 ticks out to 60% of the reach; the last 10 ticks of the
            // telegraph show them at full length.
            double f = Math.min(1, (t - start) / 50.0);
            for (double a : angs)
                for (double d = 1; d <= reach * .6 * f; d += 1.5) {
                    double px = ox + Math.cos(a) * d + (RNG.nextDouble() - .5) * .6;
                    double pz = oz + Math.sin(a) * d + (RNG.nextDouble() - .5) * .6;
                    l.m_8767_(ORANGE, px, groundY(l, (int) Math.floor(px), (int) Math.floor(pz)) + 0.1,
                            pz, 1, 0, 0, 0, 0);
                }
            // Draw runs only on ticks divisible by 4, so this sound plays on ticks divisible by
            // 20.
            if (t % 20 == 0) l.m_5594_(null, BlockPos.m_274561_(ox, gy, oz),
                    SoundEvents.f_144108_, SoundSource.HOSTILE, 4, 0.4f);
        }, () -> {
            l.m_5594_(null, BlockPos.m_274561_(ox, gy, oz), SoundEvents.f_11913_, SoundSource.HOSTILE, 8, 0.4f);
            l.m_5594_(null, BlockPos.m_274561_(ox, gy, oz), SoundEvents.f_215771_, SoundSource.HOSTILE, 5, 0.4f);
            l.m_8767_(ParticleTypes.f_123812_, ox, gy, oz, 3, 3, 0.5, 2, 0);
            for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 50, 1.6f);
            // Deux ondes, la seconde 18 ticks plus tard.
            stompRing(l, ox, gy, oz, reach, 0);
            stompRing(l, ox, gy, oz, reach, 18);
        });
        pd.window = true;
    }

    /** Une onde du piétinement, lancée après delay ticks : blessé une fois, au sol seulement. */
    private static void stompRing(ServerLevel l, double ox, int gy, double oz, double reach, int delay) {
        // Shared by every step of this wave, so a player or defense is hit at most once per wave.
        Set<UUID> hit = new HashSet<>();
        Set<BlockPos> hitDef = new HashSet<>();
        // Defense positions are read once when the wave is scheduled.
        List<BlockPos> defs = defensePositions();
        int dur = (int) Math.ceil(reach / 0.9);
        BlockPos c = RiftManager.CENTER;
        int sr = Math.max(RiftManager.radius(), siegeRadius) + 1;
        for (int k = 0; k <= dur; k++) {
            int kk = k;
            RiftManager.later(l.m_7654_(), delay + k, () -> {
            // Later steps stop once the Titan is dead or cleared.
            if (!active()) return;
            double r = kk * 0.9;
            long nowT = l.m_7654_().m_129921_();
            // At least 8 points, then 3 per block of radius, so the front stays dense as it grows.
            int pts = (int) Math.max(8, r * 3);
            for (int i = 0; i < pts; i++) {
                double a = Math.PI + Math.PI * (i + 0.5) / pts;
                double px = ox + Math.cos(a) * r, pz = oz + Math.sin(a) * r;
                // L'onde ne dépasse pas la zone de siège.
                if (Math.hypot(px - c.m_123341_() - 0.5, pz - c.m_123343_() - 0.5) > sr) continue;
                int top = groundY(l, (int) Math.floor(px), (int) Math.floor(pz));
                l.m_8767_(ParticleTypes.f_123759_, px, top + 0.2, pz, 1, 0.1, 0.05, 0.1, 0.02);
                // Quelques blocs pleins du sol sautent au passage de l'onde.
                if (kk % 2 == 0 && i % 4 == 0) {
                    BlockPos bp = new BlockPos((int) Math.floor(px), top - 1, (int) Math.floor(pz));
                    BlockState st = l.m_8055_(bp);
                    if (!st.m_60795_() && st.m_60799_() == RenderShape.MODEL) popBlock(l, bp, st, nowT);
                }
            }
            for (ServerPlayer p : alive(l)) {
                if (hit.contains(p.m_20148_())) continue;
                double d = Math.hypot(p.m_20185_() - ox, p.m_20189_() - oz);
                // Only players within 1.3 blocks of the moving front count.
                if (Math.abs(d - r) > 1.3) continue;
                // Players south of the origin or more than 4 blocks from the arena height are out
                // of reach.
                if (p.m_20189_() > oz + 1.0 || Math.abs(p.m_20186_() - gy) > 4) continue;
                // Marked before the ground check, so a player in the air as the front passes is
                // spared for the rest of that wave.
                hit.add(p.m_20148_());
                if (!p.m_20096_()) continue; // en l'air : l'onde passe dessous
                p.m_6469_(l.m_269111_().m_269036_(null, titan),
                        (float) (Math.max(1, rs.titanStompDamage) * dmgMul()));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 4, false, true));
                // Immune players still take the damage and the slowing effect but are not
                // launched.
                if (com.torlavel.item.RiftRelics.shockImmune(p)) continue;
                p.m_20256_(p.m_20184_().m_82520_(0, 0.55, 0));
                p.f_19864_ = true;
            }
            // Défenses du royaume sur le cercle : touchées une fois par onde.
            for (BlockPos dp : defs) {
                if (hitDef.contains(dp)) continue;
                // Defenses within 1.2 blocks of the front take a third of the building damage in
                // radius 1.
                if (Math.abs(Math.hypot(dp.m_123341_() + 0.5 - ox, dp.m_123343_() + 0.5 - oz) - r)
                        > 1.2) continue;
                hitDef.add(dp);
                hitBuildings(l, dp, 1, Math.max(1, rs.titanBuildDamage / 3f));
            }
            // Rumble every 6 steps, placed at the front's northward distance.
            if (kk % 6 == 0)
                l.m_5594_(null, BlockPos.m_274561_(ox, gy, oz - r), SoundEvents.f_144108_, SoundSource.HOSTILE, 3, 0.5f);
            });
        }
    }

    // ===================================================================
    //  ROCHER EN VOL — peut être brisé avant l'impact
    // ===================================================================

    /** Un rocher (bouquet de blocs d'affichage) et sa trajectoire. */
    private static final class Rock {
        /**
         * from is underground by an arm, hand is the throw point, to is the target plus 1.5, and
         * cur is the last computed position, read by rockBeam.
         */
        Vec3 from, hand, to, cur;
        long riseAt, throwAt, hitAt, nextSeg;
        /**
         * hp is the hits left before it shatters. beamHits collects rockBeam hits between rockTick
         * runs.
         */
        int hp, beamHits;
        boolean animStarted;
        boolean thrown, monolith;
        BlockPos target;
        /** Échelle du rocher. */
        float k = 1.3f;
        org.joml.Vector3f axis;
        /**
         * The queued warning entry, removed by dropRock so a broken rock stops its telegraph.
         */
        Pending pend;
        final List<net.minecraft.world.entity.Display.BlockDisplay> parts = new ArrayList<>();
        final List<float[]> layout = new ArrayList<>();
        final List<net.minecraft.world.level.block.state.BlockState> states = new ArrayList<>();
    }

    /**
     * usable allows a new rock only when this list is empty.
     */
    private static final List<Rock> ROCKS = new ArrayList<>();

    /**
     * Le Titan arrache un rocher du sol et le lance sur l'autel, une défense ou un joueur.
     * En vol, flèches, interceptions des engins et rayons l'usent ; à 0 il éclate.
     */
    private static void rockThrow(ServerLevel l, long now) {
        // Roll 0..2: with the altar defended, 0 targets it (and 1 as well when there are no
        // defenses). Otherwise, with defenses, any roll but 2 picks a random defense. Otherwise a
        // random living player. With no target at all, it returns before anything is built.
        List<BlockPos> defs = defensePositions();
        List<ServerPlayer> al = alive(l);
        boolean mono = false;
        BlockPos tgt;
        int roll = RNG.nextInt(3);
        if (AltarDefenseHook.alive() && (roll == 0 || (defs.isEmpty() && roll == 1))) {
            tgt = RiftManager.MONOLITH; mono = true;
        }
        else if (!defs.isEmpty() && roll != 2) tgt = defs.get(RNG.nextInt(defs.size()));
        else if (!al.isEmpty()) {
            ServerPlayer p = al.get(RNG.nextInt(al.size()));
            tgt = new BlockPos(p.m_146903_(), groundY(l, p.m_146903_(), p.m_146907_()), p.m_146907_());
        }
        else return;

        Rock r = new Rock();
        double side = RNG.nextBoolean() ? 1 : -1;
        double hw = halfWidth();
        r.from = new Vec3(titan.m_20185_() + side * hw * .9, baseY - 30, titan.m_20189_() - hw * .4); // naît sous terre, du côté d'un bras
        r.hand = new Vec3(titan.m_20185_() + side * hw * .7, baseY + titanHeight() * .7, titan.m_20189_() - hw * .6); // point de lancer
        // Aims 1.5 above the target block, so the arc ends at body height.
        r.to = Vec3.m_82539_(tgt).m_82520_(0, 1.5, 0);
        r.cur = r.from;
        r.riseAt = now;
        r.throwAt = now + 60; // 3 s de montée
        r.hitAt = r.throwAt + 70; // 3,5 s de vol
        // Hits are floored at 1, so a zero setting still needs one hit.
        r.hp = Math.max(1, rs.titanRockHits);
        r.target = tgt; r.monolith = mono;
        // The small offset avoids normalizing a zero vector when all three randoms land on 0.5.
        r.axis = new org.joml.Vector3f(RNG.nextFloat() - .5f, RNG.nextFloat() - .5f, RNG.nextFloat() - .5f)
                .add(.001f, .001f, .001f).normalize();
        org.joml.Quaternionf id = new org.joml.Quaternionf();
        // One display block per CLUSTER entry (11 in all), each drawn with weights 3:2:1:1.
        for (float[] p : CLUSTER) {
            net.minecraft.world.level.block.state.BlockState st =
                    pickBlock("blackstone=3, obsidian=2, crying_obsidian=1, magma_block=1");
            r.layout.add(p); r.states.add(st);
            // All parts start at the spawn point with the cluster offsets. They expire 40 ticks
            // after impact as a backstop, in case dropRock never runs.
            r.parts.add(fxBlock(l, r.from.f_82479_, r.from.f_82480_, r.from.f_82481_, st,
                    meteorTransform(partCenter(p, r.k, id, new org.joml.Vector3f()), id, p[3] * r.k), r.hitAt + 40));
        }
        ROCKS.add(r);
        announce(l, "\u00a76" + WSLang.t("rift.titan.rock_ripped"));
        l.m_5594_(null, BlockPos.m_274446_(r.hand), SoundEvents.f_12555_, SoundSource.HOSTILE, 6, 0.4f);
        BlockPos ft = tgt;
        // The pose runs slower than the rise: 60 ticks / 0.6 = 100 ticks.
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, (int) Math.max(1, (r.throwAt - now) / 0.6));
        // Cercle de visée sur la cible, dès une seconde avant le lancer.
        r.pend = schedule(l, now, (int) (r.hitAt - now), WSLang.t("rift.titan.rock_incoming"), t -> {
            // The ring stops once the rock is gone, and starts 20 ticks before the throw.
            if (!ROCKS.contains(r) || t < r.throwAt - 20) return;
            ring(l, ft.m_123341_() + 0.5, ft.m_123342_() + 0.2, ft.m_123343_() + 0.5, 5, RED, 30);
        }, () -> {});
    }

    /** Position du rocher au tick t : montée lissée jusqu'à la main, puis arc vers la cible. */
    private static Vec3 rockPos(Rock r, long t) {
        // Rise uses smoothstep, so the rock eases in and out. For example, halfway through (30 of
        // 60 ticks) f stays 0.5.
        if (t <= r.throwAt) {
            double f = Math.max(0, Math.min(1, (t - r.riseAt) / (double) Math.max(1, r.throwAt - r.riseAt)));
            f = f * f * (3 - 2 * f);
            return r.from.m_165921_(r.hand, f);
        }
        // Straight line from hand to target plus a sine lift that peaks at 22 blocks in the middle
        // of the flight.
        double f = Math.max(0, Math.min(1, (t - r.throwAt) / (double) Math.max(1, r.hitAt - r.throwAt)));
        return r.hand.m_165921_(r.to, f).m_82520_(0, Math.sin(Math.PI * f) * 22, 0);
    }

    /** Interpole tous les blocs du rocher vers la position at, en rotation autour de son axe. */
    private static void moveRock(Rock r, Vec3 at, long t, int dur) {
        // Spins 0.09 rad per tick since the rise began, around the rock's own random axis.
        Quaternionf rot = new Quaternionf().rotateAxis((float) ((t - r.riseAt) * 0.09), r.axis.x, r.axis.y, r.axis.z);
        // The display entities never move; all motion is carried in their translation, relative to
        // from.
        Vector3f base = new Vector3f((float) (at.f_82479_ - r.from.f_82479_), (float) (at.f_82480_ - r.from.f_82480_),
                (float) (at.f_82481_ - r.from.f_82481_));
        for (int i = 0; i < r.parts.size(); i++) {
            float[] p = r.layout.get(i);
            fxMove(r.parts.get(i), meteorTransform(partCenter(p, r.k, rot, base), rot, p[3] * r.k), dur);
        }
    }

    /**
     * Removes the rock from ROCKS and FX, kills its displays and cancels its warning, so nothing
     * is left to expire later.
     */
    private static void dropRock(Rock r) {
        ROCKS.remove(r);
        for (Display.BlockDisplay d : r.parts) {
            FX.removeIf(f -> f.d == d);
            dropMeteorPart(d, "rocher");
        }
        if (r.pend != null) pending.remove(r.pend);
    }

    /** Un rayon de from à to use les rochers en vol qu'il frôle. */
    static void rockBeam(Vec3 from, Vec3 to) {
        for (Rock r : ROCKS) {
            if (!r.thrown || r.cur == null) continue;
            Vec3 d = to.m_82546_(from);
            // A zero-length beam is tested at its start point only.
            double tt = d.m_82556_() < 1e-6 ? 0
                    : Math.max(0, Math.min(1, r.cur.m_82546_(from).m_82526_(d) / d.m_82556_()));
            if (r.cur.m_82554_(from.m_82549_(d.m_82490_(tt))) <= 3 * r.k) r.beamHits += 2;
        }
    }

    /**
     * Iterates a copy because shatter and impact remove rocks.
     */
    private static void rockTick(ServerLevel l, long now) {
        if (ROCKS.isEmpty()) return;
        for (Rock r : new ArrayList<>(ROCKS)) {
            // Waits 2 ticks after the parts spawn, so the client has them before the interpolation
            // starts.
            if (!r.animStarted && now >= r.riseAt + 2) {
                r.animStarted = true;
                // One interpolation covers the whole rise to the hand.
                moveRock(r, r.hand, r.throwAt, (int) Math.max(1, r.throwAt - now));
            }
            Vec3 pos = rockPos(r, now);
            r.cur = pos;
            // While rising, the rock only makes particles; arrows and beams cannot wear it down
            // yet.
            if (now < r.throwAt) {
                if (now % 3 == 0)
                    l.m_8767_(ParticleTypes.f_123787_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 1.5, 1, 1.5, 0);
                if (now % 4 == 0)
                    l.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ - 1.5, pos.f_82481_, 3, 1.2, .5, 1.2, .01);
                continue;
            }
            // Runs once, on the first tick at or after the throw.
            if (!r.thrown) {
                r.thrown = true;
                r.nextSeg = now;
                l.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12363_, SoundSource.HOSTILE, 6, 0.5f);
                l.m_5594_(null, BlockPos.m_274446_(r.to), SoundEvents.f_11893_, SoundSource.HOSTILE, 5, 0.5f);
            }
            // Trajectoire découpée en segments de 5 ticks interpolés côté client.
            if (now >= r.nextSeg && now < r.hitAt) {
                // Each segment ends at most 5 ticks ahead and never past impact, so the client's
                // interpolated path matches rockPos.
                long nt = Math.min(r.hitAt, now + 5);
                moveRock(r, rockPos(r, nt), nt, (int) (nt - now));
                r.nextSeg = nt;
            }
            l.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, .8, .8, .8, .01);
            l.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, .8, .8, .8, .01);
            int dmg = 0;
            // Arrows near the rock are removed, and each counts as one hit.
            for (AbstractArrow a : l.m_45976_(AbstractArrow.class, new AABB(pos, pos).m_82400_(2.6 * r.k))) {
                a.m_146870_();
                dmg++;
            }
            // Each engine interception counts as three hits.
            dmg += 3 * RiftEngines.interceptBoulders(l, pos, 3.2 * r.k);
            dmg += r.beamHits;
            r.beamHits = 0;
            if (dmg > 0) {
                r.hp -= dmg;
                l.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11668_, SoundSource.HOSTILE, 3, 0.5f);
                l.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 1, 1, 1, 0);
                // A shattered rock skips impact entirely, so no damage lands.
                if (r.hp <= 0) {
                    shatterRock(l, r, pos);
                    continue;
                }
            }
            // Reached only if the rock survived to hitAt.
            if (now >= r.hitAt) rockImpact(l, r, now);
        }
    }

    /**
     * Shatter effects only: no damage and no crater.
     */
    private static void shatterRock(ServerLevel l, Rock r, Vec3 pos) {
        dropRock(r);
        l.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 1, 1, 1, 0);
        for (BlockState st : r.states)
            l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    10, 2, 2, 2, .4);
        l.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11913_, SoundSource.HOSTILE, 6, 0.8f);
        announce(l, "\u00a7a\u00a7l" + WSLang.t("rift.titan.rock_shattered"));
    }

    /**
     * Damage uses 3D distance to the aim point (≤ 5.5). Shake reaches 40 blocks at strength 1.6 −
     * d/40, at least 0.4; for example d = 20 gives 1.1.
     */
    private static void rockImpact(ServerLevel l, Rock r, long now) {
        Vec3 p = r.to;
        dropRock(r);
        l.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 1, .5, 1, 0);
        for (BlockState st : r.states)
            l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st), p.f_82479_, p.f_82480_, p.f_82481_,
                    8, 2, 1, 2, .4);
        l.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_, SoundSource.HOSTILE, 8, 0.5f);
        for (ServerPlayer pl : l.m_6907_()) {
            double d = pl.m_20182_().m_82554_(p);
            if (d < 40) ShakePacket.send(pl, 35, (float) Math.max(.4, 1.6 - d / 40));
            if (!pl.m_5833_() && pl.m_6084_() && d <= 5.5) {
                pl.m_6469_(l.m_269111_().m_269036_(null, titan),
                        (float) ((float) Math.max(1, rs.titanRockDamage) * dmgMul()));
                if (RiftRelics.shockImmune(pl)) continue;
                double dx = pl.m_20185_() - p.f_82479_, dz = pl.m_20189_() - p.f_82481_;
                // Floored at 0.5, so a player right under the impact is not flung at extreme
                // speed.
                double len = Math.max(.5, Math.hypot(dx, dz));
                pl.m_20334_(dx / len, 0.6, dz / len);
                pl.f_19864_ = true;
            }
        }
        // Defenses in radius 4 take 1.5 × the building damage. The altar takes extra only for
        // altar-aimed rocks. The crater is restored after 300 ticks.
        hitBuildings(l, r.target, 4, Math.max(1f, rs.titanBuildDamage * 1.5f));
        if (r.monolith) AltarDefense.externalHit(l, rs.titanMonolithDamage);
        crater(l, r.target, 2, now, 300);
        announce(l, "\u00a7c" + WSLang.t("rift.titan.rock_impact"));
    }

    // ===================================================================
    //  REGARD (rayon) et CRI
    // ===================================================================

    /** Rayon des yeux balayant une ligne est-ouest de la zone : brûle le sol, les joueurs et les défenses. */
    private static void beam(ServerLevel l, long now) {
        // Sweeps a burning line from the eyes across one east–west line of the arena: a 60-tick
        // telegraph, then a 90-tick sweep.
        BlockPos c = RiftManager.CENTER;
        double ex = titan.m_20185_();
        double ey = baseY + titanHeight() * 0.85;
        double ez = titan.m_20189_() - halfWidth() * 0.5;
        double span = Math.max(RiftManager.radius(), siegeRadius) * 0.95;
        // The random factor spans −0.6..0.4, so the line falls more often north of the center.
        double zLine = c.m_123343_() + 0.5 + (RNG.nextDouble() - 0.6) * span;
        // flip picks the starting side; the telegraph and the sweep both start from that end.
        boolean flip = RNG.nextBoolean();
        pose(TitanAnimated.Pose.BEAM, 150);
        schedule(l, now, 60, WSLang.t("rift.titan.gaze"), t -> {
            double xx = c.m_123341_() + 0.5 + (flip ? span : -span);
            drawLine(l, ex, ey, ez, xx, c.m_123342_() + 1.2, zLine, RED, 2.5);
            l.m_8767_(ParticleTypes.f_123810_, ex, ey, ez, 8, 2, 1, 2, .02);
            for (double x = -span; x <= span; x += 3)
                l.m_8767_(RED, c.m_123341_() + 0.5 + x, c.m_123342_() + 1.1, zLine, 1, 0, 0, 0, 0);
        }, () -> {
            int dur = 90;
            l.m_5594_(null, c, SoundEvents.f_11736_, SoundSource.HOSTILE, 6, 0.5f);
            // One callback per tick. f = kk/90 moves the point from one end to the other; for
            // example, with flip at kk = 45 it is at the center x.
            for (int k = 0; k < 90; k++) {
                int kk = k;
                RiftManager.later(l.m_7654_(), k, () -> {
                    if (!active()) return;
                    long nowT = l.m_7654_().m_129921_();
                    double f = kk / 90.0;
                    double px = c.m_123341_() + 0.5 + (flip ? span : -span) * (1 - 2 * f);
                    double pz = zLine;
                    double py = groundY(l, (int) Math.floor(px), (int) Math.floor(pz)) + 0.2;
                    if (kk % 2 == 0) {
                        drawLine(l, ex, ey, ez, px, py, pz, VIOLET, 1.8);
                        l.m_8767_(ParticleTypes.f_123744_, px, py, pz, 6, .6, .2, .6, .02);
                        l.m_8767_(ParticleTypes.f_123756_, px, py, pz, 1, .4, .1, .4, 0);
                    }
                    // Every third tick the burned surface block is scorched; it is restored after
                    // 160 ticks.
                    if (kk % 3 == 0) scorch(l, BlockPos.m_274561_(px, py - 1, pz), nowT, 160, true);
                    // Every 10 ticks, defenses within 2 blocks take a quarter of the building
                    // damage.
                    if (kk % 10 == 0) {
                        hitBuildings(l, BlockPos.m_274561_(px, py, pz), 2, Math.max(1f, rs.titanBuildDamage / 4f));
                        l.m_5594_(null, BlockPos.m_274561_(px, py, pz), SoundEvents.f_11737_, SoundSource.HOSTILE, 4, 0.5f);
                    }
                    // Every 5 ticks, players within 1.9 blocks of the beam at chest height are
                    // checked against cover.
                    if (kk % 5 == 0) {
                        Vec3 from = new Vec3(ex, ey, ez);
                        Vec3 to = new Vec3(px, py, pz);
                        for (ServerPlayer p : alive(l)) {
                            Vec3 pp = p.m_20182_().m_82520_(0, 1, 0);
                            Vec3 d = to.m_82546_(from);
                            double tt = Math.max(0, Math.min(1, pp.m_82546_(from).m_82526_(d) / d.m_82556_()));
                            if (pp.m_82554_(from.m_82549_(d.m_82490_(tt))) > 1.9) continue;
                            // Un bloc entre les yeux et le joueur le protège.
                            BlockHitResult hit = l.m_45547_(new ClipContext(from, p.m_146892_(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, titan));
                            // A block counts as cover only if the hit point is more than 1.5
                            // blocks from the player's eyes, so a block the player stands in does
                            // not protect.
                            if (hit.m_6662_() != HitResult.Type.MISS && hit.m_82450_().m_82554_(p.m_146892_()) > 1.5)
                                continue;
                            p.m_6469_(l.m_269111_().m_269425_(),
                                    (float) ((float) Math.max(1, rs.titanBeamDamage) * dmgMul()));
                            p.m_20254_(4);
                        }
                    }
                });
            }
        });
    }

    /**
     * Places n + 1 evenly spaced points, where n is the length divided by step, at least 2.
     */
    private static void drawLine(ServerLevel l, double x0, double y0, double z0, double x1, double y1, double z1,
                                 DustParticleOptions c, double step) {
        double len = Math.sqrt(sq(x1 - x0) + sq(y1 - y0) + sq(z1 - z0));
        int n = (int) Math.max(2, len / step);
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            l.m_8767_(c, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, z0 + (z1 - z0) * f, 1, .05, .05, .05, 0);
        }
    }

    private static double sq(double v) { return v * v; }

    /** Cri : repousse les joueurs à découvert, les affaiblit, brouille les engins et lance une vague. */
    private static void roar(ServerLevel l, long now) {
        // Mouth point: 80% of the height, in front of the face by 0.6 of the half-width.
        double mx = titan.m_20185_();
        double my = baseY + titanHeight() * 0.8;
        double mz = titan.m_20189_() - halfWidth() * 0.6;
        pose(TitanAnimated.Pose.ROAR, 80);
        Pending pd = schedule(l, now, 50, WSLang.t("rift.titan.roar"), t -> {
            l.m_8767_(ParticleTypes.f_235902_, mx, my, mz, 1, 0, 0, 0, 0);
            l.m_8767_(ParticleTypes.f_123755_, mx, my, mz, 10, 3, 2, 3, .05);
        }, () -> {
            l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_12363_, SoundSource.HOSTILE, 10, 0.4f);
            l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_215769_, SoundSource.HOSTILE, 8, 0.5f);
            int gy = RiftManager.CENTER.m_123342_() + 1;
            // A purely visual half-ring grows over 30 ticks to 6 + 29 × 2.4 ≈ 75.6 blocks.
            for (int k = 0; k < 30; k++) {
                int kk = k;
                RiftManager.later(l.m_7654_(), k, () -> {
                    double r = 6 + kk * 2.4;
                    int pts = (int) Math.max(12, r * 1.5);
                    for (int i = 0; i < pts; i++) {
                        double a = Math.PI + Math.PI * (i + 0.5) / pts;
                        l.m_8767_(VIOLET, mx + Math.cos(a) * r, gy + 0.6, mz + Math.sin(a) * r, 1, 0, .3, 0, 0);
                    }
                });
            }
            Vec3 mouth = new Vec3(mx, my, mz);
            for (ServerPlayer p : alive(l)) {
                ShakePacket.send(p, 50, 1.4f);
                // Every living player gets the effect and the shake, whether behind cover or not.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
                BlockHitResult hit = l.m_45547_(new ClipContext(mouth, p.m_146892_(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, titan));
                // Players behind a block (hit point more than 1.5 from their eyes) keep their
                // footing.
                if (hit.m_6662_() != HitResult.Type.MISS && hit.m_82450_().m_82554_(p.m_146892_()) > 1.5) continue;
                double dx = p.m_20185_() - mx, dz = p.m_20189_() - mz;
                double len = Math.max(.1, Math.hypot(dx, dz));
                // The relic check comes after the cover check; it only cancels the push.
                if (RiftRelics.shockImmune(p)) continue;
                // Accroupi : repoussé bien moins loin.
                double force = p.m_6144_() ? 0.35 : 1.7;
                p.m_20256_(p.m_20184_().m_82520_(dx / len * force, p.m_6144_() ? 0.1 : 0.5, dz / len * force));
                p.f_19864_ = true;
            }
            // Jams the engines for 120 ticks and sends a wave of at least 2.
            RiftEngines.jam(l, 120);
            announce(l, "\u00a75" + WSLang.t("rift.titan.jammed"));
            RiftManager.titanWave(l, Math.max(2, rs.titanWaveBase));
        });
        pd.window = true;
    }

    // ===================================================================
    //  AVATARS, DÉGÂTS ET FENÊTRES
    // ===================================================================

    /** Invoque des avatars près du bord sud ; chacun tué retire une part de vie au Titan. */
    private static void summonAvatars(ServerLevel l) {
        // Spawns near the south edge, on the Titan's side; each tracked avatar is a cut of health
        // when killed.
        pose(TitanAnimated.Pose.SUMMON, 50);
        List<ServerPlayer> alive = alive(l);
        // Example: maximum 6 with 4 alive, 2 players, phase 2 gives min(2, 1 + 1 + 1) = 2 avatars.
        int n = Math.min(Math.max(0, rs.titanAvatarMax - avatars.size()), 1 + alive.size() / 2 + phase / 2);
        // +35% per extra living player; for example, 3 players gives 1.7 × the configured health.
        double hp = rs.titanAvatarHp * (1 + 0.35 * Math.max(0, alive.size() - 1));
        String who = rs.titanAvatarEntity != null && !rs.titanAvatarEntity.isBlank() ? rs.titanAvatarEntity.trim()
                : "minecraft:wither_skeleton";
        // An id with a namespace is always a vanilla type; a bare name is looked up as a custom
        // entity first and, if missing, passed to the vanilla lookup.
        CustomEntityData ce = who.contains(":") ? null : CustomEntityRegistry.get(who);
        for (int i = 0; i < n; i++) {
            // x within ±7 of the center; z 2 to 4 blocks inside the radius.
            double x = RiftManager.CENTER.m_123341_() + (RNG.nextDouble() - 0.5) * 14;
            double z = RiftManager.CENTER.m_123343_() + siegeRadius - 4 + RNG.nextInt(3);
            BlockPos at = BlockPos.m_274561_(x, RiftManager.CENTER.m_123342_() + 1, z);
            Mob m;
            if (ce != null) {
                LivingEntity le = CustomEntitySpawner.spawnBoss(l, ce, at, 1, null);
                // Non-Mob results are skipped and not counted, so fewer than n may appear.
                if (!(le instanceof Mob cm)) continue;
                m = cm;
                if (ce.skills != null && !ce.skills.isEmpty()) SkillManager.register(m.m_20148_(), ce);
                // Custom avatars keep their own health unless a positive avatar health is
                // configured.
                if (rs.titanAvatarHp > 0 && m.m_21051_(Attributes.f_22276_) != null) {
                    m.m_21051_(Attributes.f_22276_).m_22100_(hp);
                    m.m_21153_((float) hp);
                }
            } else {
                Entity e = EntityType.m_20632_(who).orElse(EntityType.f_20497_).m_20615_(l);
                if (!(e instanceof Mob vm)) continue;
                m = vm;
                m.m_7678_(x, RiftManager.CENTER.m_123342_() + 1, z, 0, 0);
                double h = rs.titanAvatarHp > 0 ? hp : m.m_21233_();
                if (m.m_21051_(Attributes.f_22276_) != null) m.m_21051_(Attributes.f_22276_).m_22100_(h);
                if (m.m_21051_(Attributes.f_22281_) != null) m.m_21051_(Attributes.f_22281_).m_22100_(9.0);
                m.m_21153_((float) h);
                m.m_6593_(Component.m_237113_("\u00a75\u00a7l" + WSLang.t("rift.t.avatar")));
            }
            if (rs.titanAvatarEquipment != null && !rs.titanAvatarEquipment.isEmpty())
                CustomEntitySpawner.applyEquipmentOverride(m, rs.titanAvatarEquipment);
            if (rs.titanAvatarLoot != null && !rs.titanAvatarLoot.isEmpty())
                HordeLootHandler.registerBossLoot(m, rs.titanAvatarLoot);
            // Custom entities without a name get the avatar name too.
            if (!m.m_8077_()) m.m_6593_(Component.m_237113_("\u00a75\u00a7l" + WSLang.t("rift.t.avatar")));
            m.m_20340_(true);
            m.m_146915_(true);
            m.m_21530_();
            m.getPersistentData().m_128379_("ws_rift_avatar", true);
            if (ce == null) l.m_7967_(m); // les entités personnalisées sont déjà ajoutées par spawnBoss
            // onAvatarDeath only reacts to ids in this set.
            avatars.add(m.m_20148_());
            l.m_8767_(ParticleTypes.f_123789_, x, RiftManager.CENTER.m_123342_() + 2, z, 30, .5, 1, .5, .2);
        }
        if (n > 0) announce(l, "\u00a75" + WSLang.t("rift.t.avatars", n));
    }

    /** Plafonne les dégâts reçus : par charge, par fenêtre de vulnérabilité, ou par coup sinon. */
    static float capDamage(float amount, long now) {
        if (charge != 0) {
            float room = Math.max(0f, (float) (maxHp * rs.titanChargeCapPercent / 100.0) - chargeDealt);
            float out = Math.min(amount * (stunning ? 1.5f : 0.5f), room);
            // Shared with crystalDown, so crystal cuts also use up the charge cap.
            chargeDealt += out;
            return out;
        }
        if (windowUntil > 0 && now < windowUntil) {
            float room = Math.max(0f,
                    (float) (maxHp * (stunning ? rs.titanChargeCapPercent : rs.titanWindowCapPercent) / 100.0)
                            - windowDealt);
            float out = Math.min(amount * 1.5f, room);
            windowDealt += out;
            return out;
        }
        // Floored at 1, so a tiny cap percentage still lets each hit through.
        float cap = (float) (maxHp * rs.titanDamageCapPercent / 100.0);
        return Math.min(amount * 0.5f, Math.max(1f, cap));
    }

    /** Ouvre une fenêtre de vulnérabilité (dégâts ×1,5, plafonnés) pendant quelques secondes. */
    private static void openWindow(ServerLevel l, long now) {
        // Windows are off when the setting is zero or less.
        if (titan == null || rs.titanWindowSeconds <= 0) return;
        // Two extra seconds if any player holds that legacy level.
        int secs = rs.titanWindowSeconds + (RiftLegacy.anyone(l.m_7654_(), 2) ? 2 : 0);
        windowUntil = now + secs * 20L;
        windowDealt = 0;
        titan.m_146915_(true);
        if (bar != null) bar.m_6451_(BossEvent.BossBarColor.RED);
        announce(l, "\u00a7c\u00a7l\u2694 " + WSLang.t("rift.t.window_open", secs));
    }

    /**
     * A set's remove returns false for unknown entities, so only this fight's avatars cut health,
     * and each only once.
     */
    static void onAvatarDeath(ServerLevel l, Entity avatar) {
        if (!avatars.remove(avatar.m_20148_()) || titan == null || !titan.m_6084_()) return;
        // Example: 5% of 4000 cuts 200.
        float cut = (float) (maxHp * rs.titanAvatarPercent / 100.0);
        // An avatar kill can never kill the Titan: it takes it no lower than 1 health (nor lifts it back to 1).
        titan.m_21153_(Math.max(Math.min(1f, titan.m_21223_()), titan.m_21223_() - cut));
        l.m_8767_(ParticleTypes.f_235902_, avatar.m_20185_(), avatar.m_20186_() + 1, avatar.m_20189_(), 1, 0, 0, 0, 0);
        l.m_5594_(null, avatar.m_20183_(), SoundEvents.f_12555_, SoundSource.HOSTILE, 3, 1.2f);
        announce(l, "\u00a7a" + WSLang.t("rift.t.avatar_down", rs.titanAvatarPercent));
    }

    // ===================================================================
    //  CHARGE : 1 télégraphe, 2 avancée, 3 étourdi, 4 corps-à-corps, 5 retour
    // ===================================================================

    private static void chargeTick(ServerLevel l, long now) {
        // An idle charge starts when charges are on and nothing is queued, and either one is
        // requested or phase index 2+ has reached nextChargeAt.
        if (charge == 0) {
            if (rs.titanCharge && titan != null && pending.isEmpty()
                    && (chargeDue || phase >= 2 && now >= nextChargeAt))
                startCharge(l, now);
            return;
        }
        BlockPos c = RiftManager.CENTER;
        // Stages: 1 telegraph (60 ticks), 2 advance (20), 3 stunned, 4 melee, 5 and default return
        // (60). chargeAt always holds the end tick of the current stage.
        switch (charge) {
            case 1 -> {
                if (now % 4 == 0) {
                    // The fill fraction across the telegraph; for example, with 30 ticks left it
                    // is 0.5.
                    double f = Math.min(1, 1 - (chargeAt - now) / 60.0);
                    for (double x = zone[0]; x <= zone[1]; x += 3) {
                        l.m_8767_(RED, x, c.m_123342_() + 1.1, zone[2], 1, 0, 0, 0, 0);
                        l.m_8767_(RED, x, c.m_123342_() + 1.1, zone[3], 1, 0, 0, 0, 0);
                    }
                    // The red fill creeps from the inner edge toward the island edge as f grows.
                    for (double z = zone[2]; z <= zone[2] + (zone[3] - zone[2]) * f; z += 2)
                        for (double x = zone[0]; x <= zone[1]; x += 4)
                            l.m_8767_(RED, x, c.m_123342_() + 1.1, z, 1, .3, 0, .3, 0);
                    if (now % 20 == 0)
                        for (ServerPlayer p : alive(l))
                            p.m_5661_(Component.m_237113_("\u00a7c\u26a0 " + WSLang.t("rift.t.charge_warn")), true);
                }
                if (now % 8 == 0) crackTelegraph(l);
                // The advance starts at once and lasts 20 ticks.
                if (now >= chargeAt) {
                    charge = 2;
                    chargeAt = now + 20;
                }
            }
            case 2 -> {
                // Smoothstep over 20 ticks; with 10 ticks left the Titan is halfway.
                double f = 1 - (chargeAt - now) / 20.0;
                f = Math.max(0, Math.min(1, f));
                double s = f * f * (3 - 2 * f);
                titan.m_6034_(baseX + (chargeX - baseX) * s, baseY, baseZ + (chargeTargetZ - baseZ) * s);
                // Hitboxes and crystals are moved every tick, so they stay on the moving face.
                placeHitboxes(l);
                if (now % 2 == 0) for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 6, 0.8f);
                if (now >= chargeAt) impact(l, now);
            }
            case 3 -> {
                // Closes the stun window explicitly, since impact tied windowUntil to the stun
                // end.
                if (now >= chargeAt) {
                    stunning = false;
                    windowUntil = 0;
                    titan.m_146915_(false);
                    if (bar != null) bar.m_6451_(BossEvent.BossBarColor.PURPLE);
                    announce(l, "\u00a75\u00a7l\u2694 " + WSLang.t("rift.t.wakes"));
                    for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 40, 1.2f);
                    charge = 4;
                    // Melee lasts the configured seconds (at least 2); the first strike is marked
                    // 30 ticks later.
                    chargeAt = now + Math.max(2, rs.titanChargeMelee) * 20L;
                    nextMeleeAt = now + 30;
                }
            }
            case 4 -> {
                meleeTick(l, now);
                if (now >= chargeAt) {
                    // Strikes still pending are dropped, so none land during the return.
                    strikes.clear();
                    charge = 5;
                    chargeAt = now + 60;
                    announce(l, "\u00a77" + WSLang.t("rift.t.backs"));
                }
            }
            default -> {
                double f = 1 - (chargeAt - now) / 60.0;
                f = Math.max(0, Math.min(1, f));
                double s = f * f * (3 - 2 * f);
                titan.m_6034_(chargeX + (baseX - chargeX) * s, baseY, chargeTargetZ + (baseZ - chargeTargetZ) * s);
                placeHitboxes(l);
                if (now >= chargeAt) {
                    // Snaps to the exact base, so rounding leaves no drift for the next charge.
                    titan.m_6034_(baseX, baseY, baseZ);
                    placeHitboxes(l);
                    charge = 0;
                    // The next timed charge is counted from the end of this one.
                    nextChargeAt = now + Math.max(10, rs.titanChargeInterval) * 20L;
                    nextSkillAt = now + 60;
                }
            }
        }
    }

    /**
     * Cancels every queued telegraph and strike, so the charge has the arena to itself.
     */
    private static void startCharge(ServerLevel l, long now) {
        chargeDue = false;
        pending.clear();
        strikes.clear();
        BlockPos c = RiftManager.CENTER;
        int sr = siegeRadius;
        double reach = Math.max(4, rs.titanChargeReach);
        // Premières charges dans l'ordre des secteurs, puis au hasard.
        chargeSector = chargeCount < SECTOR_OFF.length ? chargeCount : RNG.nextInt(SECTOR_OFF.length);
        chargeCount++;
        // Example: radius 24, sector 1 gives x offset −10.08.
        double off = SECTOR_OFF[chargeSector] * sr;
        chargeX = c.m_123341_() + 0.5 + off;
        // Distance from center to the south edge along that x; for example sqrt(576 − 101.6) ≈
        // 21.78.
        double edge = Math.sqrt(Math.max(0, (double) sr * sr - off * off));
        // Stops the Titan's center so that its front face (center − half-width) reaches reach
        // blocks inside the edge.
        chargeTargetZ = c.m_123343_() + 0.5 + edge - reach + halfWidth();
        // The zone is capped at 28 blocks wide, however big the Titan is.
        double hw = Math.min(halfWidth(), 14);
        // The zone spans from 2 blocks beyond the reach point inward to 4 blocks past the island
        // edge.
        zone = new double[]{chargeX - hw, chargeX + hw, c.m_123343_() + 0.5 + edge - reach - 2,
                c.m_123343_() + 0.5 + edge + 4};
        // The organic break is used only when both settings are on and the sector is still whole.
        // Its depth is clamped to 2..radius/2.
        bite = rs.titanIslandBreak && rs.titanBreakOrganic && !brokenSectors.contains(chargeSector)
                ? new TitanIslandBreak(c, sr, Math.max(2, Math.min(sr / 2, rs.titanBreakDepth)), chargeX,
                c.m_123343_() + 0.5 + edge, hw) : null;
        chargeDealt = 0;
        stunBonus = 0;
        charge = 1;
        chargeAt = now + 60;
        pose(TitanAnimated.Pose.CHARGE, 133);
        titan.m_146915_(true);
        announce(l, "\u00a7c\u00a7l\u26a0 " + WSLang.t("rift.t.charge_start"));
        l.m_5594_(null, c, SoundEvents.f_12363_, SoundSource.HOSTILE, 8, 0.4f);
        for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 40, 0.8f);
    }

    /** Impact de la charge : dégâts dans la zone, bord de l'île brisé, puis Titan étourdi. */
    private static void impact(ServerLevel l, long now) {
        BlockPos c = RiftManager.CENTER;
        // Every player, spectators included, is shaken; only living players inside the rectangle
        // are hit and thrown north.
        double zc = (zone[2] + zone[3]) / 2;
        double xc = c.m_123341_() + 0.5;
        l.m_5594_(null, c, SoundEvents.f_11913_, SoundSource.HOSTILE, 10, 0.4f);
        l.m_5594_(null, c, SoundEvents.f_215771_, SoundSource.HOSTILE, 6, 0.5f);
        // Dust runs along the inner edge of the zone, every 5 blocks.
        for (double x = zone[0]; x <= zone[1]; x += 5) {
            l.m_8767_(ParticleTypes.f_123812_, x, c.m_123342_() + 1, zone[2] + 3, 1, 0, 0, 0, 0);
            l.m_8767_(ParticleTypes.f_123796_, x, c.m_123342_() + 1.2, zone[2] + 3, 12, 2, .3, 2, .1);
        }
        for (ServerPlayer p : l.m_6907_()) {
            ShakePacket.send(p, 90, 1.8f);
            // Inside test is the rectangle, not the telegraph's red fill.
            if (!p.m_5833_() && p.m_6084_() && p.m_20185_() >= zone[0] && p.m_20185_() <= zone[1]
                    && p.m_20189_() >= zone[2] && p.m_20189_() <= zone[3]) {
                p.m_6469_(l.m_269111_().m_269036_(null, titan), (float) (Math.max(1, rs.titanChargeDamage) * dmgMul()));
                p.m_20334_(0, 0.9, -1.7);
                p.f_19864_ = true;
            }
        }
        // Defenses in the zone take half the building damage.
        hitRect(l, zone[0], zone[1], zone[2], zone[3], Math.max(1f, rs.titanBuildDamage * 0.5f));
        breakSector(l, now);
        charge = 3;
        // Stun seconds (at least 2) plus any crystal bonus from stages 1–2. For example, 6 s plus
        // a 40-tick bonus gives 160 ticks.
        chargeAt = now + Math.max(2, rs.titanChargeStun) * 20L + stunBonus;
        stunBonus = 0;
        stunning = true;
        pose(TitanAnimated.Pose.STUNNED, (int) Math.max(20, chargeAt - now));
        // The stun is a window ending with it; capDamage's charge branch governs what damage
        // lands.
        windowUntil = chargeAt;
        windowDealt = 0;
        titan.m_146915_(true);
        if (bar != null) bar.m_6451_(BossEvent.BossBarColor.RED);
        announce(l, "\u00a7c\u00a7l\u2694 " + WSLang.t("rift.t.stunned", rs.titanChargeStun));
    }

    /** Décalage en X des secteurs de charge, en fraction du rayon. */
    private static final double[] SECTOR_OFF = {0.0, -0.42, 0.42};
    /**
     * Makes the empty-claim log fire once per server run.
     */
    private static boolean warnedNoBuildings;

    /** Fissures annonçant l'arrachage du bord de l'île pendant le télégraphe de charge. */
    private static void crackTelegraph(ServerLevel l) {
        // No cracks for a sector already broken, or before any charge has set zone.
        if (!rs.titanIslandBreak || brokenSectors.contains(chargeSector) || zone == null) return;
        BlockPos c = RiftManager.CENTER;
        if (bite != null) {
            // Progress 0..1 through the 60-tick telegraph.
            bite.telegraph(l, 1 - (chargeAt - now0(l)) / 60.0);
            l.m_5594_(null, BlockPos.m_274561_(chargeX, c.m_123342_(), zone[3]), SoundEvents.f_144108_,
                    SoundSource.HOSTILE, 3, 0.5f);
            return;
        }
        // Fallback cracks: 16 random points between the island edge and depth blocks inward.
        int sr = siegeRadius;
        int depth = Math.max(2, rs.titanBreakDepth);
        for (int i = 0; i < 16; i++) {
            double x = zone[0] + RNG.nextDouble() * (zone[1] - zone[0]);
            double dx = x - c.m_123341_() - 0.5;
            double z = c.m_123343_() + 0.5 + Math.sqrt(Math.max(0, (double) sr * sr - dx * dx))
                    - RNG.nextDouble() * depth;
            int gy = groundY(l, (int) Math.floor(x), (int) Math.floor(z));
            // Columns with no ground are skipped.
            if (gy <= l.m_141937_() + 1) continue;
            l.m_8767_(ORANGE, x, gy + 0.05, z, 2, .4, 0, .4, 0);
            BlockState st = l.m_8055_(new BlockPos((int) Math.floor(x), gy - 1, (int) Math.floor(z)));
            if (!st.m_60795_())
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st), x, gy + 0.1, z, 3, .3, .1, .3, .05);
        }
        l.m_5594_(null, BlockPos.m_274561_(chargeX, c.m_123342_(), zone[3]), SoundEvents.f_144108_,
                SoundSource.HOSTILE, 3, 0.5f);
    }

    /** Arrache le bord de l'île dans le secteur de la charge (une fois par secteur). */
    private static void breakSector(ServerLevel l, long now) {
        // The set's add returns false for a sector already broken, so each edge breaks once; the
        // sector is marked even when the break then finds nothing.
        if (!rs.titanIslandBreak || !brokenSectors.add(chargeSector)) return;
        BlockPos c = RiftManager.CENTER;
        if (bite != null) {
            TitanIslandBreak b = bite;
            bite = null;
            int[] falling = {0};
            // The box is read as x-min, x-max, z-min, z-max for hitRect; a null box means nothing
            // broke and nothing is hit.
            double[] box = b.execute(l, falling);
            if (box == null) return;
            announce(l, "\u00a76\u00a7l" + WSLang.t("rift.titan.island_break"));
            l.m_5594_(null, BlockPos.m_274561_(chargeX, c.m_123342_(), zone[3]), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 8, 0.3f);
            hitRect(l, box[0], box[1], box[2], box[3], Math.max(1f, rs.titanBuildDamage * 2f));
            return;
        }
        int sr = siegeRadius;
        // Depth is clamped to 2..radius/2.
        int depth = Math.max(2, Math.min(sr / 2, rs.titanBreakDepth));
        int x0 = (int) Math.floor(zone[0]);
        int x1 = (int) Math.ceil(zone[1]);
        // Colonnes {x, z, délai} : celles du bord tombent en premier.
        List<int[]> cols = new ArrayList<>();
        // Scans the zone's x range from the center out past the edge. A column is kept if its
        // distance is between radius − depth and radius + 3 and at least 12 from the center.
        for (int x = x0; x <= x1; x++)
            for (int z = c.m_123343_(); z <= c.m_123343_() + sr + 3; z++) {
                double d = Math.hypot(x - c.m_123341_(), z - c.m_123343_());
                if (d < sr - depth || d > sr + 3 || d < 12) continue;
                // Delay grows inward, so the rim falls first. For example, radius 24, depth 6: d =
                // 27 gives 0 ticks, d = 18 gives 40.
                cols.add(new int[]{x, z, (int) Math.round((sr + 3 - d) / (depth + 3.0) * 40)});
            }
        if (cols.isEmpty()) return;
        announce(l, "\u00a76\u00a7l" + WSLang.t("rift.titan.island_break"));
        l.m_5594_(null, BlockPos.m_274561_(chargeX, c.m_123342_(), zone[3]), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 8, 0.3f);
        int[] falling = {0};
        // Each column collapses after 4 ticks plus its delay plus 0..3 random ticks; all share one
        // falling counter.
        for (int[] col : cols)
            RiftManager.later(l.m_7654_(), 4 + col[2] + RNG.nextInt(4),
                    () -> collapseColumn(l, col[0], col[1], falling));
        // Defenses over the broken strip take double building damage.
        hitRect(l, zone[0], zone[1], c.m_123343_() + sr - depth, c.m_123343_() + sr + 3,
                Math.max(1f, rs.titanBuildDamage * 2f));
    }

    /** Vide une colonne de l'île ; quelques blocs tombent en blocs chutants (220 au plus). */
    static void collapseColumn(ServerLevel l, int x, int z, int[] falling) {
        BlockPos c = RiftManager.CENTER;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int seen = 0;
        for (int y = c.m_123342_() + 14; y >= c.m_123342_() - 45; y--) {
            m.m_122178_(x, y, z);
            BlockState st = l.m_8055_(m);
            if (st.m_60795_() || st.m_60734_() instanceof EntityBlock || st.m_60800_(l, m) < 0) continue;
            // Only the first two solid blocks of a column can fall, with a one-in-two chance each,
            // and at most 220 across the whole break; everything else is set to air.
            if (seen < 2 && falling[0] < 220 && RNG.nextInt(2) == 0) {
                FallingBlockEntity fb = FallingBlockEntity.m_201971_(l, m.m_7949_(), st);
                fb.m_272001_();
                fb.f_31943_ = false;
                falling[0]++;
            } else {
                l.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
            }
            seen++;
        }
        // Dust on one column in three, sound on one in eight, so a wide break does not flood
        // players.
        if (RNG.nextInt(3) == 0)
            l.m_8767_(ParticleTypes.f_123755_, x + 0.5, c.m_123342_() + 1, z + 0.5, 2, .3, .3, .3, .02);
        if (RNG.nextInt(8) == 0)
            l.m_5594_(null, new BlockPos(x, c.m_123342_(), z), SoundEvents.f_144108_, SoundSource.BLOCKS, 2, 0.5f);
    }

    /** Coups au corps-à-corps après l'étourdissement : un cercle sur un joueur, impact 25 ticks plus tard. */
    private static void meleeTick(ServerLevel l, long now) {
        BlockPos c = RiftManager.CENTER;
        if (now >= nextMeleeAt) {
            nextMeleeAt = now + 50;
            List<ServerPlayer> al = alive(l);
            if (!al.isEmpty()) {
                ServerPlayer t = al.get(RNG.nextInt(al.size()));
                strikes.add(new double[]{t.m_20185_(), t.m_20189_(), now + 25});
            }
        }
        for (double[] s : new ArrayList<>(strikes)) {
            // Circles are redrawn every 3 ticks until each strike lands.
            if (now % 3 == 0) ring(l, s[0], c.m_123342_() + 1, s[1], 5, RED, 24);
            if (now < s[2]) continue;
            strikes.remove(s);
            l.m_8767_(ParticleTypes.f_123812_, s[0], c.m_123342_() + 1, s[1], 1, 0, 0, 0, 0);
            l.m_5594_(null, BlockPos.m_274561_(s[0], c.m_123342_(), s[1]), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 5, 0.6f);
            for (ServerPlayer p : l.m_6907_()) {
                double d = Math.hypot(p.m_20185_() - s[0], p.m_20189_() - s[1]);
                if (d < 40) ShakePacket.send(p, 20, 1.0f);
                // Hit within 5.2 blocks horizontally and within 5 blocks of the arena height.
                if (!p.m_5833_() && p.m_6084_() && d <= 5.2 && Math.abs(p.m_20186_() - c.m_123342_()) < 5) {
                    p.m_6469_(l.m_269111_().m_269036_(null, titan),
                            (float) (Math.max(1, rs.titanMeleeDamage) * dmgMul()));
                    if (RiftRelics.shockImmune(p)) continue;
                    double dx = p.m_20185_() - s[0], dz = p.m_20189_() - s[1];
                    double len = Math.max(.5, Math.hypot(dx, dz));
                    p.m_20334_(dx / len * 1.0, 0.6, dz / len * 1.0);
                    p.f_19864_ = true;
                }
            }
        }
    }

    /** Position de base du Titan et sa hauteur : {x, y, z, hauteur}. */
    static double[] deathPos() {
        double h = 40;
        try {
            if (rs != null) h = titanHeight();
        } catch (Exception e) {}
        return new double[]{baseX, baseY, baseZ, h};
    }

    // ===================================================================
    //  CRISTAUX (points faibles)
    // ===================================================================

    /** Pose les cristaux manquants sur la face avant du Titan (8 au plus). */
    private static void spawnCrystals(ServerLevel l) {
        // Respawns only missing weak points; existing ones keep their slots.
        if (titan == null) return;
        int n = Math.max(0, Math.min(8, rs.titanCrystals));
        double hw = halfWidth();
        // Oublie les cristaux déjà détruits.
        for (int i = crystals.size() - 1; i >= 0; i--) {
            Entity e = l.m_8791_(crystals.get(i));
            if (e == null || e.m_213877_()) {
                crystals.remove(i);
                crystalOff.remove(i);
            }
        }
        if (n == 0) return;
        for (int i = 0; i < n; i++) {
            // Slots are spread evenly over 80% of the width. For example, 4 crystals at half-width
            // 10 give dx −6, −2, 2, 6.
            float dx = (float) ((i + 0.5) / n * 2 * hw * 0.8 - hw * 0.8);
            // Heights alternate between 5 and 12 blocks.
            float dy = 5f + i % 2 * 7f;
            boolean have = false;
            // A slot is matched by dx, so a surviving crystal blocks a duplicate.
            for (float[] o : crystalOff)
                if (Math.abs(o[0] - dx) < 0.01f) { have = true; break; }
            if (have) continue;
            // 1.5 blocks in front of the face, minus the lean at that height. Health is at least
            // 10.
            UUID id = RiftFortress.spawnTitanCrystal(l, titan.m_20185_() + dx, titan.m_20186_() + dy,
                    titan.m_20189_() - hw - 1.5 - forward(dy), Math.max(10, rs.titanCrystalHp),
                    "\u00a7d" + WSLang.t("rift.t.weak_point"));
            crystals.add(id);
            crystalOff.add(new float[]{dx, dy});
        }
        if (now0(l) % 1L == 0L)
            announce(l, "\u00a7d\u00a7l\u2726 " + WSLang.t("rift.t.crystals", rs.titanCrystalPercent));
    }

    /**
     * Current server tick, the same clock tick receives.
     */
    private static long now0(ServerLevel l) { return l.m_7654_().m_129921_(); }

    /**
     * Reapplies each stored offset, so crystals follow the Titan during a charge.
     */
    private static void placeCrystals(ServerLevel l) {
        if (titan == null) return;
        double hw = halfWidth();
        for (int i = 0; i < crystals.size(); i++) {
            Entity e = l.m_8791_(crystals.get(i));
            if (e == null) continue;
            float[] o = crystalOff.get(i);
            e.m_6034_(titan.m_20185_() + o[0], titan.m_20186_() + o[1], titan.m_20189_() - hw - 1.5 - forward(o[1]));
        }
    }

    /** Cristal brisé : part de vie retirée au Titan, et étourdissement prolongé pendant une charge. */
    static void crystalDown(ServerLevel l) {
        // Ignored once the Titan is dead or gone.
        if (titan == null || dead || !titan.m_6084_()) return;
        pose(TitanAnimated.Pose.HURT, 10);
        // The cut is titanCrystalPercent of maxHp; it never takes the Titan below 1 health (nor
        // lifts it back to 1).
        float cut = (float) (maxHp * Math.max(0, rs.titanCrystalPercent) / 100.0), hp = titan.m_21223_();
        titan.m_21153_(Math.max(Math.min(1f, hp), hp - cut));
        // What the cut took counts against the charge cap, leaving less room for player damage
        // during the same charge.
        chargeDealt += charge != 0 ? hp - titan.m_21223_() : 0f;
        l.m_5594_(null, titan.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 6, 0.5f);
        for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 20, 0.6f);
        // The bonus is set in seconds and converted to ticks.
        long bonus = Math.max(0, rs.titanCrystalStunBonus) * 20L;
        // Stunned: the stun and its window both stretch. Telegraph or advance: the bonus is saved
        // for impact. Idle or later stages: health cut only.
        if (charge == 3) {
            chargeAt += bonus;
            windowUntil += bonus;
            announce(l, "\u00a7d\u00a7l\u2726 "
                    + WSLang.t("rift.t.crystal_stun", rs.titanCrystalPercent, rs.titanCrystalStunBonus));
        } else if (charge != 0 && charge < 3) {
            stunBonus = (int) (stunBonus + bonus);
            announce(l, "\u00a7d\u00a7l\u2726 " + WSLang.t("rift.t.crystal_charge", rs.titanCrystalPercent));
        } else {
            announce(l, "\u00a7d\u00a7l\u2726 " + WSLang.t("rift.t.crystal_down", rs.titanCrystalPercent));
        }
    }

    // ===================================================================
    //  VAGUES, BÂTIMENTS, PHASES
    // ===================================================================

    /** Vagues de monstres à partir de la phase 2, doublées à chaque phase, sous un plafond de monstres proches. */
    private static void waveTick(ServerLevel l, long now) {
        // Waves start at phase index 1; nextWaveAt is Long.MAX_VALUE until then.
        if (phase < 1 || now < nextWaveAt || titan == null) return;
        // The next wave is set before the cap check, so a skipped wave waits a full interval.
        nextWaveAt = now + Math.max(3, rs.titanWaveInterval) * 20L;
        // The shift binds after the subtraction: phase 1 gives ×1, phase 2 ×2, phase 3 ×4 the
        // base.
        int count = Math.max(1, rs.titanWaveBase) * (1 << Math.min(3, phase) - 1);
        // Counts monsters within 200 blocks horizontally and 80 vertically of the center; the cap
        // is at least 5.
        int near = l.m_45976_(Monster.class, new AABB(RiftManager.CENTER).m_82377_(200, 80, 200)).size();
        if (near >= Math.max(5, rs.titanWaveCap)) return;
        RiftManager.titanWave(l, count);
    }

    /** Défenses du royaume et engins de la Faille. */
    private static List<BlockPos> defensePositions() {
        // Kingdom defenses first, then engines when the Titan's level is a server level.
        List<BlockPos> out = new ArrayList<>();
        KingdomDefenses.forEachDefense((p, k) -> out.add(p));
        if (titan != null && titan.m_9236_() instanceof ServerLevel l) out.addAll(RiftEngines.positions(l));
        return out;
    }

    /**
     * Engines take damage within r + 1.5; the kingdom claim takes the rest. The return value is
     * whatever the claim reports.
     */
    private static int hitBuildings(ServerLevel l, BlockPos at, int r, float dmg) {
        RiftEngines.damageNear(l, Vec3.m_82512_(at), r + 1.5, dmg);
        if (!warnedNoBuildings && KingdomClaim.trackedCount() == 0) {
            warnedNoBuildings = true;
            TorlaVelMod.LOGGER.info("[Faille] Titan : aucun bâtiment du royaume n'a de PV suivis (claim inactif ou vide).");
        }
        return KingdomClaim.explosionDamage(at, r, dmg);
    }

    /**
     * Same split as hitBuildings, over an axis-aligned rectangle.
     */
    private static int hitRect(ServerLevel l, double x0, double x1, double z0, double z1, float dmg) {
        RiftEngines.damageRect(l, x0, x1, z0, z1, dmg);
        return KingdomClaim.damageRect(x0, x1, z0, z1, dmg);
    }

    /** Frappe une défense au hasard après un télégraphe. */
    private static void buildingStrike(ServerLevel l, long now) {
        List<BlockPos> list = defensePositions();
        if (list.isEmpty()) return;
        BlockPos t = list.get(RNG.nextInt(list.size()));
        double r = Math.max(2, rs.titanBuildRadius);
        pose(TitanAnimated.Pose.SLAM, 120);
        schedule(l, now, 60, WSLang.t("rift.t.building"),
                x -> ring(l, t.m_123341_() + 0.5, t.m_123342_() + 0.2, t.m_123343_() + 0.5, r, RED, 28), () -> {
            l.m_8767_(ParticleTypes.f_123812_, t.m_123341_() + 0.5, t.m_123342_() + 1, t.m_123343_() + 0.5,
                    2, .8, .5, .8, 0);
            l.m_5594_(null, t, SoundEvents.f_11913_, SoundSource.HOSTILE, 6, 0.5f);
            hitBuildings(l, t, (int) Math.ceil(r), Math.max(1, rs.titanBuildDamage));
            for (ServerPlayer p : alive(l)) {
                if (Math.hypot(p.m_20185_() - t.m_123341_() - 0.5, p.m_20189_() - t.m_123343_() - 0.5) <= r)
                    p.m_6469_(l.m_269111_().m_269036_(null, titan), (float) (10.0 * dmgMul()));
                ShakePacket.send(p, 25, 1.0f);
            }
        });
    }

    /** Titre et sous-titre de la nouvelle phase. */
    private static void phaseCinematic(ServerLevel l) {
        // Index 0 is blank, since this is only called from phase 1 on; later phases clamp to index
        // 3.
        String[] names = {"", "\u00a7e\u00a7l" + WSLang.t("rift.t.phase", 2),
                "\u00a76\u00a7l" + WSLang.t("rift.t.phase", 3), "\u00a7c\u00a7l" + WSLang.t("rift.t.phase", 4)};
        String[] subs = {"", "\u00a77" + WSLang.t("rift.t.phase_sub2"), "\u00a77" + WSLang.t("rift.t.phase_sub3"),
                "\u00a77" + WSLang.t("rift.t.phase_sub4")};
        for (ServerPlayer p : l.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(subs[Math.min(3, phase)])));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(names[Math.min(3, phase)])));
            ShakePacket.send(p, 60, 1.4f);
        }
        l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_12563_, SoundSource.HOSTILE, 6, 0.5f);
    }

    /** Ambiance selon la phase : particules, éclairs (phase 3+), traînées au sol (phase 4). */
    private static void phaseFx(ServerLevel l, long now) {
        // Nothing until phase index 1.
        if (phase < 1 || titan == null) return;
        BlockPos c = RiftManager.CENTER;
        // Radius floor of 16 keeps effects spread in small arenas.
        int sr = Math.max(16, siegeRadius);
        if (now % 10 == 0) {
            for (int i = 0; i < 6; i++) {
                double a = RNG.nextDouble() * Math.PI * 2, d = RNG.nextDouble() * sr;
                // Particle type switches at phase 3.
                l.m_8767_(phase >= 3 ? ParticleTypes.f_123756_ : ParticleTypes.f_123744_,
                        c.m_123341_() + 0.5 + Math.cos(a) * d, c.m_123342_() + 1.5 + RNG.nextDouble() * 4,
                        c.m_123343_() + 0.5 + Math.sin(a) * d, 1, .2, .5, .2, .02);
            }
        }
        // Every 90 ticks from phase 2, lightning strikes 8 to 28 blocks beyond the radius.
        if (phase >= 2 && now % 90 == 0) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(l);
            if (bolt != null) {
                double a = RNG.nextDouble() * Math.PI * 2, d = sr + 8 + RNG.nextDouble() * 20;
                bolt.m_6027_(c.m_123341_() + 0.5 + Math.cos(a) * d, c.m_123342_(), c.m_123343_() + 0.5 + Math.sin(a) * d);
                bolt.m_20874_(true);
                l.m_7967_(bolt);
            }
        }
        // From phase 3, four trails every 20 ticks run from the rim toward 35% of the radius,
        // aimed around +z, the Titan's side.
        if (phase >= 3 && now % 20 == 0) {
            for (int k = 0; k < 4; k++) {
                double a = Math.PI / 2 + (RNG.nextDouble() - 0.5) * 1.2;
                for (double d = sr; d > sr * 0.35; d -= 1.4)
                    l.m_8767_(ParticleTypes.f_123797_,
                            c.m_123341_() + 0.5 + Math.cos(a) * d + (RNG.nextDouble() - 0.5), c.m_123342_() + 1.05,
                            c.m_123343_() + 0.5 + Math.sin(a) * d, 1, 0, 0, 0, 0);
            }
            // Nested in the 20-tick check, so this plays on ticks divisible by 100.
            if (now % 100 == 0) l.m_5594_(null, c, SoundEvents.f_12442_, SoundSource.HOSTILE, 3, 0.4f);
        }
    }

    /**
     * Sets dead but keeps titan, so tick stops here on later ticks; the relic system is notified
     * before the state is torn down.
     */
    private static void onTitanDeath(ServerLevel l) {
        if (titanId != null) RiftRelics.onBossDefeated(l.m_7654_(), titanId);
        charge = 0;
        stunning = false;
        strikes.clear();
        dead = true;
        pending.clear();
        clearMeteors(l);
        clearHitboxes(l);
        if (bar != null) {
            bar.m_7706_();
            bar = null;
        }
        for (ServerPlayer p : l.m_6907_()) ShakePacket.send(p, 120, 1.6f);
        l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_12556_, SoundSource.HOSTILE, 10, 0.4f);
        l.m_8767_(ParticleTypes.f_123812_, baseX, baseY + 25, baseZ, 6, 8, 12, 8, 0);
        for (UUID id : new ArrayList<>(avatars)) {
            Entity e = l.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        avatars.clear();
    }

    /** Retire le Titan et tout ce qu'il a posé. */
    static void clear(ServerLevel l) {
        // Removes the reused caster, then any other tagged casters within 80 blocks of the center.
        if (caster != null && !caster.m_213877_()) caster.m_146870_();
        caster = null;
        // Lanceurs orphelins retrouvés par leur tag.
        for (Entity e : new ArrayList<>(l.m_6443_(Mob.class, new AABB(RiftManager.CENTER).m_82400_(80),
                m -> m.m_19880_().contains("ws_titan_caster"))))
            e.m_146870_();
        clearMeteors(l);
        clearHitboxes(l);
        charge = 0;
        chargeDue = false;
        stunning = false;
        strikes.clear();
        if (titan != null && !titan.m_213877_()) titan.m_146870_();
        for (UUID id : new ArrayList<>(avatars)) {
            Entity e = l.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        avatars.clear();
        pending.clear();
        if (bar != null) {
            bar.m_7706_();
            bar = null;
        }
        // Fully resets, so spawn can be called again; rs and siegeRadius keep their old values
        // until then.
        titan = null;
        titanId = null;
        dead = false;
        emerging = false;
        windowUntil = 0;
        windowDealt = 0;
    }

    // ===================================================================
    //  BLOCS D'AFFICHAGE DES MÉTÉORES
    // ===================================================================

    /** Disposition du bouquet : {dx, dy, dz, taille}. */
    private static final float[][] CLUSTER = {
            {0f, 0f, 0f, 1.7f}, {1f, 0f, 0f, 1.2f}, {-1f, 0f, 0f, 1.2f}, {0f, 1f, 0f, 1.2f}, {0f, -1f, 0f, 1.2f},
            {0f, 0f, 1f, 1.2f}, {0f, 0f, -1f, 1.2f}, {0.8f, 0.8f, 0.8f, 0.9f}, {-0.8f, 0.8f, -0.8f, 0.9f},
            {0.8f, -0.8f, -0.8f, 0.9f}, {-0.8f, -0.8f, 0.8f, 0.9f}};

    /**
     * Parses "id=weight" entries, weights clamped to 1..50 and defaulting to 1. A bad weight is
     * ignored, but the name is still stripped. Example: "blackstone=3, obsidian=2,
     * crying_obsidian=1, magma_block=1" builds a pool of 7, so blackstone wins 3 in 7. Unknown ids
     * are skipped; an empty pool returns the block scorch uses for its magma variant.
     */
    private static net.minecraft.world.level.block.state.BlockState pickBlock(String spec) {
        List<net.minecraft.world.level.block.state.BlockState> pool = new ArrayList<>();
        if (spec != null) for (String part : spec.split(",")) {
            String s = part.trim(); if (s.isEmpty()) continue;
            int w = 1, eq = s.lastIndexOf('='); // poids optionnel id=poids
            if (eq > 0) {
                try { w = Math.max(1, Math.min(50, Integer.parseInt(s.substring(eq + 1).trim()))); }
                catch (NumberFormatException ignored) {}
                s = s.substring(0, eq).trim();
            }
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation
                    .m_135820_(s.contains(":") ? s : "minecraft:" + s);
            if (id == null || !net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7804_(id)) continue;
            net.minecraft.world.level.block.state.BlockState st =
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
            for (int i = 0; i < w; i++) pool.add(st);
        }
        return pool.isEmpty() ? Blocks.f_50450_.m_49966_() : pool.get(RNG.nextInt(pool.size()));
    }

    /**
     * NBT float list, used for the display transform vectors.
     */
    private static net.minecraft.nbt.ListTag floats(float... v) {
        net.minecraft.nbt.ListTag t = new net.minecraft.nbt.ListTag();
        for (float f : v) t.add(net.minecraft.nbt.FloatTag.m_128566_(f));
        return t;
    }

    /** Transformation d'un bloc de taille s centré sur c et tourné par rot autour de son centre. */
    private static net.minecraft.nbt.CompoundTag meteorTransform(
            org.joml.Vector3f c, org.joml.Quaternionf rot, float s) {
        // A block model spans 0..1 from its corner, so the translation is center plus the rotated
        // half-size corner, which makes the rotation turn about the block's center. Example: size
        // 2, no rotation gives translation c − (1, 1, 1).
        org.joml.Vector3f corner = rot.transform(new org.joml.Vector3f(-s / 2, -s / 2, -s / 2));
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128365_("translation", floats(c.x + corner.x, c.y + corner.y, c.z + corner.z));
        tag.m_128365_("left_rotation", floats(rot.x, rot.y, rot.z, rot.w));
        tag.m_128365_("scale", floats(s, s, s));
        tag.m_128365_("right_rotation", floats(0, 0, 0, 1));
        return tag;
    }

    /** Centre d'un bloc du bouquet, tourné autour du pivot puis décalé de base. */
    private static org.joml.Vector3f partCenter(float[] p, float k, org.joml.Quaternionf rot,
            org.joml.Vector3f base) {
        // The cluster offset is scaled by k, rotated, then shifted by base.
        org.joml.Vector3f o = rot.transform(new org.joml.Vector3f(p[0] * k, p[1] * k, p[2] * k));
        return o.add(base);
    }

    /** UUID de tous les blocs d'affichage vivants (météores, rochers, effets). */
    private static final java.util.Set<UUID> METEOR_IDS = new java.util.HashSet<>();
    /** Télémétrie pour -Dtorlavel.debugMeteors=true. */
    private static final boolean DEBUG_METEORS =
            Boolean.getBoolean("torlavel.debugMeteors");

    /**
     * Lets other code recognise these display blocks by UUID.
     */
    static boolean isMeteorPart(UUID id) { return METEOR_IDS.contains(id); }

    /** Retire UN bloc : liste épurée (toujours) puis entité (si encore là). */
    private static void dropMeteorPart(net.minecraft.world.entity.Display.BlockDisplay d,
                                       String why) {
        // The id is removed even when the entity is already gone, so the set cannot keep stale
        // ids.
        if (d == null) return;
        METEOR_IDS.remove(d.m_20148_());
        if (!d.m_213877_()) d.m_146870_();
        if (DEBUG_METEORS) TorlaVelMod.LOGGER.info("[Météore] bloc retiré ({})", why);
    }

    /**
     * The display is placed at target plus offset, high up toward the Titan. Zero width and
     * height, view range 6, and a tag so cleanup can find it. Its id is registered before adding
     * and dropped again if the world refuses it.
     */
    private static net.minecraft.world.entity.Display.BlockDisplay spawnPart(
            ServerLevel l, Meteor m, net.minecraft.world.level.block.state.BlockState st,
            net.minecraft.nbt.CompoundTag transformation) {
        net.minecraft.world.entity.Display.BlockDisplay d =
                net.minecraft.world.entity.EntityType.f_268573_.m_20615_(l);
        if (d == null) return null;
        d.m_7678_(m.tx + m.off.x, m.ty + m.off.y, m.tz + m.off.z, 0, 0);
        net.minecraft.nbt.CompoundTag tag = d.m_20240_(new net.minecraft.nbt.CompoundTag());
        tag.m_128365_("block_state", net.minecraft.nbt.NbtUtils.m_129202_(st));
        tag.m_128365_("transformation", transformation);
        // Pleine luminosité : le météore reste lisible quelle que soit l'heure.
        net.minecraft.nbt.CompoundTag light = new net.minecraft.nbt.CompoundTag();
        light.m_128405_("sky", 15); light.m_128405_("block", 15);
        tag.m_128365_("brightness", light);
        tag.m_128350_("view_range", 6f);
        tag.m_128350_("width", 0f); tag.m_128350_("height", 0f);
        d.m_20258_(tag);
        d.m_20049_("ws_meteor");
        METEOR_IDS.add(d.m_20148_());
        if (!l.m_7967_(d)) {
            METEOR_IDS.remove(d.m_20148_());
            TorlaVelMod.LOGGER.warn("[Météore] un bloc d'affichage n'a pas pu être ajouté au monde.");
            return null;
        }
        return d;
    }

    /**
     * The smoke flag overrides the configured kind; unknown kinds use the default flame-style
     * particle.
     */
    private static net.minecraft.core.particles.ParticleOptions trail(String kind, boolean smoke) {
        if (smoke) return net.minecraft.core.particles.ParticleTypes.f_123755_;
        return "soul".equalsIgnoreCase(kind) ? net.minecraft.core.particles.ParticleTypes.f_123745_
                : "smoke".equalsIgnoreCase(kind) ? net.minecraft.core.particles.ParticleTypes.f_123777_
                : net.minecraft.core.particles.ParticleTypes.f_123744_;
    }

    /**
     * tx/ty/tz is the ground target. off points from the target to the spawn point in the sky, and
     * the fall animates its inverse.
     */
    private static final class Meteor {
        double tx, ty, tz, radius = 6, damage = 12;
        /**
         * A crater radius of 0 means no crater.
         */
        int craterR, craterTicks = 200;
        /** Dégâts aux bâtiments à l'impact. */
        float buildDamage;
        /** Suit un joueur jusqu'au verrouillage. */
        UUID follow; long lockAt;
        /**
         * Set in newMeteor: up to 28 blocks horizontally toward the Titan and 40 up, scaled by
         * offMul.
         */
        org.joml.Vector3f off;
        /**
         * spawnAt is impactAt − fall. animAt is 2 ticks after spawn.
         */
        long spawnAt, impactAt, animAt;
        boolean spawned, animated, bolide; // bolide : fait apparaître un bolide à l'impact
        /** Échelle du bouquet. */
        float k;
        /**
         * Final spin of the fall, the same for every meteor.
         */
        org.joml.Quaternionf endRot;
        final List<net.minecraft.world.entity.Display.BlockDisplay> parts = new ArrayList<>();
        final List<float[]> layout = new ArrayList<>();
        final List<net.minecraft.world.level.block.state.BlockState> states = new ArrayList<>();
    }

    /** Bloc remplacé par un impact, restauré plus tard. */
    private static final class Restore {
        /**
         * Original block, position, and the tick at which it is put back.
         */
        final BlockPos pos; final net.minecraft.world.level.block.state.BlockState state; final long at;
        Restore(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, long at) {
            this.pos = pos; this.state = state; this.at = at;
        }
    }

    /**
     * A meteor is added at cast time; its displays only appear at spawnAt.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    /** Compteur de météores : tous les N (config), un bolide. */
    private static int meteorCount = 0;
    /** Au-delà de ce nombre de mobs suivis, plus aucun bolide n'apparaît. */
    private static final int BOLIDE_ALIVE_CAP = 60;

    /** Bolide posé à l'impact, enregistré dans la horde si elle tourne. */
    private static void spawnBolide(ServerLevel l, double x, double y, double z) {
        // Based on the registry's total size, not just bolides.
        if (MobRegistry.size() >= BOLIDE_ALIVE_CAP) return;
        com.torlavel.entity.Bolide b =
                com.torlavel.registry.ModEntities.BOLIDE
                        .get().m_20615_(l);
        if (b == null) return;
        b.m_7678_(x, y, z, RNG.nextFloat() * 360f, 0);
        b.landFromMeteor();
        b.m_6518_(l, l.m_6436_(b.m_20183_()), net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, null, null);
        if (!l.m_7967_(b)) return;
        // Registered with the horde only while it runs; otherwise it is a plain entity.
        if (HordeManager.get().isRunning()) {
            HordeEntity t = new HordeEntity();
            t.entityType = "torlavel:bolide";
            t.customName = null;
            MobRegistry.register(b, t);
        }
    }

    /**
     * Scorched blocks waiting to be restored; clearMeteors restores them all at once.
     */
    private static final List<Restore> RESTORES = new ArrayList<>();

    /** Averse de météores autour des joueurs ; cercles rouges au sol jusqu'à l'impact. */
    private static void meteors(ServerLevel l, long now, List<ServerPlayer> alive) {
        // Example: base 3, 2 per player, 3 living gives 9 meteors.
        int n = Math.max(1, rs.meteorBase + Math.max(0, rs.meteorPerPlayer) * alive.size());
        double radius = Math.max(1.5, rs.meteorRadius);
        int delay = Math.max(10, rs.meteorDelay);
        // The fall is clamped to 8..delay − 2, so displays exist before impact.
        int fall = Math.max(8, Math.min(delay - 2, rs.meteorFall));
        List<double[]> spots = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each spot is within ±2.5 blocks of a random living player; spots over the void are
            // dropped.
            ServerPlayer t = alive.get(RNG.nextInt(alive.size()));
            double x = t.m_20185_() + (RNG.nextDouble() - .5) * 5;
            double z = t.m_20189_() + (RNG.nextDouble() - .5) * 5;
            int gy = groundY(l, (int) Math.floor(x), (int) Math.floor(z));
            if (gy > l.m_141937_() + 1) spots.add(new double[]{x, gy, z});
        }
        if (spots.isEmpty()) return;
        long start = now, impact = now + delay;
        // Example: radius 6 gives round(2) = 2, clamped to 1..3; 0 when craters are off.
        int craterR = rs.meteorCrater ? (int) Math.max(1, Math.min(3, Math.round(radius / 3.0))) : 0;
        for (double[] s : spots) {
            Meteor mt = newMeteor(s[0], s[1], s[2], (float) Math.max(0.3, rs.meteorSize / 3.0),
                    radius, rs.meteorDamage, craterR, 200, impact,
                    fall, 1f, rs.meteorBlocks);
            mt.buildDamage = Math.max(1f, rs.titanBuildDamage / 3f);
            // The counter runs across casts, so every Nth meteor of the fight carries a bolide.
            if (rs.meteorBolideEvery > 0 && ++meteorCount % rs.meteorBolideEvery == 0)
                mt.bolide = true;
        }
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, delay);
        // Fires nothing; impact happens in tickMeteors at the same tick.
        schedule(l, now, delay, WSLang.t("rift.t.meteors"), t -> {
            // At least 0.05, so a little wave shows from the first draw.
            double f = Math.max(0.05, Math.min(1, (t - start) / (double) delay));
            for (double[] s : spots) {
                ring(l, s[0], s[1], s[2], radius, RED, (int) (radius * 7)); // cercle de la zone touchée
                for (double r = 1; r <= radius * f; r += 1) // onde qui s'étend jusqu'à l'impact
                    ring(l, s[0], s[1], s[2], r, RED, Math.max(6, (int) (r * 4)));
            }
        }, () -> {});
    }

    /** Construit un météore et l'enregistre ; il apparaît fall ticks avant l'impact. */
    private static Meteor newMeteor(double x, double y, double z, float k, double radius,
            double dmg, int craterR, int craterTicks, long impactAt, int fall, float offMul,
            String blocks) {
        Meteor m = new Meteor();
        m.tx = x; m.ty = y; m.tz = z; m.k = k; m.radius = radius; m.damage = dmg;
        m.craterR = craterR; m.craterTicks = craterTicks;
        // Direction from the target toward the Titan's base; the floor of 1 avoids dividing by
        // zero when they coincide.
        double dx = baseX - x, dz = baseZ - z, len = Math.max(1, Math.hypot(dx, dz));
        m.off = new org.joml.Vector3f((float) (dx / len * 28 * offMul), 40f * offMul,
                (float) (dz / len * 28 * offMul));
        // Displays appear fall ticks before impact; the target can still move until then.
        m.impactAt = impactAt; m.spawnAt = impactAt - fall;
        // Fixed end spin of 150° about one skewed axis.
        m.endRot = new org.joml.Quaternionf().rotateAxis((float) Math.toRadians(150),
                0.6f, 0.8f, 0.3f);
        for (float[] p : CLUSTER) {
            m.layout.add(p);
            m.states.add(pickBlock(blocks));
        }
        METEORS.add(m);
        return m;
    }

    /** Météores traqueurs : un par joueur distinct, leur nombre croît avec la phase. */
    private static void trackingMeteors(ServerLevel l, long now, List<ServerPlayer> alive) {
        // A shuffled copy, so each player is picked at most once. Count is 1 + phase/2: one in
        // phases 0–1, two in 2–3, capped by the player count.
        List<ServerPlayer> pool = new ArrayList<>(alive);
        Collections.shuffle(pool, RNG);
        int n = Math.min(pool.size(), 1 + phase / 2);
        int delay = 70, fall = 20;
        List<Meteor> mine = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ServerPlayer t = pool.get(i);
            int gy = groundY(l, t.m_146903_(), t.m_146907_());
            if (gy <= l.m_141937_() + 1) continue;
            // Impacts échelonnés de 12 ticks.
            long imp = now + 70 + i * 12L;
            // Smaller than a shower meteor: 85% size and 80% radius, a crater of 1 restored after
            // 160 ticks, and a fall of 20.
            Meteor m = newMeteor(t.m_20185_(), gy, t.m_20189_(),
                    (float) Math.max(0.3, rs.meteorSize / 3.0) * 0.85f, Math.max(1.5, rs.meteorRadius) * 0.8,
                    rs.titanTrackingDamage, 1, 160, imp, 20, 1f, rs.meteorBlocks);
            m.follow = t.m_20148_();
            m.buildDamage = Math.max(1f, rs.titanBuildDamage / 3f);
            // Locks 20 ticks before impact, the same tick the displays spawn, so the target
            // freezes when the meteor appears.
            m.lockAt = imp - 20;
            mine.add(m);
        }
        if (mine.isEmpty()) return;
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, 70);
        // The entry lasts until the last staggered impact.
        schedule(l, now, 70 + (mine.size() - 1) * 12, WSLang.t("rift.titan.meteor_track"), t -> {
            for (Meteor m : mine) {
                if (t >= m.impactAt) continue;
                boolean locked = t >= m.lockAt;
                // Rouge une fois verrouillé ; violet tant qu'il suit encore le joueur.
                ring(l, m.tx, m.ty, m.tz, m.radius, locked ? RED : VIOLET, (int) (m.radius * 7));
                if (locked) ring(l, m.tx, m.ty, m.tz, m.radius * 0.5, RED, 14);
            }
        }, () -> {});
    }

    /** Pluie de lave : petits météores de magma, un sur deux près d'un joueur, l'autre au hasard dans la zone. */
    private static void lavaRain(ServerLevel l, long now, List<ServerPlayer> alive) {
        // Example: 3 players gives 14 meteors. Even indices land within ±4 blocks of a random
        // player, odd ones anywhere in the disc.
        int n = 8 + 2 * alive.size();
        int sr = Math.max(RiftManager.radius(), siegeRadius) - 2;
        BlockPos c = RiftManager.CENTER;
        List<Meteor> mine = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double x, z;
            if (i % 2 == 0) {
                ServerPlayer t = alive.get(RNG.nextInt(alive.size()));
                x = t.m_20185_() + (RNG.nextDouble() - .5) * 8;
                z = t.m_20189_() + (RNG.nextDouble() - .5) * 8;
            } else {
                // The square root spreads points evenly by area instead of crowding the center.
                double a = RNG.nextDouble() * Math.PI * 2, d = Math.sqrt(RNG.nextDouble()) * sr;
                x = c.m_123341_() + .5 + Math.cos(a) * d;
                z = c.m_123343_() + .5 + Math.sin(a) * d;
            }
            int gy = groundY(l, (int) Math.floor(x), (int) Math.floor(z));
            if (gy <= l.m_141937_() + 1) continue;
            // Impacts spread over 50 to 99 ticks.
            long imp = now + 50 + RNG.nextInt(50);
            // Small fixed-size magma meteors; each crater of 1 is restored after 240 ticks.
            Meteor lm = newMeteor(x, gy, z, 0.45f, 2.0, Math.max(1, rs.titanLavaDamage),
                    1, 240, imp, 16, 0.8f, "magma_block=4, blackstone=1");
            lm.buildDamage = Math.max(1f, rs.titanBuildDamage / 6f);
            mine.add(lm);
        }
        if (mine.isEmpty()) return;
        // The skill ends at the latest impact.
        long last = now;
        for (Meteor m : mine) last = Math.max(last, m.impactAt);
        // Cercles de visée jusqu'à chaque impact ; la compétence se termine au dernier.
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, 50);
        schedule(l, now, (int) (last - now), WSLang.t("rift.titan.lava_rain"), t -> {
            for (Meteor m : mine)
                if (t < m.impactAt) ring(l, m.tx, m.ty, m.tz, m.radius, RED, 14);
        }, () -> {});
    }

    /** Météore géant sur le joueur qui a le plus de voisins à moins de 10 blocs. */
    private static void giantMeteor(ServerLevel l, long now, List<ServerPlayer> alive) {
        // Counts players within 10 blocks (squared 100), each counting itself. Ties keep the first
        // in the list.
        ServerPlayer best = alive.get(0);
        int bestN = -1;
        for (ServerPlayer p : alive) { // le centre de la foule
            int k = 0;
            for (ServerPlayer q : alive) if (q.m_20280_(p) < 100) k++;
            if (k > bestN) { bestN = k; best = p; }
        }
        double x = best.m_20185_(), z = best.m_20189_();
        int gy = groundY(l, best.m_146903_(), best.m_146907_());
        if (gy <= l.m_141937_() + 1) return;
        double radius = Math.max(2, rs.titanGiantRadius);
        int delay = 110;
        // Size 2.3, crater 4 restored after 400 ticks, and a fall of 45 from 1.8 × the usual
        // offset (72 blocks up).
        Meteor m = newMeteor(x, gy, z, 2.3f, radius, Math.max(1, rs.titanGiantDamage), 4, 400,
                now + 110, 45, 1.8f, rs.meteorBlocks);
        m.buildDamage = Math.max(1, rs.titanBuildDamage);
        long start = now;
        pose(com.torlavel.entity.TitanAnimated.Pose.THROW, 110);
        schedule(l, now, delay, WSLang.t("rift.titan.meteor_giant"), t -> {
            double f = Math.max(0.05, Math.min(1, (t - start) / (double) delay));
            ring(l, x, gy, z, radius, RED, 70);
            for (double r = 1.5; r <= radius * f; r += 1.5)
                ring(l, x, gy, z, r, RED, Math.max(8, (int) (r * 5)));
            if (t % 20 == 0) l.m_5594_(null, BlockPos.m_274561_(x, gy, z), SoundEvents.f_11699_, SoundSource.HOSTILE, 4, 0.5f);
        }, () -> {});
    }

    /** Météores en vol, blocs d'effet expirés et sol à restaurer. */
    private static void tickMeteors(ServerLevel l, long now) {
        // Per meteor: follow, spawn, start the fall, trail, impact. Then expired effects and
        // restores.
        for (Meteor m : new ArrayList<>(METEORS)) {
            // Traqueur : la cible suit le joueur jusqu'au verrouillage.
            if (m.follow != null && !m.spawned && now < m.lockAt
                    && l.m_8791_(m.follow) instanceof ServerPlayer fp && fp.m_6084_() && !fp.m_5833_()) {
                int gy = groundY(l, fp.m_146903_(), fp.m_146907_());
                if (gy > l.m_141937_() + 1) {
                    m.tx = fp.m_20185_(); m.ty = gy; m.tz = fp.m_20189_();
                }
            }
            // Apparition du bouquet en hauteur, décalé vers le Titan.
            if (!m.spawned && now >= m.spawnAt) {
                m.spawned = true;
                m.animAt = now + 2; // laisse le client recevoir les blocs avant l'interpolation
                org.joml.Quaternionf id = new org.joml.Quaternionf();
                for (int i = 0; i < m.layout.size(); i++) {
                    float[] p = m.layout.get(i);
                    // Entities sit at the offset point, so the start translation is just the
                    // cluster layout.
                    org.joml.Vector3f c = partCenter(p, m.k, id, new org.joml.Vector3f(0, 0, 0));
                    m.parts.add(spawnPart(l, m, m.states.get(i),
                            meteorTransform(c, id, p[3] * m.k)));
                }
                l.m_5594_(null, BlockPos.m_274561_(m.tx, m.ty, m.tz), SoundEvents.f_11874_, SoundSource.HOSTILE, 4, 0.5f);
            }
            // Chute : interpolation jusqu'au point d'impact, en tournant.
            if (m.spawned && !m.animated && now >= m.animAt) {
                m.animated = true;
                int dur = (int) Math.max(1, m.impactAt - now);
                org.joml.Vector3f end = new org.joml.Vector3f(-m.off.x, -m.off.y + 1.6f * m.k, -m.off.z);
                for (int i = 0; i < m.layout.size() && i < m.parts.size(); i++) {
                    net.minecraft.world.entity.Display.BlockDisplay d = m.parts.get(i);
                    if (d == null || d.m_213877_()) continue;
                    float[] p = m.layout.get(i);
                    net.minecraft.nbt.CompoundTag tag = d.m_20240_(new net.minecraft.nbt.CompoundTag());
                    tag.m_128365_("transformation", meteorTransform(partCenter(p, m.k, m.endRot, end),
                            m.endRot, p[3] * m.k));
                    tag.m_128405_("interpolation_duration", dur);
                    tag.m_128405_("start_interpolation", 0);
                    d.m_20258_(tag);
                }
            }
            // The trail follows the same linear path the client interpolates, ending 1.6 × k above
            // the target.
            if (m.spawned && now < m.impactAt) {
                // Traînée le long de la chute.
                double f = Math.max(0, Math.min(1, (now - m.spawnAt)
                        / (double) Math.max(1, m.impactAt - m.spawnAt)));
                double x = m.tx + m.off.x * (1 - f);
                double y = m.ty + 1.6 * m.k + m.off.y * (1 - f);
                double z = m.tz + m.off.z * (1 - f);
                l.m_8767_(trail(rs.meteorTrail, false), x, y, z, 6, .5 * m.k, .5 * m.k, .5 * m.k, .02);
                l.m_8767_(trail(rs.meteorTrail, true), x, y, z, 3, .4 * m.k, .4 * m.k, .4 * m.k, .01);
            }
            // Removed before impact, so nothing in impact can see it in the list.
            if (now >= m.impactAt) {
                METEORS.remove(m);
                impact(l, m, now);
            }
        }
        if (DEBUG_METEORS && (!METEORS.isEmpty()) && now % 5 == 0)
            TorlaVelMod.LOGGER.info("[Météore] {} météore(s) en vol, {} bloc(s) d'affichage vivant(s).",
                    METEORS.size(), METEOR_IDS.size());
        // Blocs d'effet arrivés à expiration.
        if (!FX.isEmpty()) for (Fx f : new ArrayList<>(FX)) {
            if (now < f.until) continue;
            FX.remove(f);
            dropMeteorPart(f.d, "effet");
        }
        // Each block is put back after its delay.
        if (!RESTORES.isEmpty()) for (Restore r : new ArrayList<>(RESTORES))
            if (now >= r.at) {
                RESTORES.remove(r);
                l.m_7731_(r.pos, r.state, 3); // le sol retrouve son bloc d'origine
            }
    }

    /**
     * Hit radius is 1.0667× the shown circle; for example radius 6 hits out to 6.4.
     */
    private static void impact(ServerLevel l, Meteor m, long now) {
        double x = m.tx, y = m.ty, z = m.tz;
        double radius = Math.max(1.5, m.radius);
        double hit = radius * 1.0666666666666667; // légère marge au-delà du cercle affiché
        if (m.bolide) spawnBolide(l, x, y, z);
        BlockPos at = BlockPos.m_274561_(x, y, z);
        // Meteors over radius 7 get stronger visuals, sound and shake.
        l.m_8767_(ParticleTypes.f_123812_, x, y + 1, z, radius > 7 ? 5 : 2, .6 * m.k, .4, .6 * m.k, 0);
        l.m_8767_(ParticleTypes.f_123756_, x, y + 1, z, (int) (20 * Math.max(.5, m.k)), radius * .4, .3, radius * .4, 0);
        for (net.minecraft.world.level.block.state.BlockState st : m.states)
            l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                    x, y + 1.2, z, 6, 1.2 * m.k, .6, 1.2 * m.k, .35);
        l.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.HOSTILE, radius > 7 ? 9f : 5f, radius > 7 ? 0.4f : 0.6f);
        // Secousse jusqu'à 5 rayons, plus forte près de l'impact.
        for (ServerPlayer p : l.m_6907_()) {
            double d = Math.hypot(p.m_20185_() - x, p.m_20189_() - z);
            if (d <= radius * 5)
                ShakePacket.send(p, radius > 7 ? 50 : 24,
                        (float) Math.max(.3, (radius > 7 ? 2.0 : 1.2) - d / (radius * 5)));
        }
        // Only players within 4 blocks vertically of the ground point are hit.
        for (ServerPlayer p : alive(l)) {
            if (Math.hypot(p.m_20185_() - x, p.m_20189_() - z) <= hit
                    && Math.abs(p.m_20186_() - y) < 4)
                p.m_6469_(l.m_269111_().m_269036_(null, titan),
                        (float) ((float) Math.max(1, m.damage) * dmgMul()));
        }
        for (net.minecraft.world.entity.Display.BlockDisplay d : m.parts) dropMeteorPart(d, "impact");
        if (m.buildDamage > 0)
            hitBuildings(l, at, (int) Math.ceil(radius), m.buildDamage);
        // craterR 0 skips the crater.
        if (m.craterR > 0) crater(l, at, m.craterR, now, m.craterTicks);
    }

    /** Cratère : environ deux blocs de surface sur trois roussissent dans le rayon r. */
    private static void crater(ServerLevel l, BlockPos at, int r, long now, int ticks) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r + 1) continue;
                if (RNG.nextInt(3) == 0) continue;
                scorch(l, new BlockPos(at.m_123341_() + dx,
                        groundY(l, at.m_123341_() + dx, at.m_123343_() + dz) - 1,
                        at.m_123343_() + dz), now, ticks, RNG.nextBoolean());
            }
    }

    /** Remplace un bloc solide par un bloc brûlé, restauré après ticks ; ignore les blocs
     *  posés du royaume, les blocs à entité et ceux déjà remplacés. */
    private static void scorch(ServerLevel l, BlockPos p, long now, int ticks, boolean magma) {
        // Skips air, blocks holding fluid, blocks already in either scorched form, and blocks
        // placed in the kingdom.
        net.minecraft.world.level.block.state.BlockState cur = l.m_8055_(p);
        if (cur.m_60795_() || !cur.m_60819_().m_76178_()
                || cur.m_60713_(Blocks.f_50450_) || cur.m_60713_(Blocks.f_50730_)
                || com.torlavel.horde.kingdom.KingdomClaim.isPlaced(p)) return;
        if (cur.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock) return; // contenus jamais perdus
        for (Restore r : RESTORES) if (r.pos.equals(p)) return; // déjà marqué : ne pas empiler
        // The original state is saved first, so clearMeteors can also put it back.
        RESTORES.add(new Restore(p, cur, now + ticks));
        l.m_7731_(p, (magma ? Blocks.f_50450_ : Blocks.f_50730_).m_49966_(), 3);
        l.m_8767_(ParticleTypes.f_123762_, p.m_123341_() + .5, p.m_123342_() + 1.1, p.m_123343_() + .5, 3, .2, .1, .2, 0.01);
    }

    /** Bloc d'affichage temporaire, retiré au tick until. */
    private static final class Fx {
        final net.minecraft.world.entity.Display.BlockDisplay d;
        final long until;
        Fx(net.minecraft.world.entity.Display.BlockDisplay d, long until) { this.d = d; this.until = until; }
    }
    /**
     * Expiring displays; rock parts live here too, so clearMeteors removes them via FX.
     */
    private static final List<Fx> FX = new ArrayList<>();

    /** Bloc d'affichage d'effet, retiré automatiquement à until. */
    private static net.minecraft.world.entity.Display.BlockDisplay fxBlock(ServerLevel l,
            double x, double y, double z, net.minecraft.world.level.block.state.BlockState st,
            net.minecraft.nbt.CompoundTag tr, long until) {
        // Like spawnPart but placed at a given point and with an expiry; returns null if it could
        // not be created or added.
        net.minecraft.world.entity.Display.BlockDisplay d =
                net.minecraft.world.entity.EntityType.f_268573_.m_20615_(l);
        if (d == null) return null;
        d.m_7678_(x, y, z, 0, 0);
        net.minecraft.nbt.CompoundTag tag = d.m_20240_(new net.minecraft.nbt.CompoundTag());
        tag.m_128365_("block_state", net.minecraft.nbt.NbtUtils.m_129202_(st));
        tag.m_128365_("transformation", tr);
        tag.m_128350_("view_range", 6f);
        tag.m_128350_("width", 0f); tag.m_128350_("height", 0f);
        d.m_20258_(tag);
        d.m_20049_("ws_meteor");
        METEOR_IDS.add(d.m_20148_());
        if (!l.m_7967_(d)) { METEOR_IDS.remove(d.m_20148_()); return null; }
        FX.add(new Fx(d, until));
        return d;
    }

    /** Interpole un bloc d'effet vers une nouvelle transformation en dur ticks. */
    private static void fxMove(net.minecraft.world.entity.Display.BlockDisplay d,
                               net.minecraft.nbt.CompoundTag tr, int dur) {
        // Skips removed displays; the duration is at least 1 tick.
        if (d == null || d.m_213877_()) return;
        net.minecraft.nbt.CompoundTag tag = d.m_20240_(new net.minecraft.nbt.CompoundTag());
        tag.m_128365_("transformation", tr);
        tag.m_128405_("interpolation_duration", Math.max(1, dur));
        tag.m_128405_("start_interpolation", 0);
        d.m_20258_(tag);
    }

    /** Un bloc du sol saute en basculant légèrement, puis retombe à sa place. */
    private static void popBlock(ServerLevel l, BlockPos bp,
            net.minecraft.world.level.block.state.BlockState st, long now) {
        // A display 1.01× the block covers it, lifts it to y 1.3 with an 8–21° tilt over 3 ticks
        // from tick 2, settles back over 4 ticks from tick 6, and expires at tick 14.
        org.joml.Quaternionf id = new org.joml.Quaternionf();
        // Légèrement plus gros que le bloc, pour le recouvrir.
        net.minecraft.nbt.CompoundTag flat = meteorTransform(
                new org.joml.Vector3f(0.5f, 0.5f, 0.5f), id, 1.01f);
        net.minecraft.world.entity.Display.BlockDisplay d = fxBlock(l, bp.m_123341_(), bp.m_123342_(), bp.m_123343_(), st, flat, now + 14);
        if (d == null) return;
        org.joml.Vector3f axis = new org.joml.Vector3f(RNG.nextFloat() - .5f, 0.001f, RNG.nextFloat() - .5f).normalize();
        org.joml.Quaternionf tilt = new org.joml.Quaternionf()
                .rotateAxis((float) Math.toRadians(8 + RNG.nextInt(14)), axis.x, axis.y, axis.z);
        RiftManager.later(l.m_7654_(), 2, () -> fxMove(d, meteorTransform(
                new org.joml.Vector3f(0.5f, 1.3f, 0.5f), tilt, 1.01f), 3));
        RiftManager.later(l.m_7654_(), 6, () -> fxMove(d, flat, 4));
    }

    /** Efface météores, blocs d'effet et rochers, et restaure le sol. */
    private static void clearMeteors(ServerLevel l) {
        // Removes every meteor and effect display.
        for (Meteor m : METEORS) for (net.minecraft.world.entity.Display.BlockDisplay d : m.parts) dropMeteorPart(d, "nettoyage");
        METEORS.clear();
        for (Fx f : FX) dropMeteorPart(f.d, "nettoyage");
        FX.clear();
        // Rocks need no separate removal: their parts are FX entries, removed just above.
        ROCKS.clear();
        // Emptied at the end, so no stale ids remain.
        METEOR_IDS.clear();
        // Every scorched block is restored at once instead of waiting for its delay.
        for (Restore r : RESTORES) l.m_7731_(r.pos, r.state, 3);
        RESTORES.clear();
    }
}
