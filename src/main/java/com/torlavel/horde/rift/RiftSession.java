/*
 * Holds a snapshot of the Rift game in progress as saved data, so it outlives a server restart.
 * present() decides whether a session is pending: it needs a positive phase and a non-empty horde.
 * On login, when no Rift is active and a session is pending, the player gets a chat line with
 * clickable resume and abandon buttons that run commands. discard clears the key fields unless the
 * static keep flag is set, and copy builds a detached snapshot.
 */
package com.torlavel.horde.rift;

import com.torlavel.i18n.WSLang;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Faille — instantané persistant de la partie Faille en cours ; survit au
 *  redémarrage du serveur. Effacé par {@link #discard}. */
public class RiftSession extends SavedData {

    // ── État capturé (champs package-private : sérialisés dans m_7176_) ──
    int phase;
    String horde = "";
    String dim = "";
    String difficulty = "";
    String mutators = "";
    String fortress = "";
    int wave;
    BlockPos altar;
    float hp = -1f, maxHp = -1f;      // -1 = non capté
    /**
     * Fixed length of three; load copies in at most three values.
     */
    int[] levels = new int[3];
    long elapsed;
    /**
     * Kill count per player UUID, stored in NBT with the UUID's string form as the key.
     */
    final Map<UUID, Integer> kills = new HashMap<>();
    CompoundTag kingdom = new CompoundTag();
    ListTag engines = new ListTag();
    CompoundTag islets = new CompoundTag();

    /** Nom du fichier de sauvegarde. */
    private static final String NAME = "torlavel_rift_session";
    /** Tant que vrai, {@link #discard} n'efface rien. */
    private static boolean keep = false;

    public static RiftSession get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RiftSession::load, RiftSession::new, NAME);
    }

    /**
     * discard resets only phase and horde among the scalar fields, and that is enough to make this
     * return false.
     */
    public boolean present() {
        return phase > 0 && !horde.isEmpty();
    }

    /**
     * keep is static and not serialized, so it lasts only while the server process runs.
     */
    static void setKeep(boolean k) {
        keep = k;
    }

    /**
     * Arrays, the map and the tags are duplicated, so later changes to this session do not leak
     * into the copy. The copy is not registered in storage.
     */
    RiftSession copy() {
        RiftSession c = new RiftSession();
        c.phase = phase;
        c.horde = horde;
        c.dim = dim;
        c.difficulty = difficulty;
        c.mutators = mutators;
        c.fortress = fortress;
        c.wave = wave;
        c.altar = altar;
        c.hp = hp;
        c.maxHp = maxHp;
        c.levels = levels.clone();
        c.elapsed = elapsed;
        c.kills.putAll(kills);
        c.kingdom = kingdom.m_6426_();
        c.engines = engines.m_6426_();
        c.islets = islets.m_6426_();
        return c;
    }

    /** Faille — efface la session, sauf si {@code keep} est actif. */
    static void discard(MinecraftServer server) {
        // With keep set or without a server nothing is cleared, and the session stays pending.
        if (keep || server == null) return;
        RiftSession s = get(server);
        // An absent session is left alone, so it is not marked dirty again.
        if (!s.present()) return;       // rien à effacer
        // dim, difficulty, mutators, fortress, wave, hp, maxHp, levels and elapsed keep their old
        // values.
        s.phase = 0;
        s.horde = "";
        s.altar = null;
        s.kills.clear();
        s.kingdom = new CompoundTag();
        s.engines = new ListTag();
        s.islets = new CompoundTag();
        s.m_77762_();
    }

    /**
     * The phase is clamped to 1..3, so the key always exists: phase 0 gives phase.1 and phase 5
     * gives phase.3. The wave is passed as an argument.
     */
    private String phaseText() {
        return WSLang.t("rift.session.phase."
                + Math.max(1, Math.min(3, phase)), wave);
    }

    /** À la connexion, hors Faille active, propose de reprendre ou
     *  d'abandonner la session en attente. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only acts for a server player with a server, and never while a Rift is running.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null
                || RiftManager.isActive()) return;
        RiftSession s = get(p.m_20194_());
        if (!s.present()) return;
        MutableComponent resume =
                Component.m_237113_(
                        WSLang.t("session.btn_resume")).m_130938_(st -> st
                        .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/torlavel riftresume"))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_(s.phaseText()))));
        MutableComponent abandon =
                Component.m_237113_(
                        WSLang.t("session.btn_abandon")).m_130938_(st -> st
                        .m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/torlavel riftabandon"))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_(
                                        WSLang.t("session.hover_abandon")))));
        // The horde string is passed through WSLang.t as a translation key before being inserted.
        p.m_213846_(Component.m_237113_(
                WSLang.t("rift.session.pending",
                        WSLang.t(s.horde), s.phaseText())));
        // Both buttons share one line, each separated by three spaces.
        p.m_213846_(Component.m_237113_("   ")
                .m_7220_(resume).m_7220_(Component.m_237113_("   "))
                .m_7220_(abandon));
    }

    private static RiftSession load(CompoundTag t) {
        RiftSession s = new RiftSession();
        // Missing keys read back as 0 or an empty string, which present() treats as no session.
        s.phase = t.m_128451_("phase");
        s.horde = t.m_128461_("horde");
        s.dim = t.m_128461_("dim");
        s.difficulty = t.m_128461_("difficulty");
        s.mutators = t.m_128461_("mutators");
        s.fortress = t.m_128461_("fortress");
        s.wave = t.m_128451_("wave");
        // The altar stays null when the key is absent, which mirrors the save side omitting it.
        if (t.m_128441_("altar")) s.altar = BlockPos.m_122022_(t.m_128454_("altar"));
        // Restores the -1 marker when the value was never written.
        s.hp = t.m_128441_("hp") ? t.m_128457_("hp") : -1f;
        s.maxHp = t.m_128441_("maxHp") ? t.m_128457_("maxHp") : -1f;
        int[] lv = t.m_128465_("levels");
        // A shorter stored array leaves the remaining levels at 0, and extra entries are ignored.
        for (int i = 0; i < Math.min(3, lv.length); i++) s.levels[i] = lv[i];
        s.elapsed = t.m_128454_("elapsed");
        CompoundTag k = t.m_128469_("kills");
        // Keys that do not parse as UUIDs are silently skipped, and the rest are kept.
        for (String id : k.m_128431_()) {
            try {
                s.kills.put(UUID.fromString(id), k.m_128451_(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        s.kingdom = t.m_128469_("kingdom");
        s.engines = t.m_128437_("engines", 10);   // 10 = CompoundTag
        s.islets = t.m_128469_("islets");
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128405_("phase", phase);
        t.m_128359_("horde", horde);
        t.m_128359_("dim", dim);
        t.m_128359_("difficulty", difficulty);
        t.m_128359_("mutators", mutators);
        t.m_128359_("fortress", fortress);
        t.m_128405_("wave", wave);
        // A null altar is simply omitted rather than encoded.
        if (altar != null) t.m_128356_("altar", altar.m_121878_());
        t.m_128350_("hp", hp);
        t.m_128350_("maxHp", maxHp);
        t.m_128385_("levels", levels);
        t.m_128356_("elapsed", elapsed);
        CompoundTag k = new CompoundTag();
        for (var e : kills.entrySet()) k.m_128405_(e.getKey().toString(), e.getValue());
        t.m_128365_("kills", k);
        // An empty kingdom is not written, and load then returns an empty tag for it.
        if (kingdom != null && !kingdom.m_128456_()) t.m_128365_("kingdom", kingdom);
        t.m_128365_("engines", engines);
        t.m_128365_("islets", islets);
        return t;
    }
}
