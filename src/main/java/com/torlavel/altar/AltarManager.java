package com.torlavel.altar;

import com.torlavel.TorlaVelMod;
import com.torlavel.arena.ArenaAltar;
import com.torlavel.arena.ArenaSession;
import com.torlavel.config.ModConfig;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.conquest.ConquestLauncherBlockEntity;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.difficulty.Difficulty;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.difficulty.HordeProgress;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.kingdom.vocation.VocationSync;
import com.torlavel.horde.mutator.HordeMutators;
import com.torlavel.horde.mutator.Mutator;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.OpenAltarConfirmScreenPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

/**
 * Usage de l'autel runique : liaison à une horde, écran de confirmation (variante, difficulté,
 * mutateurs, Endless) et lancement de la horde, de la faille ou de la conquête selon le genre de
 * la horde. Sert aussi l'étape de liaison de l'Îlot enchaîné (lanceur de conquête).
 */
public final class AltarManager {
    private AltarManager() {}

    /** Délié en deux clics accroupis du même joueur à moins de 5 s (100 ticks). */
    private record Unbind(BlockPos pos, long at) {}
    private static final Map<UUID, Unbind> UNBIND = new HashMap<>();

    /** Distance² maximale entre le joueur et l'autel pour que son choix compte (10 blocs). */
    private static final double REACH_SQ = 100.0;

    // ----- clic sur l'autel -----

    /** Clic-droit (serveur) sur l'autel en {@code pos}. */
    public static void use(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState state) {
        String dim = dimOf(level);
        // Pendant sa défense : amélioration avec la monnaie en main, sinon l'état du monolithe.
        if (AltarDefense.isActiveAt(dim, pos)) {
            if (p.m_21205_().m_150930_(AltarDefense.currencyItem())) AltarDefense.upgrade(p);
            else AltarDefense.status(p);
            return;
        }
        if (busy()) {
            p.m_5661_(WSLang.c("altar.busy"), true);
            return;
        }
        // Le monolithe d'une arène adopte la horde de son arène (entrée verrouillée).
        if (level.m_7702_(pos) instanceof AltarBlockEntity be && be.arenaId() != null) ArenaAltar.adopt(level, pos);
        AltarStore.AltarEntry e = AltarStore.get(dim, pos);
        if (e != null && state.m_61138_(AltarBlock.LINK) && state.m_61143_(AltarBlock.LINK) == AltarBlock.Link.FREE)
            level.m_7731_(pos, state.m_61124_(AltarBlock.LINK, AltarBlock.Link.BOUND), 3);
        if (p.m_6144_() && e != null) {
            unbind(p, level, pos, e);
            return;
        }
        // L'état des vocations et de l'héritage d'abord : l'écran de l'autel ouvre la fiche de Renaissance.
        VocationSync.send(p, false);
        Heritage.sync(p);
        HordeConfigMultiData h = e == null ? null : findHorde(e.hordeName);
        if (h != null) openConfirm(p, pos, h);
        else openBindScreen(p, pos, false);
    }

    private static void unbind(ServerPlayer p, ServerLevel level, BlockPos pos, AltarStore.AltarEntry e) {
        if (e.locked || ArenaAltar.isLocked(level, pos)) {
            p.m_5661_(WSLang.c("altar.locked", WSLang.t(e.hordeName == null ? "" : e.hordeName)), true);
            return;
        }
        long now = level.m_46467_();
        Unbind u = UNBIND.get(p.m_20148_());
        if (u == null || !u.pos().equals(pos) || now - u.at() > 100) {
            UNBIND.put(p.m_20148_(), new Unbind(pos.m_7949_(), now));
            p.m_5661_(WSLang.c("altar.unbind_confirm", WSLang.t(e.hordeName == null ? "" : e.hordeName)), true);
            return;
        }
        UNBIND.remove(p.m_20148_());
        AltarStore.remove(e.dim, pos);
        BlockState s = level.m_8055_(pos);
        if (s.m_61138_(AltarBlock.LINK)) level.m_7731_(pos, s.m_61124_(AltarBlock.LINK, AltarBlock.Link.FREE), 3);
        if (level.m_7702_(pos) instanceof AltarBlockEntity be) be.setParticle(null);
        level.m_5594_(null, pos, SoundEvents.f_11794_, SoundSource.BLOCKS, 1.2F, 0.8F);
        p.m_213846_(WSLang.c("altar.unbound", WSLang.t(e.hordeName == null ? "" : e.hordeName)));
    }

    /** Une horde, une faille ou une conquête est-elle déjà en cours ? */
    private static boolean busy() {
        return HordeManager.get().isRunning() || RiftManager.isActive() || ConquestManager.active();
    }

    // ----- écrans -----

