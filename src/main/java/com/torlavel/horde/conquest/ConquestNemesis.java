/*
 * Runs a single named nemesis per conquest run, with all of its state held in static fields. When
 * a fortress is entered, onFortress rolls its birth, or rearms a nemesis recalled from an earlier
 * run. onArrive moves its lair across map rows until the band walks in, which arms a spawn that
 * onFloorStart performs on a chosen floor. onDamage tallies damage by category and, below 30%
 * health, starts a flee that onTick finishes by calling vanish; vanish teaches an affix, raises
 * the rank and marks a new lair. Death turns the nemesis into a trophy and Renaissance points;
 * save/load persist the run, and remember/recall carry a survivor into later runs through the
 * per-player Memory.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.boss.BossDirector;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.horde.rewards.KillTracker;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Le Némésis : une créature de la pool, nommée, qui traque la bande à travers les nœuds de la carte. Elle pose un
 * repaire sur une rangée à venir, surgit à un étage de forteresse, fuit sous 30 % de vie en gagnant un affixe et un
 * rang, et peut survivre d'une partie à l'autre dans la mémoire des joueurs.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestNemesis {

    /** Tag de données persistantes posé sur l'entité du Némésis. */
    public static final String TAG = "ws_nemesis";

    /** Rang final : à ce rang, le Némésis ne fuit plus. */
    public static final int FINAL_RANK = 3;

    /**
     * Lowest fortress number that can roll a birth, clamped to at least 1 so a zero or negative
     * config still starts at fortress 1.
     */
    private static int from() { return Math.max(1, ConquestRules.cfg().nemesisFrom); }
    /**
     * Birth chance in percent, compared against RNG.nextInt(100); a negative config becomes 0,
     * which makes onFortress stop early when no nemesis is alive, and 100 or more makes every roll
     * succeed.
     */
    private static int chance() { return Math.max(0, ConquestRules.cfg().nemesisChance); }
    /** Nombre de préfixes/suffixes du NOM (i18n : conquest.nemesis.first.N / .epithet.N / .epithet.affix.ID). */
    private static final int FIRSTS = 12, EPITHETS = 10;

    private ConquestNemesis() {}

    /**
     * Shared, unseeded source for births, lair and floor picks, name indices, intro lines and
     * skill shuffles.
     */
    private static final Random RNG = new Random();

    /** Source de dégâts reçue, et l'affixe que le Némésis apprend en y réchappant. */
    enum Hurt {
        /**
         * Each category names the affix learned in vanish when that category dealt the most damage
         * before an escape.
         */
        PROJECTILE(BossDirector.Affix.REFLECTOR),
        MELEE(BossDirector.Affix.ARMORED),
        FIRE(BossDirector.Affix.INFERNAL),
        MAGIC(BossDirector.Affix.BLINKING),
        EXPLOSION(BossDirector.Affix.VOLATILE),
        FROST(BossDirector.Affix.GLACIAL);

        final BossDirector.Affix affix;

        Hurt(BossDirector.Affix affix) {
            this.affix = affix;
        }

        /**
         * Lowercase form is the i18n key suffix for flee and taunt lines and is stored in
         * lastHurt; vanish turns it back with toUpperCase and valueOf, so both directions must
         * match the constant names.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // ===== État du Némésis =====
    private static boolean alive;                          // un Némésis existe dans cette partie
    /**
     * Creature chosen at birth, looked up again through ConquestRules.findEntity at every spawn;
     * entityName is empty when the pool entry has no custom name.
     */
    private static String entityType = "", entityName = "";
    /**
     * first and epithet index the name translations and are kept below FIRSTS and EPITHETS; rank
     * is 1 at birth, grows by one per escape and is 0 after reset.
     */
    private static int first, epithet, rank;               // index du préfixe, du suffixe, et rang
    /**
     * Set by vanish to the id of the learned affix, which then replaces the random epithet in
     * name().
     */
    private static String epithetAffix = "";               // si non vide : le suffixe vient de l'affixe acquis
    /**
     * Birth affix first, then at most one per escape, in order of gain; the list is registered on
     * each spawned entity and shown on the boss bar.
     */
    private static final List<BossDirector.Affix> AFFIXES = new ArrayList<>();
    // Dégâts reçus par source pendant le combat courant
    private static final EnumMap<Hurt, Float> DMG = new EnumMap<>(Hurt.class);
    /**
     * Profile name of the last player credited with a hit; feeds who() in taunts, flee lines and
     * the chronicle, and travels in the cross-run memory.
     */
    private static String lastHitName = "";
    /**
     * Key of the dominant damage category at the last flee; empty before the first escape, in
     * which case the taunt falls back to the melee line.
     */
    private static String lastHurt = "";
    /**
     * Last player hitter; onTick retargets the mob toward them and startFlee sends them the flee
     * line as a title.
     */
    private static UUID lastHit;
    // Traque
    private static int kills;                               // joueurs de la bande tués par le Némésis
    /**
     * Node ids where the nemesis lurks: one random candidate, or the whole row once dodges reaches
     * 2.
     */
    private static final Set<Integer> LAIRS = new HashSet<>();
    /**
     * Row holding the current lair, -1 when none; onArrive counts reaching or passing this row
     * without entering a lair as a dodge.
     */
    private static int lairRow = -1;
    /**
     * Lairs passed without entering; from 2 on, mark covers every candidate of the row; cleared on
     * birth, escape and recall.
     */
    private static int dodges;
    /**
     * dueN == 0 is a transient state set by onArrive when the band enters a lair; onFortress turns
     * it into the current fortress number, or into -1 in a boss fortress.
     */
    private static int dueN = -1, dueFloor = -1;           // forteresse et étage où il doit surgir (-1 = aucun)
    private static int returnN = -1;                        // forteresse de retour d'un Némésis venu d'une partie précédente
    private static String nemId = "";                       // identifiant du Némésis courant (mémoire inter-parties)
    /**
     * Last node handled by onArrive, so the same node arriving twice (map hook and onFortress) is
     * processed only once.
     */
    private static int processedNode = -1;
    /**
     * Fortress number already rolled for a birth, so entering the same fortress again never
     * rerolls.
     */
    private static int rolledN = -1;
    /**
     * One compound per nemesis slain this run, turned into items by endItems and cleared only by
     * reset.
     */
    private static final List<CompoundTag> TROPHIES = new ArrayList<>();
    // En combat
    private static UUID entity;
    /**
     * Boss bar of the current fight; created in onFloorStart and always dropped through removeBar
     * so its players are removed first.
     */
    private static ServerBossEvent bar;
    /**
     * Server tick at which the fleeing nemesis vanishes; -1 outside a flee, and any positive value
     * makes onDamage cancel all damage.
     */
    private static long fleeAt = -1;

    // ===== Nom =====

    public static String name() {
        // An acquired affix takes precedence over the random epithet index.
        String ep = epithetAffix.isEmpty() ? WSLang.t("conquest.nemesis.epithet." + epithet)
                : WSLang.t("conquest.nemesis.epithet.affix." + epithetAffix);
        return WSLang.t("conquest.nemesis.name", WSLang.t("conquest.nemesis.first." + first), ep);
    }

    private static Component nameC() {
        // Literal of the already translated name in dark red bold, used for the entity name, the
        // boss bar and the spawn title.
        return Component.m_237113_(name()).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }

    /** Le Némésis guette-t-il sur ce nœud ? */
    public static boolean lurks(int nodeId) {
        // Requires alive, so lair ids left over after death or reset never show.
        return alive && LAIRS.contains(nodeId);
    }

    /** Drapeaux pour la carte : bit0 = repaire sur ce nœud, bit1 = rang final. */
    public static int mapFlags(int nodeId) {
        // Example: lurking node at rank 3 gives 3, at rank 1 gives 1, and a node without a lair
        // gives 0.
        return !lurks(nodeId) ? 0 : (1 | (rank >= FINAL_RANK ? 2 : 0));
    }

    /** Pose le repaire sur la première rangée (parmi les 6 à partir de {@code row}) qui a des candidats. */
    private static void mark(int row, boolean all) {
        // Clearing first means a scan that finds no candidate leaves no lair and lairRow at -1.
        LAIRS.clear();
        // Example: mark(4, false) scans rows 4 to 9; if rows 4 and 5 are empty and row 6 offers
        // [12, 13], one of them is picked and lairRow becomes 6.
        for (int r = row; r < row + 6; r++) {
            List<Integer> c = ConquestMap.lairCandidates(r);
            if (c.isEmpty()) continue;
            if (all) LAIRS.addAll(c); else LAIRS.add(c.get(RNG.nextInt(c.size())));
            lairRow = r;
            return;
        }
        lairRow = -1;
    }

    /**
     * Lair state machine run on each map arrival; it places a lair when none exists, arms a spawn
     * when the band enters one, and moves it one row on when the band reaches the lair row
     * elsewhere.
     */
    static void onArrive(int nodeId, int row) {
        // The processedNode guard keeps repeated calls for one node from counting several dodges.
        if (!alive || nodeId == processedNode) return;
        processedNode = nodeId;
        // While a spawn is pending or a recalled nemesis has not yet been approached, the lair is
        // left untouched.
        if (dueN >= 0 || returnN > 0) return; // spawn ou retour déjà armé
        // No lair yet: place one starting at the next row, whole row if two dodges already
        // happened.
        if (LAIRS.isEmpty() || lairRow < 0) {
            mark(row + 1, dodges >= 2);
            return;
        }
        if (LAIRS.contains(nodeId)) { // la bande entre dans le repaire
            LAIRS.clear();
            dueN = 0; // 0 = spawn à la prochaine forteresse, n fixé dans onFortress
            return;
        }
        // Still before the lair row: the band may yet enter it.
        if (row < lairRow) return;
        // Example: first dodge re-marks a single node further on; second dodge makes the next row
        // with candidates fully a lair.
        dodges++;
        mark(row + 1, dodges >= 2);    // à partir de 2 esquives, toute la rangée devient repaire
    }

    // ===== Hooks forteresse / carte =====

    static void onFortress(MinecraftServer server, ConquestFortress f) {
        // Every fortress entry drops the previous fight's bar and entity link, so a nemesis left
        // behind alive keeps its rank and affixes but is no longer tracked as an entity.
        removeBar();
        entity = null;
        fleeAt = -1;
        // A living nemesis keeps being handled even when the chance is 0; only births need a
        // positive chance.
        if (f == null || (chance() <= 0 && !alive)) return;
        // Boss fortresses never host the nemesis: a spawn armed there is dropped and no birth is
        // rolled.
        boolean boss = f.type == ConquestMap.Type.BOSS;
        // Némésis venu d'une partie précédente : à l'approche de sa forteresse de retour, il pose un repaire
        if (alive && returnN > 0 && f.n >= returnN - 2) {
            // Example: returnN 5 arms at fortress 3 or later; clearing returnN lets onArrive
            // resume normal lair tracking afterwards.
            returnN = -1;
            // Marking the current node processed makes the onArrive call below a no-op, so the
            // fresh lair two rows ahead is not immediately counted as dodged.
            processedNode = ConquestMap.curId();
            mark(ConquestMap.curRow() + 2, false);
            EventFeedPacket.toAll(server, WSLang.c("conquest.nemesis.feed_gone", name()),
                    "minecraft:wither_skeleton_skull", -38294, true);
        }
        if (dueN > 0 && dueN < f.n) { dueN = -1; dueFloor = -1; } // spawn d'une forteresse passée : abandonné
        // May set dueN to 0 if the current node is the lair, which the next line resolves.
        onArrive(ConquestMap.curId(), ConquestMap.curRow());
        if (alive && dueN == 0) dueN = boss ? -1 : f.n; // jamais dans une forteresse de boss
        // Births need no living nemesis, a non-boss fortress at or past from(), and a fortress not
        // rolled before.
        if (!alive && !boss && f.n >= from() && rolledN != f.n) {
            rolledN = f.n; // un seul tirage par forteresse
            // birth can leave alive false when the pool is empty, hence the separate alive check.
            if (RNG.nextInt(100) < chance()) birth();
            if (alive) dueN = f.n;
        }
        // A spawn armed here keeps its saved floor if still in range, otherwise a new eligible
        // floor is picked.
        if (dueN == f.n) {
            if (dueFloor < 0 || dueFloor >= f.gen.floorsCount) dueFloor = pickFloor(f);
            if (dueFloor < 0) { dueN = -1; mark(ConquestMap.curRow() + 1, dodges >= 2); } // aucun étage possible : il repart
        }
    }

    /**
     * Example: eligible floors 0, 2 and 3 drop 0 and pick 2 or 3; only floor 0 eligible returns 0;
     * none returns -1.
     */
    private static int pickFloor(ConquestFortress f) {
        List<Integer> ok = new ArrayList<>();
        for (FortressGen.Floor fl : f.gen.floors) {
            if (fl.objective == FortressGen.Objective.CLEAR || fl.objective == FortressGen.Objective.TIMED) ok.add(fl.k);
        }
        if (ok.size() > 1) ok.remove((Integer) 0); // évite le premier étage s'il y a un autre choix
        return ok.isEmpty() ? -1 : ok.get(RNG.nextInt(ok.size()));
    }

    /** Naissance : la créature la plus chère de la pool de la vague virtuelle courante. */
    private static void birth() {
        // Pool of the virtual wave for the current fortress number, 1 when no fortress is active.
        List<HordeEntity> pool = ConquestRules.pool(ConquestRules.virtualWave(Math.max(1,
                ConquestRun.fortress() == null ? 1 : ConquestRun.fortress().n), 1));
        HordeEntity best = null;
        // Le plus cher ; à coût égal, le premier rencontré
        for (HordeEntity t : pool) {
            // Strictly higher cost replaces best, so among equal costs the earliest pool entry
            // wins.
            if (best != null && ConquestRules.cost(t) <= ConquestRules.cost(best)) continue;
            best = t;
        }
        // Empty pool: no birth and alive stays false.
        if (best == null) return;
        alive = true;
        // Fresh id distinguishes this nemesis in the cross-run memory and its dedup by id.
        nemId = UUID.randomUUID().toString();
        returnN = -1;
        entityType = best.entityType;
        entityName = best.customName == null ? "" : best.customName;
        first = RNG.nextInt(FIRSTS);
        epithet = RNG.nextInt(EPITHETS);
        epithetAffix = "";
        rank = 1;
        AFFIXES.clear();
        // Affixe de naissance tiré parmi tous, sauf VAMPIRIC et REGENERATING
        List<BossDirector.Affix> pool2 = new ArrayList<>(List.of(BossDirector.Affix.values()));
        pool2.remove(BossDirector.Affix.VAMPIRIC);
        pool2.remove(BossDirector.Affix.REGENERATING);
        AFFIXES.add(pool2.get(RNG.nextInt(pool2.size())));
        // Per-nemesis tracking starts clean; dueN is left for onFortress to set right after a
        // successful birth.
        DMG.clear();
        lastHit = null;
        lastHitName = "";
        lastHurt = "";
        kills = 0;
        LAIRS.clear();
        lairRow = -1;
        dodges = 0;
        dueFloor = -1;
        TorlaVelMod.LOGGER.info("[Conquête] Un Némésis est né : {} ({}).", name(), entityType);
    }

    // ===== Combat : apparition =====

    /** Fait surgir le Némésis à l'étage {@code k} s'il y est attendu ; renvoie l'UUID de l'entité ou null. */
    static UUID onFloorStart(ServerLevel l, ConquestFortress f, int k) {
        // Spawns only on the exact fortress and floor that were armed; k is bounds-checked against
        // floorsCount before indexing floors.
        if (!alive || f == null || dueN != f.n || dueFloor != k || k >= f.gen.floorsCount) return null;
        FortressGen.Room room = null; // plus grande salle combat/galerie
        // Area sx*sz decides, with strict comparison so the first of equal rooms is kept.
        for (FortressGen.Room r : f.gen.floors.get(k).rooms) {
            if ((r.kind == FortressGen.Kind.COMBAT || r.kind == FortressGen.Kind.GALLERY)
                    && (room == null || r.sx * r.sz > room.sx * room.sz)) room = r;
        }
        // Any failure here returns null and leaves dueN and dueFloor armed.
        if (room == null) return null;
        BlockPos at = ConquestRun.spot(room, true);
        if (at == null) return null;
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // Example: rank 3 gives health 1.8 times and damage 1.3 times the configured multipliers;
        // rank 1 uses them unchanged.
        double hp = c.nemesisHpMult * (1.0 + 0.4 * (rank - 1));
        double dmg = c.nemesisDamageMult * (1.0 + 0.15 * (rank - 1));
        LivingEntity le = ConquestRun.spawnUnit(l, ConquestRules.findEntity(entityType, entityName), at, hp, dmg, false);
        if (le == null) return null;
        le.m_6593_(nameC());
        le.m_20340_(true);
        le.m_7292_(new MobEffectInstance(MobEffects.f_19619_, Integer.MAX_VALUE, 0, false, false));
        // The ws_nemesis flag lets onDamage, onDeath and onDeath's killer check recognise the
        // entity; the UUID check elsewhere narrows it to this spawn.
        le.getPersistentData().m_128379_("ws_nemesis", true);
        le.getPersistentData().m_128379_("ws_elite", true);
        le.getPersistentData().m_128379_("ws_revenant", true);
        if (le instanceof Mob m) m.m_21530_();
        // Compétences d'élite : 1 + rang, tirées au hasard
        if (c.eliteSkills != null && !c.eliteSkills.isEmpty()) {
            List<String> p = new ArrayList<>(c.eliteSkills);
            Collections.shuffle(p, RNG);
            SkillManager.registerUnitSkills(le.m_20148_(), le.m_7755_().getString(),
                    p.subList(0, Math.min(1 + rank, p.size())), null);
        }
        BossDirector.registerAffixes(le, AFFIXES);
        // Later events match on this UUID, so other entities carrying the flag are ignored.
        entity = le.m_20148_();
        fleeAt = -1;
        // The damage tally restarts so dominant() reflects only this fight.
        DMG.clear();
        bar = new ServerBossEvent(nameC().m_6881_().m_7220_(Component.m_237113_(affixLine())),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        // Only players already in the level join now; onTick adds later arrivals every 20 ticks.
        for (ServerPlayer p : l.m_6907_()) bar.m_6543_(p);
        ConquestFx.rise(l, le, 40);
        String line;
        // Rank 1 uses one of three intros, final rank its own line, otherwise a kill taunt half
        // the time if it has killed members, else a taunt keyed by the category that last drove it
        // off.
        if (rank == 1) line = WSLang.t("conquest.nemesis.intro." + RNG.nextInt(3));
        else if (rank >= FINAL_RANK) line = WSLang.t("conquest.nemesis.final", who());
        else if (kills > 0 && RNG.nextBoolean()) line = WSLang.t("conquest.nemesis.taunt.kill", who());
        else line = WSLang.t("conquest.nemesis.taunt." + (lastHurt.isEmpty() ? "melee" : lastHurt), who());
        for (ServerPlayer p : l.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(nameC()));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("« " + line + " »")
                    .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC)));
        }
        l.m_5594_(null, at, SoundEvents.f_11868_, SoundSource.HOSTILE, 1.6f, 0.6f);
        if (rank == 1) ConquestChronicle.event("nemesis", "chronicle.ev.nem_born", name(), f.n);
        else ConquestChronicle.event("nemesis", rank >= FINAL_RANK ? "chronicle.ev.nem_final" : "chronicle.ev.nem_back", name(), f.n, rank);
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c(rank >= FINAL_RANK ? "conquest.nemesis.feed_final"
                : (rank == 1 ? "conquest.nemesis.feed_birth" : "conquest.nemesis.feed_back"), name(), rank),
                "minecraft:wither_skeleton_skull", -38294, true);
        // k + 1 turns the zero-based floor index into the displayed floor number.
        TorlaVelMod.LOGGER.info("[Conquête] Némésis {} (rang {}, affixes {}) à l'étage {}.",
                name(), rank, AFFIXES, k + 1);
        return entity;
    }

    private static String who() {
        return lastHitName.isEmpty() ? WSLang.t("conquest.nemesis.you") : lastHitName;
    }

    /**
     * Example: affixes [A, B] at rank 2 give " [labelA · labelB] " followed by the translated rank
     * text; no affixes give an empty string.
     */
    private static String affixLine() {
        if (AFFIXES.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" [");
        for (int i = 0; i < AFFIXES.size(); i++) sb.append(i > 0 ? " · " : "").append(AFFIXES.get(i).label());
        return sb.append("] ").append(WSLang.t("conquest.nemesis.rank", rank)).toString();
    }

    /** Classe la source de dégâts ; les sorts d'Iron's Spellbooks sont reconnus par l'identifiant du type de dégâts. */
    private static Hurt classify(DamageSource src) {
        // Registry key of the damage type as text, empty when the holder has no key.
        String path = src.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        // The irons_spellbooks namespace is checked first, so those spells classify by id text
        // before any tag test.
        if (path.startsWith("irons_spellbooks:")) {
            if (path.contains("fire")) return Hurt.FIRE;
            if (path.contains("ice") || path.contains("frost")) return Hurt.FROST;
            return Hurt.MAGIC;
        }
        // Tag tests run in order and the first match wins, so a damage type in several tags takes
        // the earliest category.
        if (src.m_269533_(DamageTypeTags.f_268745_)) return Hurt.FIRE;
        if (src.m_269533_(DamageTypeTags.f_268415_)) return Hurt.EXPLOSION;
        if (src.m_269533_(DamageTypeTags.f_268419_)) return Hurt.FROST;
        if (src.m_269533_(DamageTypeTags.f_268524_) || src.m_7640_() instanceof Projectile) return Hurt.PROJECTILE;
        if (src.m_269533_(DamageTypeTags.f_268731_) || path.endsWith("magic")) return Hurt.MAGIC;
        // Anything unmatched counts as melee.
        return Hurt.MELEE;
    }

    // ===== Combat : dégâts + fuite =====

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        LivingEntity le = e.getEntity();
        // Acts only on the tracked nemesis entity.
        if (!le.getPersistentData().m_128471_("ws_nemesis") || entity == null || !le.m_20148_().equals(entity)) return;
        if (fleeAt > 0) { // en fuite : plus de dégâts
            e.setCanceled(true);
            return;
        }
        // KillTracker decides who gets credit; only players update the last hitter.
        Entity who = KillTracker.creditedKiller(le, e.getSource());
        if (who instanceof ServerPlayer p) {
            lastHit = p.m_20148_();
            lastHitName = p.m_36316_().getName();
        }
        Hurt h = classify(e.getSource());
        // Damage is summed per category over the whole fight.
        DMG.merge(h, e.getAmount(), Float::sum);
        if (rank < FINAL_RANK) { // le rang final ne fuit jamais
            // Flee threshold is 30% of maximum health.
            float floor = le.m_21233_() * 0.3f;
            // Example: max 100, health 40, hit 15 leaves 25, at or under 30, so the hit is cut to
            // 10, health stops at 30 and the flee starts; health already under 30 clamps the hit
            // to 0.
            if (le.m_21223_() - e.getAmount() <= floor) {
                e.setAmount(Math.max(0f, le.m_21223_() - floor)); // les dégâts s'arrêtent au plancher de 30 %
                startFlee(le);
            }
        }
    }

    private static void startFlee(LivingEntity le) {
        if (!(le.m_9236_() instanceof ServerLevel l)) return;
        // vanish runs from onTick 30 ticks after this.
        fleeAt = l.m_7654_().m_129921_() + 30;
        le.m_20331_(true);
        if (le instanceof Mob m) m.m_21557_(true);
        // lastHurt must be set here because vanish reads it to choose the learned affix.
        Hurt h = dominant();
        lastHurt = h.key();
        String line = WSLang.t("conquest.nemesis.flee." + h.key(), who());
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c("conquest.nemesis.feed_flee", name(), line),
                "minecraft:wither_skeleton_skull", -38294, true);
        // The flee title goes only to the last hitter, if still online.
        ServerPlayer target = lastHit == null ? null : l.m_7654_().m_6846_().m_11259_(lastHit);
        if (target != null) {
            target.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
            target.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(" ")));
            target.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("« " + line + " »")
                    .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC)));
        }
        l.m_5594_(null, le.m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 1.6f, 0.7f);
        ConquestChronicle.event("nemesis", "chronicle.ev.nem_flee", name(), who());
    }

    /** Source qui a fait le plus de dégâts pendant le combat (MELEE par défaut). */
    private static Hurt dominant() {
        // EnumMap iterates in declaration order and only a strictly larger sum replaces, so ties
        // keep the earlier category; an empty tally returns MELEE. Example: MELEE 12, FIRE 30
        // gives FIRE.
        Hurt best = Hurt.MELEE;
        float bv = -1;
        for (Map.Entry<Hurt, Float> en : DMG.entrySet()) if (en.getValue() > bv) {
            bv = en.getValue();
            best = en.getKey();
        }
        return best;
    }

    private static void vanish(ServerLevel l, LivingEntity le) {
        double x = le.m_20185_(), y = le.m_20186_() + le.m_20206_() * 0.5, z = le.m_20189_();
        l.m_8767_(ParticleTypes.f_123755_, x, y, z, 60, 0.6, 0.8, 0.6, 0.05);
        l.m_8767_(ParticleTypes.f_123745_, x, y, z, 20, 0.4, 0.6, 0.4, 0.02);
        l.m_5594_(null, le.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.6f, 0.6f);
        // The scrap item drops only when NemesisItem returns a non-empty stack.
        ItemStack scrap = NemesisItem.scrap(name());
        if (!scrap.m_41619_()) {
            ItemEntity it = new ItemEntity(l, x, le.m_20186_() + 0.5, z, scrap);
            it.m_149678_();
            l.m_7967_(it);
        }
        le.m_146870_();
        removeBar();
        entity = null;
        fleeAt = -1;
        // Apprentissage : l'affixe qui contre la source dominante, sinon BERSERKER, sinon SWIFT
        Hurt h = Hurt.valueOf(lastHurt.toUpperCase(Locale.ROOT));
        BossDirector.Affix gain = h.affix;
        // Example: dominant FIRE with INFERNAL already owned learns BERSERKER, or SWIFT if that is
        // owned too; with all three owned nothing is learned but the rank still rises.
        if (AFFIXES.contains(gain)) {
            gain = !AFFIXES.contains(BossDirector.Affix.BERSERKER) ? BossDirector.Affix.BERSERKER
                    : !AFFIXES.contains(BossDirector.Affix.SWIFT) ? BossDirector.Affix.SWIFT : null;
        }
        if (gain != null) {
            AFFIXES.add(gain);
            epithetAffix = gain.id; // le suffixe du nom suit l'affixe acquis
        }
        // Reaching FINAL_RANK makes onDamage stop cutting damage, so the next fight is to the
        // death.
        rank++;
        DMG.clear();
        dueN = -1;
        dueFloor = -1;
        dodges = 0;
        // The spawn is disarmed and a new lair is placed two rows ahead with dodges back at zero.
        mark(ConquestMap.curRow() + 2, false); // il repart en chasse
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c("conquest.nemesis.feed_gone", name()),
                "minecraft:wither_skeleton_skull", -38294, false);
        TorlaVelMod.LOGGER.info("[Conquête] Némésis en fuite : {} (rang {}, affixes {}), repaire rangée {}.",
                name(), rank, AFFIXES, lairRow);
    }

    // ===== Morts =====

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity le = e.getEntity();
        // A band member killed by an entity flagged ws_nemesis raises kills, which unlocks the
        // kill taunt.
        if (le instanceof ServerPlayer && ConquestManager.member(le.m_20148_())) {
            Entity src = e.getSource().m_7639_();
            if (src != null && src.getPersistentData().m_128471_("ws_nemesis")) kills++;
            return;
        }
        // Only the tracked nemesis entity in a server level counts as slain.
        if (!le.getPersistentData().m_128471_("ws_nemesis") || entity == null || !le.m_20148_().equals(entity)) return;
        if (!(le.m_9236_() instanceof ServerLevel l)) return;
        slain(l, le);
    }

    private static void slain(ServerLevel l, LivingEntity le) {
        String nm = name();
        removeBar();
        entity = null;
        // Trophy records name, rank, fortress number (0 without a fortress) and affix ids.
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", nm);
        t.m_128405_("rank", rank);
        t.m_128405_("n", ConquestRun.fortress() == null ? 0 : ConquestRun.fortress().n);
        ListTag af = new ListTag();
        for (BossDirector.Affix a : AFFIXES) af.add(StringTag.m_129297_(a.id));
        t.m_128365_("affixes", af);
        TROPHIES.add(t);
        // Example: nemesisKillPr 30 gives 10 points at rank 1 and 30 at rank 3; integer division
        // lets small configs round to 0, e.g. 2 at rank 1.
        int pr = Math.max(0, ConquestRules.cfg().nemesisKillPr) * Math.max(1, rank) / 3;
        for (ServerPlayer p : l.m_6907_()) {
            // Only band members in this level get the title and points.
            if (!ConquestManager.member(p.m_20148_())) continue;
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(WSLang.c("conquest.nemesis.slain_title")
                    .m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(nm).m_130940_(ChatFormatting.DARK_RED)));
            if (pr > 0) { // points de Renaissance, proportionnels au rang
                RenaissanceStore.addPoints(p, pr);
                ConquestChronicle.pr(p, pr);
            }
        }
        l.m_5594_(null, le.m_20183_(), SoundEvents.f_12496_, SoundSource.MASTER, 1.2f, 1.0f);
        ConquestChronicle.nemesisSlainBy(lastHitName);
        ConquestChronicle.event("nemesis", "chronicle.ev.nem_slain", nm, rank, who());
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c("conquest.nemesis.feed_slain", nm, pr),
                "minecraft:wither_skeleton_skull", -7558, true);
        // Death ends the nemesis for good: it is not remembered, and a later birth can happen;
        // trophies stay for endItems.
        alive = false;
        LAIRS.clear();
        lairRow = -1;
        dueN = -1;
        dueFloor = -1;
        AFFIXES.clear();
        TorlaVelMod.LOGGER.info("[Conquête] Némésis abattu : {} (rang {}).", nm, rank);
    }

    // ===== Tick : barre, fuite, ciblage =====

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase, and only while a fight is tracked.
        if (e.phase != TickEvent.Phase.END || entity == null) return;
        MinecraftServer server = e.getServer();
        ServerLevel l = server.m_129880_(ConquestManager.DIM);
        if (l == null) return;
        Entity ent = l.m_8791_(entity);
        // A dead entity still present is left to onDeath; only a missing or removed entity drops
        // the fight state.
        if (!(ent instanceof LivingEntity le) || !le.m_6084_()) {
            if (ent == null || ent.m_213877_()) { // entité disparue : on lâche le combat
                removeBar();
                entity = null;
                fleeAt = -1;
            }
            return;
        }
        long now = server.m_129921_();
        // While fleeing: smoke every third tick, and vanish once fleeAt is reached.
        if (fleeAt > 0) {
            if (now % 3 == 0) l.m_8767_(ParticleTypes.f_123762_, le.m_20185_(), le.m_20186_() + 1.0, le.m_20189_(), 6, 0.4, 0.6, 0.4, 0.02);
            if (now >= fleeAt) vanish(l, le);
            return;
        }
        if (bar != null) {
            // Health ratio clamped to 0..1, with max health floored at 1 to avoid dividing by
            // zero.
            bar.m_142711_(Math.max(0f, Math.min(1f, le.m_21223_() / Math.max(1f, le.m_21233_()))));
            if (now % 20 == 0) for (ServerPlayer p : l.m_6907_()) if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
        }
        if (now % 20 == 0 && lastHit != null && le instanceof Mob m) { // cible le dernier joueur qui l'a frappé (à moins de 24 blocs)
            ServerPlayer p = server.m_6846_().m_11259_(lastHit);
            // 576 is 24 squared, compared with the squared distance; the target is set only when
            // it changes.
            if (p != null && p.m_9236_() == l && p.m_6084_() && !p.m_5833_()
                    && p.m_20280_(le) < 576 && m.m_5448_() != p) m.m_6710_(p);
        }
    }

    private static void removeBar() {
        if (bar != null) bar.m_7706_();
        bar = null;
    }

    // ===== Fin de run : trophées =====

    static List<ItemStack> endItems() {
        // One item per trophy, skipping empty stacks.
        List<ItemStack> out = new ArrayList<>();
        for (CompoundTag t : TROPHIES) {
            ItemStack st = NemesisItem.trophy(t);
            if (!st.m_41619_()) out.add(st);
        }
        return out;
    }

    // ===== Cycle =====

    static void reset() {
        // Full wipe for a new run, trophies and memory id included; rank becomes 0.
        removeBar();
        entity = null;
        fleeAt = -1;
        alive = false;
        entityType = "";
        entityName = "";
        rank = 0;
        epithetAffix = "";
        AFFIXES.clear();
        DMG.clear();
        lastHit = null;
        lastHitName = "";
        lastHurt = "";
        kills = 0;
        LAIRS.clear();
        lairRow = -1;
        dodges = 0;
        dueN = -1;
        dueFloor = -1;
        processedNode = -1;
        rolledN = -1;
        returnN = -1;
        nemId = "";
        TROPHIES.clear();
    }

    /**
     * Snapshot of the whole run state, affixes by enum name to match load's valueOf.
     */
    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("alive", alive);
        t.m_128359_("type", entityType);
        t.m_128359_("ename", entityName);
        t.m_128405_("first", first);
        t.m_128405_("epithet", epithet);
        t.m_128359_("epAffix", epithetAffix);
        t.m_128405_("rank", rank);
        ListTag af = new ListTag();
        for (BossDirector.Affix a : AFFIXES) af.add(StringTag.m_129297_(a.name()));
        t.m_128365_("affixes", af);
        t.m_128359_("lastHitName", lastHitName);
        // lastHit is written only when set, and load checks its presence before reading it.
        if (lastHit != null) t.m_128362_("lastHit", lastHit);
        t.m_128359_("lastHurt", lastHurt);
        t.m_128405_("kills", kills);
        t.m_128385_("lairs", LAIRS.stream().mapToInt(Integer::intValue).toArray());
        t.m_128405_("lairRow", lairRow);
        t.m_128405_("dodges", dodges);
        t.m_128405_("dueN", dueN);
        t.m_128405_("dueFloor", dueFloor);
        t.m_128405_("processed", processedNode);
        t.m_128405_("rolled", rolledN);
        t.m_128405_("returnN", returnN);
        t.m_128359_("id", nemId);
        ListTag tr = new ListTag();
        tr.addAll(TROPHIES);
        t.m_128365_("trophies", tr);
        return t;
    }

    static void load(CompoundTag t) {
        // reset first, so a null or empty tag yields a clean state.
        reset();
        if (t == null || t.m_128456_()) return;
        alive = t.m_128471_("alive");
        entityType = t.m_128461_("type");
        entityName = t.m_128461_("ename");
        // floorMod keeps saved indices in range, e.g. -1 becomes 11 for FIRSTS.
        first = Math.floorMod(t.m_128451_("first"), FIRSTS);
        epithet = Math.floorMod(t.m_128451_("epithet"), EPITHETS);
        epithetAffix = t.m_128461_("epAffix");
        rank = t.m_128451_("rank");
        // Names that are no longer affixes are skipped instead of failing the load.
        for (Tag a : t.m_128437_("affixes", 8)) try {
            AFFIXES.add(BossDirector.Affix.valueOf(a.m_7916_()));
        } catch (IllegalArgumentException ignored) {
            /* affixe inconnu : ignoré */ }
        lastHitName = t.m_128461_("lastHitName");
        lastHit = t.m_128403_("lastHit") ? t.m_128342_("lastHit") : null;
        lastHurt = t.m_128461_("lastHurt");
        kills = t.m_128451_("kills");
        for (int id : t.m_128465_("lairs")) LAIRS.add(id);
        lairRow = t.m_128451_("lairRow");
        dodges = t.m_128451_("dodges");
        dueN = t.m_128451_("dueN");
        dueFloor = t.m_128451_("dueFloor");
        processedNode = t.m_128451_("processed");
        rolledN = t.m_128451_("rolled");
        // Missing returnN means no pending return.
        returnN = t.m_128441_("returnN") ? t.m_128451_("returnN") : -1;
        nemId = t.m_128461_("id");
        for (Tag x : t.m_128437_("trophies", 10)) TROPHIES.add((CompoundTag) x);
    }

    // ===== Mémoire inter-parties =====

    /** Le Némésis encore vivant est gardé dans la mémoire de chaque membre de la bande, avec sa forteresse de retour. */
    static void remember(MinecraftServer server, Collection<UUID> team) {
        // Only a living nemesis with a non-empty band is remembered.
        if (!alive || team.isEmpty()) return;
        ConquestFortress f = ConquestRun.fortress();
        int n = f == null ? 1 : f.n;
        // Example: fortress 4 with no due spawn, lairRow 7 and current row 5 gives 4 + 2 = 6; a
        // due spawn wins, then the lair, then a pending return, else n + 2.
        int backAt = dueN > 0 ? dueN
                : (lairRow >= 0 ? n + Math.max(1, lairRow - ConquestMap.curRow())
                : (returnN > 0 ? returnN : n + 2));
        CompoundTag t = memoryTag(backAt);
        Memory mem = Memory.get(server);
        // Each member gets the same tag; put replaces any entry with the same id.
        for (UUID id : team) mem.put(id, t);
        TorlaVelMod.LOGGER.info("[Conquête] Némésis {} gardé pour une prochaine partie (forteresse {}).", name(), backAt);
    }

    /** Si aucun Némésis ne vit, en rappelle un au hasard parmi ceux dont la bande se souvient, et l'efface de toutes les mémoires. */
    static void recall(MinecraftServer server, Collection<UUID> team) {
        // Nothing is recalled over a living nemesis.
        if (alive || team.isEmpty()) return;
        Memory mem = Memory.get(server);
        Map<String, CompoundTag> pool = new LinkedHashMap<>();
        // Keyed by id with putIfAbsent, so a nemesis remembered by several members enters the draw
        // once.
        for (UUID id : team) for (CompoundTag t : mem.of(id)) pool.putIfAbsent(t.m_128461_("id"), t);
        if (pool.isEmpty()) return;
        List<CompoundTag> l = new ArrayList<>(pool.values());
        CompoundTag t = l.get(RNG.nextInt(l.size()));
        // Removed from every memory so it cannot come back twice.
        mem.removeEverywhere(t.m_128461_("id"));
        alive = true;
        nemId = t.m_128461_("id");
        entityType = t.m_128461_("type");
        entityName = t.m_128461_("ename");
        first = Math.floorMod(t.m_128451_("first"), FIRSTS);
        epithet = Math.floorMod(t.m_128451_("epithet"), EPITHETS);
        epithetAffix = t.m_128461_("epAffix");
        // Rank is clamped to 1..FINAL_RANK.
        rank = Math.max(1, Math.min(FINAL_RANK, t.m_128451_("rank")));
        AFFIXES.clear();
        for (Tag a : t.m_128437_("affixes", 8)) try {
            AFFIXES.add(BossDirector.Affix.valueOf(a.m_7916_()));
        } catch (IllegalArgumentException ignored) { /* affixe inconnu : ignoré */ }
        lastHitName = t.m_128461_("lastHitName");
        lastHurt = t.m_128461_("lastHurt");
        kills = t.m_128451_("kills");
        // At least 1, so onFortress's returnN > 0 check will arm its lair.
        returnN = Math.max(1, t.m_128451_("returnN"));
        dueN = -1;
        dueFloor = -1;
        LAIRS.clear();
        lairRow = -1; // le repaire est posé à l'approche de returnN (voir onFortress)
        dodges = 0;
        EventFeedPacket.toAll(server, WSLang.c("conquest.nemesis.feed_recall", name(), returnN),
                "minecraft:wither_skeleton_skull", -38294, true);
        ConquestChronicle.event("nemesis", "chronicle.ev.nem_recall", name(), returnN);
        TorlaVelMod.LOGGER.info("[Conquête] Le Némésis {} revient d'une partie précédente (rang {}, forteresse {}).",
                name(), rank, returnN);
    }

    /** Le Némésis courant tel que la mémoire le garde. */
    private static CompoundTag memoryTag(int backAt) {
        CompoundTag t = new CompoundTag();
        // A nemesis with an empty id gets a random one here.
        t.m_128359_("id", nemId.isEmpty() ? UUID.randomUUID().toString() : nemId);
        t.m_128359_("type", entityType);
        t.m_128359_("ename", entityName);
        t.m_128405_("first", first);
        t.m_128405_("epithet", epithet);
        t.m_128359_("epAffix", epithetAffix);
        t.m_128405_("rank", Math.max(1, rank));
        ListTag af = new ListTag();
        for (BossDirector.Affix a : AFFIXES) af.add(StringTag.m_129297_(a.name()));
        t.m_128365_("affixes", af);
        t.m_128359_("lastHitName", lastHitName);
        t.m_128359_("lastHurt", lastHurt);
        t.m_128405_("kills", kills);
        t.m_128405_("returnN", Math.max(1, backAt));
        return t;
    }

    /** Mémoire par joueur (SavedData de l'Overworld) : {@code uuid → ListTag} d'au plus 5 Némésis, le plus récent en tête. */
    static final class Memory extends SavedData {
        /**
         * Each player keeps at most five remembered nemeses.
         */
        private static final int MAX = 5;
        private final CompoundTag data;

        private Memory(CompoundTag d) { this.data = d; }

        /**
         * Gets or creates the data under a fixed name in the Overworld's storage, reading the
         * "players" compound written by save below.
         */
        static Memory get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                    t -> new Memory(t.m_128469_("players")),
                    () -> new Memory(new CompoundTag()),
                    "torlavel_conquest_nemeses");
        }

        /**
         * Empty list when the player has no entry.
         */
        List<CompoundTag> of(UUID id) {
            List<CompoundTag> out = new ArrayList<>();
            for (Tag x : data.m_128437_(id.toString(), 10)) out.add((CompoundTag) x);
            return out;
        }

        /**
         * Example: five entries and a new id put the new tag at the head and drop the oldest at
         * the tail; a known id is first removed, so it moves to the head.
         */
        void put(UUID id, CompoundTag t) {
            ListTag l = data.m_128437_(id.toString(), 10);
            for (int i = l.size() - 1; i >= 0; i--) if (l.m_128728_(i).m_128461_("id").equals(t.m_128461_("id"))) l.remove(i);
            l.add(0, t.m_6426_()); // plus récent en tête
            while (l.size() > MAX) l.remove(l.size() - 1);
            data.m_128365_(id.toString(), l);
            m_77762_();
        }

        /** Supprime un Némésis de la mémoire de tous les joueurs. */
        void removeEverywhere(String nid) {
            // Scans every player key and rewrites each filtered list.
            for (String k : data.m_128431_()) {
                ListTag l = data.m_128437_(k, 10);
                for (int i = l.size() - 1; i >= 0; i--) if (l.m_128728_(i).m_128461_("id").equals(nid)) l.remove(i);
                data.m_128365_(k, l);
            }
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128365_("players", data);
            return t;
        }
    }

    // ===== Commandes admin =====

    /** Fait naître le Némésis si besoin et l'arme au premier étage CLEAR/TIMED à partir de l'étage suivant. */
    public static boolean forceHere() {
        // Without an active fortress nothing is armed.
        ConquestFortress f = ConquestRun.fortress();
        if (f == null) return false;
        if (!alive) birth();
        if (!alive) return false;
        LAIRS.clear();
        dueN = f.n;
        dueFloor = -1;
        // Search starts at the floor after the current one, or at 0 when currentFloor is -1.
        int cur = Math.max(0, ConquestRun.currentFloor() + 1);
        for (FortressGen.Floor fl : f.gen.floors) {
            if (fl.k < cur) continue;
            if (fl.objective == FortressGen.Objective.CLEAR || fl.objective == FortressGen.Objective.TIMED) { dueFloor = fl.k; break; }
        }
        // false when no CLEAR or TIMED floor remains ahead.
        return dueFloor >= 0;
    }

    /** Force le rang (borné entre 1 et le rang final). */
    public static void forceRank(int r) {
        if (!alive) return;
        // Clamped to 1..FINAL_RANK; only a living nemesis is changed.
        rank = Math.max(1, Math.min(FINAL_RANK, r));
    }
}
