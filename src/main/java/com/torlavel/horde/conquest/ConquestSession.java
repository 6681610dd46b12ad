/*
 * Keeps one frozen conquest game in the world's saved data, along with the points owed to players
 * who were offline when a payout happened. The "data" compound holds the horde id under "horde", a
 * "players" compound keyed by UUID string, an optional "bonus" compound and display fields.
 * "pendingPr" maps UUID strings to owed points. abandon values every member's frozen items, pays
 * online players at once and queues the rest in pendingPr. onLogin later pays that queue and
 * offers resume or abandon buttons. load and m_7176_ must use the same two keys, "data" and
 * "pending".
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "torlavel")
public class ConquestSession extends SavedData {

    private static final String NAME = "torlavel_conquest_session";

    CompoundTag data = new CompoundTag();
    CompoundTag pendingPr = new CompoundTag();

    /**
     * Returns the stored instance under NAME, built by load if it exists or by the no-argument
     * constructor if not.
     */
    public static ConquestSession get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConquestSession::load, ConquestSession::new, NAME);
    }

    /**
     * A session counts as present only when the "horde" key exists, so a data compound without it
     * is treated as empty.
     */
    public boolean present() { return data.m_128441_("horde"); }
    CompoundTag copy() { return data.m_6426_(); }
    void set(CompoundTag t) { data = t; m_77762_(); }
    void clear() { data = new CompoundTag(); m_77762_(); }

    /**
     * Returns null when the UUID has no entry under "players", which isMember and onLogin use as
     * the membership test.
     */
    CompoundTag player(UUID id) {
        CompoundTag ps = data.m_128469_("players");
        return ps.m_128441_(id.toString()) ? ps.m_128469_(id.toString()) : null;
    }

    public boolean isMember(UUID id) { return present() && player(id) != null; }

    /**
     * Writes the players compound back into data after changing it.
     */
    void putPlayer(UUID id, CompoundTag t) {
        CompoundTag ps = data.m_128469_("players");
        ps.m_128365_(id.toString(), t);
        data.m_128365_("players", ps);
        m_77762_();
    }

    /**
     * Points add up per player, so queuing 30 and then 20 leaves 50 owed; zero or negative amounts
     * are dropped.
     */
    void addPending(UUID id, int pr) {
        if (pr <= 0) return;
        pendingPr.m_128405_(id.toString(), pendingPr.m_128451_(id.toString()) + pr);
        m_77762_();
    }

    /** Abandonne la partie sauvegardée : paie les PR de l'inventaire figé. */
    public static void abandon(MinecraftServer server) {
        ConquestSession s = get(server);
        if (!s.present()) return;
        // Pays from a copy of the data, and clearing only happens after payAll returns.
        CompoundTag d = s.copy();
        com.torlavel.config.model.HordeConfigMultiData h = com.torlavel.TorlaVelMod
                .getConfig().findHorde(d.m_128461_("horde"));
        // The current ConquestRules.horde is replaced by the saved game's horde while paying and
        // is put back in the finally block, even if payAll throws.
        com.torlavel.config.model.HordeConfigMultiData keep = ConquestRules.horde;
        ConquestRules.horde = h;
        try {
            payAll(server, s, d, ConquestRules.cfg().payGameOver);
        } finally {
            ConquestRules.horde = keep;
        }
        // clear resets only data, so points queued by payAll stay in pendingPr until each owner
        // logs in.
        s.clear();
        TorlaVelMod.LOGGER.info("[Conquête] Partie sauvegardée abandonnée.");
    }

    static void payAll(MinecraftServer server, ConquestSession s, CompoundTag d, int pct) {
        CompoundTag bonus = d.m_128469_("bonus");
        // The multiplier defaults to 1.0 when "bonus" has no "prMult".
        double mult = bonus.m_128441_("prMult") ? bonus.m_128459_("prMult") : 1.0;
        CompoundTag flat = bonus.m_128469_("flat");
        CompoundTag ps = d.m_128469_("players");
        for (String k : ps.m_128431_()) {
            UUID id;
            // Keys that are not valid UUIDs are skipped instead of aborting the whole payout.
            try { id = UUID.fromString(k); } catch (IllegalArgumentException e) { continue; }
            int pr = worth(ps.m_128469_(k), mult, flat.m_128459_(k), pct);
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) pay(p, pr); else s.addPending(id, pr);
        }
    }

    /**
     * Sums the item values of "inv" and "relics", then scales by prRatio and mult, adds flat and
     * applies pct. For example, v=200, ratio 0.5, mult 1.5, flat 10 and pct 50 give
     * (150+10)×50/100 = 80. A negative pct counts as 0, and a negative total is clamped to 0
     * before the cast.
     */
    static int worth(CompoundTag pl, double mult, double flat, int pct) {
        double v = 0;
        for (Tag t : list(pl, "inv")) v += ConquestLoot.value(ItemStack.m_41712_((CompoundTag) t));
        for (Tag t : list(pl, "relics")) v += ConquestLoot.value(ItemStack.m_41712_((CompoundTag) t));
        return (int) Math.max(0, Math.floor((v * ConquestLoot.prRatio() * mult + flat)
                * Math.max(0, pct) / 100.0));
    }

    private static void pay(ServerPlayer p, int pr) {
        if (pr <= 0) return;
        com.torlavel.horde.renaissance.RenaissanceStore.addPoints(p, pr);
        p.m_213846_(com.torlavel.i18n.WSLang.c(
                "conquest.session.paid", pr));
    }

    /** Paie les PR en attente et propose de reprendre ou d'abandonner une partie figée. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // LOW priority makes this run after handlers with higher priority on the same login event.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        ConquestSession s = get(p.m_20194_());
        String k = p.m_20148_().toString();
        // Owed points are paid first and the key removed, so they are paid once, even if the
        // prompt below is not shown.
        if (s.pendingPr.m_128441_(k)) {
            pay(p, s.pendingPr.m_128451_(k));
            s.pendingPr.m_128473_(k);
            s.m_77762_();
        }
        // The prompt appears only for a stored session while no conquest is running, and only to
        // members or to players who pass m_20310_(2).
        if (!s.present() || ConquestManager.active()
                || (s.player(p.m_20148_()) == null && !p.m_20310_(2))) return;
        CompoundTag d = s.data;
        // The hover text says whether the game was frozen at the summit or at the start, and
        // passes the "n" value.
        String where = com.torlavel.i18n.WSLang.t(d.m_128471_("conqueredHere")
                ? "conquest.session.at_summit" : "conquest.session.at_start",
                d.m_128451_("n"));
        MutableComponent resume = Component.m_237113_(
                com.torlavel.i18n.WSLang.t("session.btn_resume"))
                .m_130938_(st -> st.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/torlavel conquestresume"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(where))));
        MutableComponent abandon = Component.m_237113_(
                com.torlavel.i18n.WSLang.t("session.btn_abandon"))
                .m_130938_(st -> st.m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/torlavel conquestabandon"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(com.torlavel.i18n.WSLang.t(
                                        "conquest.session.hover_abandon")))));
        p.m_213846_(com.torlavel.i18n.WSLang.c(
                "conquest.session.pending", d.m_128451_("conquered"), where));
        p.m_213846_(Component.m_237113_("   ").m_7220_(resume)
                .m_7220_(Component.m_237113_("   ")).m_7220_(abandon));
    }

    /**
     * Missing sub-compounds are read back through the same accessor used everywhere else, giving
     * the fields their values.
     */
    private static ConquestSession load(CompoundTag t) {
        ConquestSession s = new ConquestSession();
        s.data = t.m_128469_("data");
        s.pendingPr = t.m_128469_("pending");
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128365_("data", data);
        t.m_128365_("pending", pendingPr);
        return t;
    }

    // 10 = compound tag type
    static net.minecraft.nbt.ListTag list(CompoundTag t, String k) {
        // Callers cast every entry to CompoundTag, so only compound entries may be returned.
        return t.m_128437_(k, 10);
    }
}