    /**
     * Étape de liaison : la liste des hordes (seulement celles de conquête si
     * {@code conquestOnly}) ; le choix lie l'autel (ou le lanceur) en {@code pos}.
     */
    public static void openBindScreen(ServerPlayer p, BlockPos pos, boolean conquestOnly) {
        ModConfig cfg = TorlaVelMod.getConfig();
        List<OpenAltarConfirmScreenPacket.Variant> vs = new ArrayList<>();
        if (cfg != null && cfg.hordeConfigMulti != null) {
            for (HordeConfigMultiData h : cfg.hordeConfigMulti) {
                if (h == null || h.configData == null || h.hordeName == null) continue;
                if (conquestOnly && !h.configData.isConquest()) continue;
                vs.add(variantOf(p, h, WSLang.t(h.hordeName)));
            }
        }
        if (vs.isEmpty()) {
            p.m_5661_(WSLang.c(conquestOnly ? "conquest.launcher.no_horde" : "altar.no_horde"), true);
            return;
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenAltarConfirmScreenPacket(pos, "", vs));
    }

    /** Confirmation du lancement : la horde liée et les autres hordes de sa famille. */
    public static void openConfirm(ServerPlayer p, BlockPos pos, HordeConfigMultiData h) {
        List<OpenAltarConfirmScreenPacket.Variant> vs = new ArrayList<>();
        for (String name : AltarRecipes.familyOf(h.hordeName)) {
            HordeConfigMultiData v = name.equals(h.hordeName) ? h : findHorde(name);
            if (v != null && v.configData != null) vs.add(variantOf(p, v, WSLang.t(name)));
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenAltarConfirmScreenPacket(pos, h.hordeName, vs));
    }

    /** Ce que l'écran montre d'une horde pour ce joueur. */
    public static OpenAltarConfirmScreenPacket.Variant variantOf(ServerPlayer p, HordeConfigMultiData h, String label) {
        List<String> diffs = new ArrayList<>();
        String def = "";
        int waves = 0;
        String kind = kindOf(h);
        if (h.configData != null) {
            for (Difficulty d : Difficulty.allowed(h.configData.difficulties)) diffs.add(d.id);
            Difficulty d = Difficulty.defaultFor(h.configData.difficulties);
            if (d != null) def = d.id;
            waves = h.configData.totalWaves;
        }
        String endless = "horde".equals(kind) ? Endless.encodeFor(p, h) : "";
        boolean locked = !p.m_7500_() && !HordeProgress.unlocked(p, h);
        String missing = String.join(", ", HordeModRequirements.missing(HordeModRequirements.of(h)));
        return new OpenAltarConfirmScreenPacket.Variant(h.hordeName, label == null ? h.hordeName : label, kind,
                waves, diffs, def, endless, locked, missing);
    }

    /** Genre de la horde : "conquest", "kingdom", "rift" ou "horde". */
    static String kindOf(HordeConfigMultiData h) {
        if (h == null || h.configData == null) return "horde";
        if (h.configData.isConquest()) return "conquest";
        if (h.configData.isKingdom()) return "kingdom";
        if ("rift".equalsIgnoreCase(h.configData.mode)) return "rift";
        return "horde";
    }

    // ----- choix venu de l'écran -----

    /** Le choix fait sur l'écran de l'autel (ou du lanceur de conquête). */
    public static void choose(ServerPlayer p, OpenAltarConfirmScreenPacket.Choice c) {
        ServerLevel level = p.m_284548_();
        if (c.pos == null || !level.m_46749_(c.pos) || p.m_20238_(c.pos.m_252807_()) > REACH_SQ) return;
        HordeConfigMultiData h = findHorde(c.horde);
        BlockEntity be = level.m_7702_(c.pos);
        if (be instanceof ConquestLauncherBlockEntity launcher) {
            if (c.bind) {
                if (h == null || h.configData == null || !h.configData.isConquest()) return;
                launcher.setBound(h.hordeName);
                launcher.openLaunch(p);
            } else {
                launcher.startFromMenu(p, h, c.difficulty);
            }
            return;
        }
        BlockState state = level.m_8055_(c.pos);
        if (!(state.m_60734_() instanceof AltarBlock)) return;
        if (h == null || h.configData == null) {
            p.m_5661_(WSLang.c("altar.no_horde"), true);
            return;
        }
        if (c.bind) bind(p, level, c.pos, h);
        else start(p, level, c.pos, h, c.difficulty, c.mutators, c.endless);
    }

