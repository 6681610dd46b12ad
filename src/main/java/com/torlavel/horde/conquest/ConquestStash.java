package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.item.RelicEffects;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

/**
 * Met de côté sur le disque l’inventaire et l’état d’un joueur pendant une Conquête,
 * puis le lui rend.
 *
 * <p>Sécurité : écriture atomique (tmp → vérification de relecture → rename ATOMIC),
 * relecture exigée avant de vider quoi que ce soit, drapeau persisté sous PlayerPersisted,
 * jamais de réécriture d’une sauvegarde existante, et fichier archivé (resté sur disque)
 * après restauration.
 */
public final class ConquestStash {
    private ConquestStash() {}

    public static final String FLAG = "ws_conquest";
    private static final int VERSION = 1;

    private static Path dir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("torlavel").resolve("conquest").resolve("stash");
    }

    private static Path file(MinecraftServer server, ServerPlayer p) {
        return dir(server).resolve(p.m_20148_() + ".dat");
    }

    private static Path restored(MinecraftServer server, ServerPlayer p) {
        return dir(server).resolve(p.m_20148_() + ".restored.dat");
    }

    public static boolean flagged(ServerPlayer p) {
        return persisted(p).m_128471_(FLAG) || hasPending(p);
    }

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    private static void setFlag(ServerPlayer p, boolean on) {
        if (on) persisted(p).m_128379_(FLAG, true);
        else persisted(p).m_128473_(FLAG);
    }

    /** Une sauvegarde non restaurée existe-t-elle pour ce joueur ? */
    public static boolean hasPending(ServerPlayer p) {
        return p.m_20194_() != null && java.nio.file.Files.exists(file(p.m_20194_(), p));
    }

    /**
     * Met l’inventaire de côté et vide le joueur. Ne réécrit jamais une sauvegarde
     * existante : la précédente est gardée pour être rendue.
     *
     * @return true si l’inventaire a été sauvegardé puis vidé
     */
    public static boolean stash(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        if (server == null) return false;

        if (flagged(p)) {
            TorlaVelMod.LOGGER.warn("[Conquête] {} a déjà un inventaire mis de côté : pas de nouvelle sauvegarde.",
                    p.m_36316_().getName());
            return false;
        }

        // Ferme le menu ouvert et rend au joueur ce qui traîne dans sa grille de craft et sous le curseur,
        // pour que tout passe dans la sauvegarde.
        p.m_6915_();
        p.f_36095_.m_6877_(p);

        CompoundTag t = snapshot(p);
        int expected = t.m_128451_("count");

        // Écriture atomique + relecture obligatoire avant de vider quoi que ce soit.
        try {
            Path d = dir(server);
            Files.createDirectories(d);
            Path tmp = d.resolve(p.m_20148_() + ".tmp");
            NbtIo.m_128944_(t, tmp.toFile());
            CompoundTag check = NbtIo.m_128937_(tmp.toFile());
            if (!check.equals(t)) throw new IOException("vérification échouée (contenu relu différent)");
            Files.move(tmp, file(server, p), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Conquête] Sauvegarde de l'inventaire de {} impossible : {}",
                    p.m_36316_().getName(), e.toString());
            return false; // rien n’a été vidé : le joueur garde son stock
        }

        // État sûr sur disque → on peut consigner le drapeau puis tout vider.
        setFlag(p, true);

        wipe(p);

        // Le joueur repart neuf : sans effets, sans XP, vie et faim pleines, sans feu, air plein.
        p.m_21219_();
        p.m_9174_(0);
        p.m_8985_(0);
        p.f_36079_ = 0;
        p.m_21153_(p.m_21233_());
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(5f);
        p.m_20095_();
        p.m_20301_(p.m_6062_());
        if (p.f_8941_.m_9290_() != GameType.SURVIVAL) p.m_143403_(GameType.SURVIVAL);
        server.m_6846_().m_11302_();

        TorlaVelMod.LOGGER.info("[Conquête] Inventaire de {} mis de côté ({} objet(s)).",
                p.m_36316_().getName(), expected);
        return true;
    }

    private static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("version", VERSION);
        t.m_128359_("name", p.m_36316_().getName());
        t.m_128365_("inv", p.m_150109_().m_36026_(new ListTag()));
        ListTag curios = curiosSave(p, false);
        if (curios != null) t.m_128365_("curios", curios);
        if (p.getPersistentData().m_128441_("ws_relic_equip"))
            t.m_128365_("relicEquip", p.getPersistentData().m_128423_("ws_relic_equip").m_6426_());
        t.m_128405_("xpLevel", p.f_36078_);
        t.m_128350_("xpProgress", p.f_36080_);
        t.m_128405_("xpTotal", p.f_36079_);
        ListTag fx = new ListTag();
        for (MobEffectInstance e : p.m_21220_()) fx.add(e.m_19555_(new CompoundTag()));
        t.m_128365_("effects", fx);
        t.m_128350_("health", p.m_21223_());
        t.m_128405_("food", p.m_36324_().m_38702_());
        t.m_128350_("saturation", p.m_36324_().m_38722_());
        t.m_128359_("gamemode", p.f_8941_.m_9290_().m_46405_());
        // Où le reprendre : dimension, position et orientation au moment du départ.
        CompoundTag ret = new CompoundTag();
        ret.m_128359_("dim", p.m_9236_().m_46472_().m_135782_().toString());
        ret.m_128347_("x", p.m_20185_());
        ret.m_128347_("y", p.m_20186_());
        ret.m_128347_("z", p.m_20189_());
        ret.m_128350_("yaw", p.m_146908_());
        ret.m_128350_("pitch", p.m_146909_());
        t.m_128365_("return", ret);
        t.m_128365_("full", p.m_20240_(new CompoundTag()));
        t.m_128405_("count", countItems(t));
        return t;
    }

    private static int countItems(CompoundTag t) {
        return t.m_128437_("inv", 10).size();
    }

    /**
     * Rend l’inventaire mis de côté et archive la sauvegarde.
     *
     * @return le point de retour (dim/x/y/z/yaw/pitch), ou null si rien n’a été rendu
     */
    public static CompoundTag restore(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        if (server == null) return null;
        Path f = file(server, p);
        Path r = restored(server, p);
        // Repli : si le drapeau est encore posé mais que la sauvegarde a déjà été archivée, on relit l’archive.
        Path src = java.nio.file.Files.exists(f) ? f
                : (persisted(p).m_128471_(FLAG) && java.nio.file.Files.exists(r)) ? r : null;
        if (src == null) {
            if (persisted(p).m_128471_(FLAG)) {
                TorlaVelMod.LOGGER.error("[Conquête] {} est marqué mais aucune sauvegarde n'a été trouvée.",
                        p.m_36316_().getName());
                setFlag(p, false);
            }
            return null;
        }

        // La sauvegarde doit être lisible AVANT de vider quoi que ce soit : un fichier illisible laisse
        // le joueur et le drapeau intacts.
        CompoundTag t;
        try {
            t = NbtIo.m_128937_(src.toFile());
        } catch (IOException e) {
            TorlaVelMod.LOGGER.error("[Conquête] Sauvegarde de {} illisible ({}) : rien n'est vidé.",
                    p.m_36316_().getName(), e.toString());
            return null;
        }

        wipe(p);

        p.m_150109_().m_36035_(t.m_128437_("inv", 10));
        if (t.m_128441_("curios")) curiosLoad(p, t.m_128437_("curios", 10));
        if (t.m_128441_("relicEquip"))
            p.getPersistentData().m_128365_("ws_relic_equip", t.m_128423_("relicEquip").m_6426_());
        RelicEffects.forgetEquipped(p.m_20148_());

        // Effets, XP, vie, faim et mode de jeu tels que sauvegardés.
        p.m_21219_();
        for (Tag e : t.m_128437_("effects", 10)) {
            MobEffectInstance m = MobEffectInstance.m_19560_((CompoundTag) e);
            if (m != null) p.m_7292_(m);
        }
        p.m_9174_(t.m_128451_("xpLevel"));
        p.f_36080_ = t.m_128457_("xpProgress");
        p.f_36079_ = t.m_128451_("xpTotal");
        p.m_21153_(Math.max(1f, Math.min(p.m_21233_(), t.m_128457_("health"))));
        p.m_36324_().m_38705_(t.m_128451_("food"));
        p.m_36324_().m_38717_(t.m_128457_("saturation"));

        GameType gm = GameType.m_46402_(t.m_128461_("gamemode"), GameType.SURVIVAL);
        if (p.f_8941_.m_9290_() != gm) {
            p.m_143403_(gm);
        }

        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();

        setFlag(p, false);
        try {
            // La sauvegarde rendue est archivée (renommée) plutôt que supprimée.
            if (src.equals(f)) {
                Files.move(f, r, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            TorlaVelMod.LOGGER.warn("[Conquête] Renommage de la sauvegarde de {} impossible : {}",
                    p.m_36316_().getName(), e.toString());
        }
        server.m_6846_().m_11302_();

        TorlaVelMod.LOGGER.info("[Conquête] Inventaire de {} rendu.", p.m_36316_().getName());
        return t.m_128469_("return");
    }

    /** Point de retour de la dernière Conquête du joueur (à jour même après un rendu propre). */
    public static CompoundTag lastReturn(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        if (server == null) return null;
        for (Path f : new Path[] { file(server, p), restored(server, p) }) {
            if (java.nio.file.Files.exists(f)) {
                try {
                    return NbtIo.m_128937_(f.toFile()).m_128469_("return");
                } catch (IOException ignored) {}
            }
        }
        return null;
    }

    /** Supprime l’archive si aucune sauvegarde n’est en attente. */
    public static void cleanRestored(ServerPlayer p) {
        if (p.m_20194_() != null && !flagged(p)) {
            try { Files.deleteIfExists(restored(p.m_20194_(), p)); } catch (IOException ignored) {}
        }
    }

    /** Vide TOUT, y compris le curseur et les slots Curios. */
    public static void wipe(ServerPlayer p) {
        p.m_150109_().m_6211_();
        p.f_36096_.m_142503_(ItemStack.f_41583_);
        curiosSave(p, true);
        // Les marquages d’équipement des reliques partent avec le reste.
        p.getPersistentData().m_128473_("ws_relic_equip");
        RelicEffects.forgetEquipped(p.m_20148_());
        p.f_36095_.m_38946_();
    }

    /** Renvoie le joueur au point de retour. Repli : spawn de l’overworld. */
    public static void sendBack(ServerPlayer p, CompoundTag ret) {
        MinecraftServer server = p.m_20194_();
        if (server == null) return;
        ServerLevel lvl = null;
        if (ret != null && ret.m_128441_("dim")) {
            ResourceLocation id = ResourceLocation.m_135820_(ret.m_128461_("dim"));
            if (id != null) lvl = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        if (lvl != null && lvl.m_46472_() != ConquestManager.DIM) {
            p.m_8999_(lvl, ret.m_128459_("x"), ret.m_128459_("y"), ret.m_128459_("z"),
                    ret.m_128457_("yaw"), ret.m_128457_("pitch"));
            p.f_19789_ = 0f; // annule la distance de chute accumulée
        } else {
            ServerLevel ow = server.m_129783_();
            BlockPos sp = ow.m_220360_();
            p.m_8999_(ow, sp.m_123341_() + 0.5, sp.m_123342_() + 1, sp.m_123343_() + 0.5,
                    p.m_146908_(), p.m_146909_());
        }
    }

    // ---------- API Curios (réflexion) ----------
    // Accès par réflexion à l’API Curios : sauvegarde et rechargement des emplacements sans
    // dépendance de compilation.

    private static Boolean curios;
    private static Method getInv, save, load;

    private static boolean curiosReady() {
        if (curios != null) return curios;
        curios = false;
        if (!ModList.get().isLoaded("curios")) return false;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> h = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            getInv = api.getMethod("getCuriosInventory", LivingEntity.class);
            save = h.getMethod("saveInventory", boolean.class);
            load = h.getMethod("loadInventory", ListTag.class);
            curios = true;
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Conquête] API Curios incompatible : les emplacements Curios ne seront pas mis de côté ({})", e.toString());
        }
        return curios;
    }

    private static Object handler(ServerPlayer p) throws Exception {
        Object lazy = getInv.invoke(null, p);
        Method resolve = lazy.getClass().getMethod("resolve");
        Optional<?> o = (Optional<?>) resolve.invoke(lazy);
        return o.orElse(null);
    }

    /** Objets présents dans les emplacements Curios (lecture seule, rien n’est vidé). */
    public static List<ItemStack> curiosStacks(ServerPlayer p) {
        List<ItemStack> out = new ArrayList<>();
        ListTag l = curiosSave(p, false);
        if (l != null) collect(l, out);
        return out;
    }

    private static void collect(Tag t, List<ItemStack> out) {
        if (t instanceof CompoundTag c) {
            if (c.m_128425_("id", 8) && c.m_128441_("Count")) {
                ItemStack st = ItemStack.m_41712_(c);
                if (!st.m_41619_()) out.add(st);
                return;
            }
            for (String k : c.m_128431_()) collect(c.m_128423_(k), out);
        } else if (t instanceof ListTag l) {
            for (Tag x : l) collect(x, out);
        }
    }

    /** Capture les emplacements Curios tels quels, sans rien vider. */
    public static ListTag curiosSnapshot(ServerPlayer p) {
        return curiosSave(p, false);
    }

    /** Réinjecte une photo Curios si elle n’est pas vide. */
    public static void curiosRestore(ServerPlayer p, ListTag data) {
        if (data != null && !data.isEmpty()) curiosLoad(p, data);
    }

    private static ListTag curiosSave(ServerPlayer p, boolean clear) {
        if (!curiosReady()) return null;
        try {
            Object h = handler(p);
            return h == null ? null : (ListTag) save.invoke(h, clear);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Conquête] Curios de {} : {}", p.m_36316_().getName(), e.toString());
            return null;
        }
    }

    private static void curiosLoad(ServerPlayer p, ListTag data) {
        if (!curiosReady()) return;
        try {
            Object h = handler(p);
            if (h != null) load.invoke(h, data);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Conquête] Curios de {} non rendus : {}", p.m_36316_().getName(), e.toString());
        }
    }

    /** UUID des joueurs dont un inventaire dort sur le disque. */
    public static List<String> pending(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir(server))) {
            s.filter(x -> x.getFileName().toString().endsWith(".dat")
                            && !x.getFileName().toString().endsWith(".restored.dat"))
                    .forEach(x -> out.add(x.getFileName().toString().replace(".dat", "")));
        } catch (IOException ignored) {}
        return out;
    }
}
