package com.torlavel.compat;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.conquest.ConquestRules;
import com.torlavel.i18n.WSLang;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/**
 * « Mettre en pause » l'arbre de compétences passives Passive Skill Tree dans la dimension Conquête.
 *
 * <p>En entrant dans la dimension, on scelle les arbres nommés dans la configuration (tous si la liste
 * est vide) : leurs compétences apprises sont retirées ({@code remove}), puis remises au retour
 * ({@code learn}). Les bonus d'objets peuvent aussi être suspendus selon la configuration.
 *
 * <p><b>Compatibilité :</b> toutes les classes PST sont résolues par réflexion, aucun import direct,
 * et rien n'est fait si le mod est absent.
 *
 * <p><b>Robustesse :</b> le sceau est sauvegardé sur le joueur pour pouvoir tout rendre
 * (y compris après une déconnexion), et une version non reconnue du mod se contente d'un avertissement, pas d'un crash.
 */
public final class PstCompat {

    public static final String MODID = "skilltree";

    /**
     * Key, inside the PlayerPersisted compound, of the saved seal.
     */
    private static final String TAG = "torlavel_pst_seal";
    /**
     * Tree-list marker meaning every tree. seal() stores it when the configured list is empty.
     */
    private static final String ALL = "*";

    private static Boolean present;
    private static boolean broken;

    private static Method provGet;       // PlayerSkillsProvider.get(Player)
    private static Method getPlayerSkills; // IPlayerSkills.getPlayerSkills()
    private static Method skillGetId;    // PassiveSkill.getId()
    private static Method skillGetBonuses; // PassiveSkill.getBonuses()
    private static Method skillLearn;    // PassiveSkill.learn(ServerPlayer, boolean)
    private static Method skillRemove;   // PassiveSkill.remove(ServerPlayer)
    private static Method getSkillTrees; // SkillTreesReloader.getSkillTrees()
    private static Method treeGetSkillIds; // PassiveSkillTree.getSkillIds()

    private PstCompat() {}

    /**
     * Le sceau d'un joueur.
     *
     * <p>{@code skills} est un cache : ce qu'un arbre contient peut changer avec les datapacks,
     * il est donc recalculé avant usage.
     */
    private static final class Seal {
        /** Arbres scellés ({@code *} = tous). */
        final Set<String> trees;
        final boolean items;

        /** Nombre de compétences apprises au dernier retrait, pour détecter un apprentissage en jeu. */
        int learned = -1;
        /**
         * learned stays -1 until the first strip, and that includes a seal rebuilt from player
         * data. skills stays empty while all() holds, because sealed() then matches every skill
         * without reading it.
         */
        Set<ResourceLocation> skills = Set.of();

        Seal(Set<String> trees, boolean items) {
            this.trees = trees;
            this.items = items;
        }

        boolean all() {
            return trees.contains(ALL);
        }

        boolean sealed(ResourceLocation skill) {
            return all() || skills.contains(skill);
        }
    }

    /** Les joueurs actuellement scellés, et ceux-là seuls. */
    private static final Map<UUID, Seal> SEALS = new ConcurrentHashMap<>();

    public static boolean present() {
        if (present == null) present = ModList.get().isLoaded(MODID);
        return present;
    }

    /** Résout les classes PST au premier besoin. Une version inattendue désactive le sceau sans casser ailleurs. */
    private static boolean init() {
        if (broken || !present()) return false;
        if (provGet != null) return true;
        try {
            Class<?> prov = Class.forName("daripher.skilltree.capability.skill.PlayerSkillsProvider");
            Class<?> ips = Class.forName("daripher.skilltree.capability.skill.IPlayerSkills");
            Class<?> skill = Class.forName("daripher.skilltree.skill.PassiveSkill");
            Class<?> trees = Class.forName("daripher.skilltree.data.reloader.SkillTreesReloader");
            Class<?> tree = Class.forName("daripher.skilltree.skill.PassiveSkillTree");

            provGet = prov.getMethod("get", Player.class);
            getPlayerSkills = ips.getMethod("getPlayerSkills");
            skillGetId = skill.getMethod("getId");
            skillGetBonuses = skill.getMethod("getBonuses");
            skillLearn = skill.getMethod("learn", ServerPlayer.class, boolean.class);
            skillRemove = skill.getMethod("remove", ServerPlayer.class);
            getSkillTrees = trees.getMethod("getSkillTrees");
            treeGetSkillIds = tree.getMethod("getSkillIds");
            return true;
        } catch (Throwable t) {
            broken = true;
            TorlaVelMod.LOGGER.warn("[Conquête] Passive Skill Tree : version non reconnue, sceau désactivé ({}).", t.toString());
            return false;
        }
    }