    /** Lie l'autel à la horde (style de la horde, sinon le style par défaut), puis ouvre la confirmation. */
    static void bind(ServerPlayer p, ServerLevel level, BlockPos pos, HordeConfigMultiData h) {
        String dim = dimOf(level);
        AltarStore.AltarEntry e = AltarStore.get(dim, pos);
        if (e != null && (e.locked || ArenaAltar.isLocked(level, pos)) && !h.hordeName.equals(e.hordeName)) {
            p.m_5661_(WSLang.c("altar.locked", WSLang.t(e.hordeName == null ? "" : e.hordeName)), true);
            return;
        }
        if (e == null) {
            e = new AltarStore.AltarEntry(h.hordeName, dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    AltarBlock.AltarType.HORDE_TRIGGER.name());
        }
        e.hordeName = h.hordeName;
        AltarRecipes.Style style = AltarRecipes.getStyle(h.hordeName);
        if (style != null) applyStyle(level, pos, e, style.dye(), style.particles);
        else applyStyle(level, pos, e, DyeColor.PURPLE, AltarParticles.DEFAULT.id());
        AltarStore.register(e);
        BlockState s = level.m_8055_(pos);
        if (s.m_61138_(AltarBlock.LINK)) level.m_7731_(pos, s.m_61124_(AltarBlock.LINK, AltarBlock.Link.BOUND), 3);
        level.m_5594_(null, pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 1.0F, 1.2F);
        p.m_213846_(WSLang.c("altar.bound", WSLang.t(h.hordeName)));
        openConfirm(p, pos, h);
    }

    /**
     * Lance la horde choisie depuis l'autel : conquête (salle d'attente + portail), faille
     * (portail vers l'île) ou horde à l'autel (difficulté, mutateurs et Endless en attente).
     */
    static void start(ServerPlayer p, ServerLevel level, BlockPos pos, HordeConfigMultiData h,
                      String diffId, String mutators, boolean endless) {
        if (busy()) {
            p.m_5661_(WSLang.c("altar.busy"), true);
            return;
        }
        if (!p.m_7500_() && !HordeProgress.unlocked(p, h)) {
            HordeProgress.explain(p, h);
            return;
        }
        List<String> missing = HordeModRequirements.missing(HordeModRequirements.of(h));
        if (!missing.isEmpty()) {
            p.m_213846_(WSLang.c("altar.mods", String.join(", ", missing)));
            return;
        }
        List<Difficulty> allowed = new ArrayList<>(Difficulty.allowed(h.configData.difficulties));
        Difficulty d = Difficulty.byId(diffId);
        // An unknown or disallowed difficulty becomes the horde's default.
        if (d == null || !allowed.contains(d)) d = Difficulty.defaultFor(h.configData.difficulties);
        String kind = kindOf(h);
        if ("conquest".equals(kind)) {
            if (d != null) ConquestManager.difficulty = d;
            ConquestManager.open(p, level, pos, h);
            return;
        }
        String muts = mutators(mutators);
        if ("rift".equals(kind)) {
            RiftManager.setChoice(d == null ? "" : d.id, muts);
            RiftManager.open(p, level, pos, h);
            return;
        }
        if (d != null) HordeDifficulty.setPending(d);
        HordeMutators.setPending(Mutator.parse(muts));
        Endless.setPending(endless && Endless.available(h) && Endless.unlockedFor(p, h));
        boolean ok = HordeManager.get().startAt(h, level.m_7654_(), pos, dimOf(level));
        if (!ok) {
            Endless.setPending(false);
            p.m_5661_(WSLang.c("altar.start_fail"), true);
            return;
        }
        // An arena altar also wakes its arena (gates, braziers).
        ArenaSession.begin(level, pos);
    }

    /** Mutateurs reçus (ids ou noms, séparés par des virgules) sous la forme de {@link Mutator#join} ; les inconnus sont ignorés. */
    private static String mutators(String ids) {
        return Mutator.join(Mutator.parse(ids));
    }

    // ----- style -----

    /** Applique teinture et particules à l'autel (état, entité) et les note dans l'entrée. */
    public static void applyStyle(ServerLevel level, BlockPos pos, AltarStore.AltarEntry entry, DyeColor dye,
                                  String particles) {
        BlockState s = level.m_8055_(pos);
        if (dye != null && s.m_61138_(AltarBlock.COLOR) && s.m_61143_(AltarBlock.COLOR) != dye)
            level.m_7731_(pos, s.m_61124_(AltarBlock.COLOR, dye), 3);
        if (level.m_7702_(pos) instanceof AltarBlockEntity be) be.setParticle(particles);
        if (entry != null) {
            entry.color = dye == null ? "" : dye.name().toLowerCase(Locale.ROOT);
            entry.particles = particles == null ? "" : particles;
        }
    }

    // ----- outils -----

    private static HordeConfigMultiData findHorde(String name) {
        ModConfig cfg = TorlaVelMod.getConfig();
        return cfg == null || name == null || name.isEmpty() ? null : cfg.findHorde(name);
    }

    private static String dimOf(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }
}
