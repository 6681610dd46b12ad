package com.torlavel.compat;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.conquest.ConquestRules;
import com.torlavel.horde.conquest.ConquestStash;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.i18n.WSLang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/**
 * Supprime les exigences PMMO pour la survie Conquête.
 *
 * <p>Le levier est la flag <b>{@code ignoreReq}</b> des données joueur de PMMO : elle est levée pour
 * les joueurs concernés dans la dimension Conquête, puis remise à leur sortie ou à leur déconnexion.
 *
 * <p><b>Compatibilité :</b> toutes les classes PMMO sont résolues par réflexion : aucune référence
 * PMMO directe, et rien n'est fait si PMMO est absent ou si l'option est coupée.
 *
 * <p><b>Robustesse :</b> une version de PMMO qui ne correspond pas provoque un seul avertissement,
 * puis le mod coupe lui-même la compat, au lieu d'empêcher le démarrage ou de crasher à répétition.
 */
public final class PmmoCompat {

    private PmmoCompat() {}

    /** Joueurs dont <b>cette compat</b> a levé la flag, et eux seuls. */
    private static final Set<UUID> MINE = ConcurrentHashMap.newKeySet();

    /**
     * Null until first asked, so the loaded-mod check runs only once.
     */
    private static Boolean present;
    /**
     * Once set, every entry point returns early for the rest of the run. Nothing here resets it.
     */
    private static boolean broken;

    private static java.lang.reflect.Method coreGet;
    private static java.lang.reflect.Method getLoader;
    private static java.lang.reflect.Method getData;
    private static java.lang.reflect.Method sendToClient;
    private static java.lang.reflect.Method pdOverride;
    private static java.lang.reflect.Method pdIgnore;
    private static java.lang.reflect.Method pdBonuses;
    private static java.lang.reflect.Field playerLoader;
    private static java.lang.reflect.Constructor<?> pdNew;
    private static java.lang.reflect.Constructor<?> pdEmpty;
    private static java.lang.reflect.Constructor<?> syncNew;
    private static Object objectTypePlayer;

    public static boolean present() {
        if (present == null) present = ModList.get().isLoaded("pmmo");
        return present;
    }

    /**
     * Résout les classes PMMO, une fois, au premier besoin. Toute erreur ici ne fait ni planter le
     * mod ni PMMO : au pire la compat est désactivée.
     */
    private static boolean init() {
        if (broken || !present()) return false;
        // broken is tested first, so a half-filled set of handles left by a failed lookup is never
        // used.
        if (coreGet != null) return true;
        try {
            Class<?> core = Class.forName("harmonised.pmmo.core.Core");
            coreGet = core.getMethod("get", Level.class);
            getLoader = core.getMethod("getLoader");
            playerLoader = Class.forName("harmonised.pmmo.config.readers.CoreLoader")
                    .getField("PLAYER_LOADER");
            getData = Class.forName("harmonised.pmmo.config.readers.MergeableCodecDataManager")
                    .getMethod("getData");

            Class<?> pd = Class.forName("harmonised.pmmo.config.codecs.PlayerData");
            pdNew = pd.getConstructor(boolean.class, boolean.class, Map.class);
            pdEmpty = pd.getConstructor();
            pdOverride = pd.getMethod("override");
            pdIgnore = pd.getMethod("ignoreReq");
            pdBonuses = pd.getMethod("bonuses");

            Class<?> ot = Class.forName("harmonised.pmmo.api.enums.ObjectType");
            objectTypePlayer = ot.getField("PLAYER").get(null);
            syncNew = Class.forName("harmonised.pmmo.network.clientpackets.CP_SyncData")
                    .getConstructor(ot, Map.class);
            sendToClient = Class.forName("harmonised.pmmo.network.Networking")
                    .getMethod("sendToClient", Object.class, ServerPlayer.class);
            return true;
        } catch (Throwable t) {
            broken = true;
            TorlaVelMod.LOGGER.warn("[PMMO] Compat désactivée (version de PMMO non reconnue) : {}", t.toString());
            return false;
        }
    }

    /** Lu à chaque appel ; activé par défaut si la config est illisible. */
    private static boolean enabled() {
        // Any exception while reading the config counts as enabled.
        try { return ConquestRules.cfg().pmmoIgnoreRequirements; }
        catch (Exception e) { return true; }
    }

    /** Doit-on lever les prérequis pour ce joueur ? (marqué par {@link ConquestStash} + dans la dimension Conquête) */
    private static boolean wants(ServerPlayer p) {
        return enabled() && ConquestStash.flagged(p) && ConquestManager.inDim(p);
    }