    private static HordeConfigMultiData.PstSettings cfg() {
        try {
            HordeConfigMultiData.PstSettings s = ConquestRules.cfg().passiveSkillTree;
            return s != null ? s : new HordeConfigMultiData.PstSettings();
        } catch (Exception e) { // config indisponible : réglages par défaut
            return new HordeConfigMultiData.PstSettings();
        }
    }

    // ─────────────────────────── lecture du capability ───────────────────────────

    /** Compétences apprises du joueur, relues à chaque appel (jamais en cache). */
    @SuppressWarnings("unchecked")
    private static List<?> learned(Player p) throws Exception {
        Object skills = provGet.invoke(null, p);
        // A missing capability reads as no learned skills.
        return skills == null ? List.of() : (List<?>) getPlayerSkills.invoke(skills);
    }

    /** Les arbres que PST charge sur ce serveur, triés. */
    public static List<String> treeIds() {
        List<String> out = new ArrayList<>();
        if ( !init()) return out;
        try {
            // If reading fails, whatever was collected so far is returned, still sorted.
            for (Object k : ((Map<?, ?>) getSkillTrees.invoke(null)).keySet()) out.add(k.toString());
        } catch (Throwable ignored) { /* liste vide */ }
        out.sort(String::compareTo);
        return out;
    }

    /** Compétences contenues dans les arbres sélectionnés. */
    @SuppressWarnings("unchecked")
    private static Set<ResourceLocation> skillsOf(Set<String> trees) {
        Set<ResourceLocation> out = new HashSet<>();
        try {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) getSkillTrees.invoke(null)).entrySet()) {
                // Trees are matched by the string form of their key against the configured names.
                if ( !trees.contains(e.getKey().toString())) continue;
                for (Object id : (Collection<?>) treeGetSkillIds.invoke(e.getValue())) {
                    out.add((ResourceLocation) id);
                }
            }
        } catch (Throwable t) {
            // On failure the set holds only what was read before the error, so fewer skills are
            // sealed and nothing is thrown.
            TorlaVelMod.LOGGER.warn("[Conquête] Passive Skill Tree : lecture des arbres impossible ({}).", t.toString());
        }
        return out;
    }

    /**
     * Bonus du type demandé apportés par les compétences apprises, <b>sauf</b> celles sous sceau.
     *
     * <p>{@code null} = ne rien changer (pas de sceau, PST absent ou illisible).
     */
    @SuppressWarnings("unchecked")
    public static List<Object> treeBonuses(Player p, Class<?> type) {
        // null means keep the normal bonuses. An empty list means every learned bonus of this type
        // is sealed. Non-server players and unsealed players get null.
        if ( !(p instanceof ServerPlayer)) return null;
        Seal s = SEALS.get(p.m_20148_());
        if (s == null || !init()) return null;
        List<Object> out = new ArrayList<>();
        try {
            for (Object skill : learned(p)) {
                // Sealed skills are skipped, so their bonuses never reach the result.
                if (s.sealed((ResourceLocation) skillGetId.invoke(skill))) continue;
                for (Object b : (List<Object>) skillGetBonuses.invoke(skill)) {
                    if (type.isInstance(b)) out.add(b);
                }
            }
        } catch (Throwable t) {
            return null; // lecture impossible : ne rien changer
        }
        return out;
    }

    /** Les bonus d'objets sont-ils suspendus pour ce joueur ? */
    public static boolean itemsSealed(Player p) {
        if ( !(p instanceof ServerPlayer)) return false;
        Seal s = SEALS.get(p.m_20148_());
        return s != null && s.items;
    }

    // ─────────────────────────── persistance ───────────────────────────

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Creates PlayerPersisted if it is absent, so callers always get a tag they can write to.
        if ( !root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    private static Seal current(ServerPlayer p) {
        // The cache is tried first. Otherwise the seal is rebuilt from the saved tag and cached,
        // which lets it survive logout and respawn. Returns null when neither source has one.
        Seal s = SEALS.get(p.m_20148_());
        if (s != null) return s;
        CompoundTag pp = persisted(p);
        if ( !pp.m_128425_(TAG, 10)) return null;
        CompoundTag t = pp.m_128469_(TAG);
        Set<String> trees = new LinkedHashSet<>();
        for (Tag x : t.m_128437_("trees", 8)) trees.add(x.m_7916_());
        // A rebuilt seal has learned at -1 and no cached skills, so the next reconcile strips
        // again.
        s = new Seal(trees, t.m_128471_("items"));
        SEALS.put(p.m_20148_(), s);
        return s;
    }

    private static void save(ServerPlayer p, Seal s) {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (String tr : s.trees) l.add(StringTag.m_129297_(tr));
        t.m_128365_("trees", l);
        t.m_128379_("items", s.items);
        persisted(p).m_128365_(TAG, t);
    }

    // ─────────────────────────── scellage ───────────────────────────

    /** Retire les compétences scellées apprises par le joueur, puis borne sa vie à son maximum. */
    private static void strip(ServerPlayer p, Seal s) throws Exception {
        // Le contenu des arbres peut changer (datapacks) : on le recalcule.
        s.skills = s.all() ? Set.<ResourceLocation>of() : skillsOf(s.trees);
        List<?> l = learned(p);
        // The count is taken before removal. reconcile compares against it to spot a skill learned
        // in game.
        s.learned = l.size();
        // Iterates a copy, so the loop stays valid even if remove changes the learned list.
        for (Object skill : List.copyOf(l)) {
            if (s.sealed((ResourceLocation) skillGetId.invoke(skill))) skillRemove.invoke(skill, p);
        }
        // Removed skills can leave health above the maximum, so it is capped here.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    private static void seal(ServerPlayer p, HordeConfigMultiData.PstSettings c) throws Exception {
        Set<String> trees = new LinkedHashSet<>();
        if (c.suspendedTrees != null) {
            // Null and blank names are dropped and the others trimmed. LinkedHashSet keeps config
            // order and drops duplicates.
            for (String t : c.suspendedTrees) if (t != null && !t.isBlank()) trees.add(t.trim());
        }
        if (trees.isEmpty()) trees.add(ALL); // liste vide ⇒ tous les arbres
        Seal s = new Seal(trees, c.suspendItemBonuses);
        // The seal is cached and saved before any skill is removed, so if strip fails it still
        // records what to give back.
        SEALS.put(p.m_20148_(), s);
        save(p, s);
        strip(p, s);
        if (c.notifyPlayer) p.m_213846_(WSLang.c("conquest.pst.sealed", names(trees)));
        TorlaVelMod.LOGGER.info("[Conquête] Passive Skill Tree scellé pour {} ({}).", p.m_36316_().getName(), String.join(", ", trees));
    }

    private static void unseal(ServerPlayer p, Seal s, boolean notify) throws Exception {
        // Recalcul : le contenu des arbres a pu changer depuis le scellage.
        s.skills = s.all() ? Set.<ResourceLocation>of() : skillsOf(s.trees);
        // Health is read before relearning and restored at the end, capped at the maximum.
        float hp = p.m_21223_();
        for (Object skill : List.copyOf(learned(p))) {
            if (s.sealed((ResourceLocation) skillGetId.invoke(skill))) skillLearn.invoke(skill, p, false);
        }
        // The cache and saved tag are dropped only after relearning. If learn throws, the seal
        // stays and the next reconcile retries.
        SEALS.remove(p.m_20148_());
        persisted(p).m_128473_(TAG);
        p.m_21153_(Math.min(hp, p.m_21233_()));
        if (notify) p.m_213846_(WSLang.c("conquest.pst.restored"));
        TorlaVelMod.LOGGER.info("[Conquête] Passive Skill Tree rétabli pour {}.", p.m_36316_().getName());
    }

    private static String names(Set<String> trees) {
        if (trees.contains(ALL)) return WSLang.t("conquest.pst.all");
        List<String> out = new ArrayList<>();
        for (String t : trees) {
            // "skilltree:main_tree" gives "Main", and "mymod:fire_magic_tree" gives "Fire magic".
            // A name that reduces to empty falls back to the full id.
            String n = t.contains(":") ? t.substring(t.indexOf(':') + 1) : t; // enlève le namespace
            if (n.endsWith("_tree")) n = n.substring(0, n.length() - 5);
            n = n.replace('_', ' ');
            out.add(n.isEmpty() ? t : Character.toUpperCase(n.charAt(0)) + n.substring(1));
        }
        return String.join(", ", out);
    }

    /** Aligne l'état du joueur sur la configuration. */
    public static void reconcile(ServerPlayer p, boolean force) {
        if (!init()) return;
        try {
            HordeConfigMultiData.PstSettings c = cfg();
            // Sealing is wanted only with the option on and the player in ConquestManager.DIM.
            // Anything else unseals an existing seal.
            boolean want = c.suspendInConquest && p.m_9236_().m_46472_() == ConquestManager.DIM;
            Seal s = current(p);
            if (want && s == null) {
                seal(p, c);
            } else if ( !want && s != null) {
                unseal(p, s, c.notifyPlayer);
            } else if (s != null) {
                int n = learned(p).size();
                // Apprentissage en jeu d'une compétence sous sceau : on prévient, et elle est retirée aussitôt.
                if (n > s.learned && s.learned >= 0 && c.notifyPlayer) {
                    // Only the last entry of the learned list is tested, taken as the newest.
                    // Skills are recomputed first so that a datapack change is seen.
                    List<?> l = learned(p);
                    Object last = l.get(l.size() - 1);
                    s.skills = s.all() ? Set.<ResourceLocation>of() : skillsOf(s.trees);
                    if (s.sealed((ResourceLocation) skillGetId.invoke(last))) {
                        p.m_213846_(WSLang.c("conquest.pst.learned_sealed"));
                    }
                }
                // Without force, stripping runs only when the learned count moved, so the periodic
                // check does nothing while the list is stable.
                if (force || n != s.learned) strip(p, s); // forcé, ou la liste apprise a changé
            }
        } catch (Throwable t) {
            // The failure is logged and the seal state left as it was. The next call tries again.
            TorlaVelMod.LOGGER.warn("[Conquête] Passive Skill Tree : réconciliation impossible pour {} ({}).",
                    p.m_36316_().getName(), t.toString());
        }
    }

    public static final class PstEvents {

        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            // Reprend le sceau sauvegardé, ou le lève selon la dimension.
            if (e.getEntity() instanceof ServerPlayer p) reconcile(p, true);
        }

        /** Le sceau reste sauvegardé sur le joueur : seul le cache mémoire est vidé. */
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            SEALS.remove(e.getEntity().m_20148_());
        }

        /** Réapparition : le cache est vidé et l'état relu depuis les données du joueur. */
        @SubscribeEvent
        public void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Dropping the cache makes current() reread the seal from the player's data.
                SEALS.remove(p.m_20148_());
                reconcile(p, true);
            }
        }

        /** Changement de dimension : on scelle ou on rétablit. */
        @SubscribeEvent
        public void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
            if (e.getEntity() instanceof ServerPlayer p) reconcile(p, true);
        }

        /** Entrée d'un joueur dans un monde côté serveur, après les autres abonnés. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onJoin(EntityJoinLevelEvent e) {
            // Only levels where m_5776_ is false go on to reconcile.
            if (e.getLevel().m_5776_()) return;
            if (e.getEntity() instanceof ServerPlayer p) reconcile(p, true);
        }

        /**
         * Filet de sécurité toutes les 10 ticks pour ce que les événements ne couvrent pas
         * (téléportation par un mod tiers, compétence apprise en jeu).
         */
        @SubscribeEvent
        public void onTick(TickEvent.ServerTickEvent e) {
            if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 10 != 0) return;
            // force is false here, so a sealed player is stripped again only when their learned
            // count has changed.
            for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) reconcile(p, false);
        }
    }
}