    /**
     * Aligne la flag PMMO du joueur sur ce qu'il doit avoir, via {@link #setConquestExempt}.
     */
    public static void sync(ServerPlayer p) {
        if ( p == null || !init()) return;
        setConquestExempt(p, wants(p));
    }

    /**
     * Lève ou remet la flag <b>{@code ignoreReq}</b> de PMMO pour ce joueur dans les données chargées,
     * puis resynchronise son client. Ce mod ne sauvegarde rien de ces données.
     */
    public static void setConquestExempt(ServerPlayer p, boolean on) {
        if ( !init()) return;
        UUID id = p.m_20148_();
        // Clearing only undoes a flag this class raised, so a flag set from elsewhere is left as
        // it is.
        if ( !on && !MINE.contains(id)) return; // jamais touché à ce joueur : rien à remettre

        try {
            Object loader = playerLoader.get(getLoader.invoke(coreGet.invoke(null, p.m_9236_())));
            Map<ResourceLocation, Object> map = (Map<ResourceLocation, Object>) getData.invoke(loader);
            // The player's entry is keyed by the UUID string as a ResourceLocation. A missing
            // entry starts from an empty PlayerData.
            ResourceLocation key = new ResourceLocation(id.toString());
            Object cur = map.get(key);
            if (cur == null) cur = pdEmpty.newInstance();

            boolean ignoring = (boolean) pdIgnore.invoke(cur);
            if (on) {
                // Déjà levée (par nous ou ailleurs) : rien à faire, et on ne se l'approprie pas.
                if (ignoring) return;
                // Rebuilds the record with override and bonuses kept, so only ignoreReq changes.
                // The id joins MINE only after the write.
                map.put(key, pdNew.newInstance(pdOverride.invoke(cur), true, pdBonuses.invoke(cur)));
                MINE.add(id);
            } else {
                // Leaves MINE first, so the player stops being tracked even when the flag is
                // already down.
                MINE.remove(id);
                // On ne remet la flag que si elle est encore levée.
                if ( !ignoring) return;
                map.put(key, pdNew.newInstance(pdOverride.invoke(cur), false, pdBonuses.invoke(cur)));
            }
            // The whole loaded map is sent, not just this player's entry. This is reached only
            // when the map was changed.
            sendToClient.invoke(null, syncNew.newInstance(objectTypePlayer, map), p);
        } catch (Throwable t) {
            // A failure during play disables the compat for the rest of the run, the same as a
            // failed lookup.
            broken = true;
            TorlaVelMod.LOGGER.warn("[PMMO] Compat désactivée (échec en jeu) : {}", t.toString());
        }
    }

    public static void onEnter(ServerPlayer p) {
        if ( !present() || !enabled()) return;
        sync(p);
        // The message shows only when this compat owns the flag. A flag raised elsewhere gives no
        // message.
        if (MINE.contains(p.m_20148_())) p.m_213846_(WSLang.c("conquest.pmmo.enter"));
    }

    public static final class PmmoEvents {

        /** Filet de sécurité : resynchronise toutes les 100 ticks. */
        @SubscribeEvent
        public void onTick(TickEvent.ServerTickEvent e) {
            if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 100 != 0) return;
            for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
                // Players in MINE are checked even outside the dimension, so a flag left up after
                // leaving still gets cleared.
                if (MINE.contains(p.m_20148_()) || ConquestManager.inDim(p)) sync(p);
            }
        }

        @SubscribeEvent
        public void onDatapackSync(OnDatapackSyncEvent e) {
            MinecraftServer server = e.getPlayerList().m_7873_();
            // The resync for every online player is deferred through the scheduler with the
            // argument 2, rather than run inside the event.
            DelayedActionScheduler.schedule(server, 2, () -> {
                for (ServerPlayer p : server.m_6846_().m_11314_()) sync(p);
            }, "pmmo resync");
        }

        @SubscribeEvent
        public void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
            if (e.getEntity() instanceof ServerPlayer p) sync(p);
        }

        /** Déconnexion : on remet la flag qu'on avait levée. */
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            // Called directly rather than through sync, so the flag drops whatever the dimension
            // or config is. Players not in MINE are skipped inside.
            if (e.getEntity() instanceof ServerPlayer p) setConquestExempt(p, false);
        }

        /** Repart propre : aucun joueur marqué au démarrage. */
        @SubscribeEvent
        public void onStart(ServerStartingEvent e) {
            MINE.clear();
        }

        @SubscribeEvent
        public void onStop(ServerStoppedEvent e) {
            // Aucun cache joueur après l'arrêt : rien à restaurer.
            MINE.clear();
        }
    }
}
