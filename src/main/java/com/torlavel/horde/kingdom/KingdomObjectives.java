/*
 * Runs one timed team objective per calm phase. begin picks a random type, sets up its convoy,
 * champion, chest or spot on a ring around the center, and records it in shared static state:
 * type, deadline, entity id, spot and progress. tick, called once a second, and the onDeath and
 * onOpen hooks check that state and call succeed or fail. tutoView only reads it. begin calls end
 * first, so there is never more than one objective at a time.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.kingdom.vocation.VocationFx;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Objectifs du Calme : une tâche à la fois, proposée à toute l'équipe, à boucler avant la fin du
 * Calme. Convoi à escorter jusqu'au Monolithe, champion à abattre, trésor à trouver, ou foyer à
 * purifier en restant auprès de lui. Chaque réussite alimente le trésor.
 */
public final class KingdomObjectives {

    private KingdomObjectives() {}

    public enum Type { CONVOY, CHAMPION, TREASURE, PURIFY }

    /**
     * Vue d'un objectif pour le panneau tutoriel : {@code a}/{@code b} selon le type (distance du
     * convoi ; progression/besoin de la purification), secondes restantes et lieu.
     */
    public record TutoView(Type type, int a, int b, int secs, BlockPos target) {}

    private static final Random RNG = new Random();
    /**
     * The order follows atan2 angles in 45° steps from east (index 0); because +z is south, a
     * positive angle turns toward south, so index 2 is "s" and index 6 is "n".
     */
    private static final String[] DIRS = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
    /**
     * Purification points needed; with one ordinary player standing near the spot, one point per
     * tick call gives 30 calls.
     */
    private static final int PURIFY_NEED = 30;

    /**
     * A null type means no objective; until is a game-time tick deadline; entity is the convoy or
     * champion id; progress is used only by PURIFY.
     */
    private static Type type;
    private static long until;
    private static UUID entity;
    private static BlockPos spot;
    private static double progress;

    /** Clé de direction (n, ne, e…) d'un décalage ; +z est le sud. */
    static String key8(double dx, double dz) {
        // Example: an offset straight north (dx 0, dz -5) gives -90°, which rounds to -2 steps,
        // and floorMod(-2, 8) = 6 picks "n".
        double a = Math.toDegrees(Math.atan2(dz, dx));
        int i = (int) Math.floorMod(Math.round(a / 45.0), 8L);
        return DIRS[i];
    }

    /** Direction (texte) d'un point vu du centre du royaume. */
    public static String dir8(double x, double z) {
        BlockPos c = KingdomManager.center();
        // Without a kingdom center, the north label is returned.
        if (c == null) return WSLang.t("kingdom.dir.n");
        return WSLang.t("kingdom.dir." + key8(x - (c.m_123341_() + 0.5), z - (c.m_123343_() + 0.5)));
    }

    /** Objectif en cours vu par le joueur, ou null. */
    public static TutoView tutoView(ServerPlayer p, long now) {
        if (type == null || now >= until) return null;
        // The remaining ticks are divided by 20 to get seconds, so 250 ticks left shows 12.
        int secs = (int) Math.max(0, (until - now) / 20L);
        BlockPos c = KingdomManager.center();
        return switch (type) {
            case CONVOY -> {
                Entity e = entityOf();
                // The distance is horizontal only, because the entity's own y is used for the
                // center. If the entity cannot be found, the distance is 0 and the view points to
                // the starting spot.
                int dist = e == null || c == null ? 0 : (int) Math.sqrt(e.m_20275_(c.m_123341_() + 0.5, e.m_20186_(), c.m_123343_() + 0.5));
                yield new TutoView(type, dist, 0, secs, e == null ? spot : e.m_20183_());
            }
            case CHAMPION -> {
                Entity e = entityOf();
                yield new TutoView(type, 0, 0, secs, e == null ? spot : e.m_20183_());
            }
            case TREASURE -> new TutoView(type, 0, 0, secs, spot);
            case PURIFY -> new TutoView(type, (int) progress, PURIFY_NEED, secs, spot);
        };
    }

    private static Entity entityOf() {
        ServerLevel l = KingdomManager.level();
        // Returns null when there is no level or id, or when the level has no entity with that id.
        return l == null || entity == null ? null : l.m_8791_(entity);
    }

    /** Calme : un objectif au hasard, pour {@code ticks} au plus (30 à 90 s). */
    static void begin(ServerLevel l, BlockPos center, HordeConfigMultiData h, int players, long now, long calmEnd) {
        // Clears any previous objective without an announcement, removing a leftover convoy or
        // champion.
        end(l, false);
        if (l == null || center == null) return;
        // The span is capped at 1800 ticks and leaves 200 ticks before the calm ends. Example:
        // with 1000 ticks of calm left, the span is 800 ticks, which is 40 s. Below 600 ticks, no
        // objective starts.
        long span = Math.min(90 * 20L, calmEnd - now - 200L);
        if (span < 30 * 20L) return;
        // The radius is at least 12, so the ring bounds passed are at least 6 and 18 blocks.
        int r = Math.max(12, KingdomClaim.radius());
        Type t = Type.values()[RNG.nextInt(Type.values().length)];
        BlockPos at = KingdomManager.ring(l, center, r * 0.5, r + 6.0);
        switch (t) {
            case CHAMPION -> {
                HordeEntity tpl = pickTemplate(h);
                Entity e = tpl == null ? null : HordeSpawner.spawnOne(l, tpl, at, players);
                // If no template exists or the spawn did not give a Mob, the method returns before
                // type is set, so this calm has no objective.
                if (!(e instanceof Mob m)) return;
                AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
                // Triples the base max health, then heals the champion to that new maximum.
                if (hp != null) { hp.m_22100_(hp.m_22115_() * 3.0); m.m_21153_(m.m_21233_()); }
                m.getPersistentData().m_128379_("ws_obj_champion", true);
                m.getPersistentData().m_128379_("ws_elite", true);
                // The effect lasts exactly the objective span, with amplifier 0, ambient, and no
                // visible particles.
                m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, (int) span, 0, true, false));
                m.m_6593_(Component.m_237113_(WSLang.t("kingdom.obj.champion.name")));
                m.m_21530_();
                entity = m.m_20148_();
            }
            case CONVOY -> {
                Villager v = EntityType.f_20492_.m_20615_(l);
                if (v == null) return;
                v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                v.m_6593_(Component.m_237113_(WSLang.t("kingdom.obj.convoy.name")));
                v.m_20340_(true);
                v.getPersistentData().m_128379_("ws_obj_convoy", true);
                // If the level refuses the villager, the method returns before any state is
                // stored.
                if (!l.m_7967_(v)) return;
                entity = v.m_20148_();
            }
            case TREASURE -> {
                // Puts the chest at the ring point. Slot 0 gets 6 to 15 currency items and slot 1
                // gets 2 to 5 items. One time in three, slot 2 also gets a random conquest flask.
                l.m_7731_(at, Blocks.f_50087_.m_49966_(), 3);
                if (l.m_7702_(at) instanceof Container c) {
                    c.m_6836_(0, new ItemStack(com.torlavel.altar.AltarDefense.currencyItem(), 6 + RNG.nextInt(10)));
                    c.m_6836_(1, new ItemStack(Items.f_42416_, 2 + RNG.nextInt(4)));
                    if (RNG.nextInt(3) == 0) c.m_6836_(2, KingdomAlchemy.conquestFlask(RNG.nextInt(KingdomAlchemy.FLASKS.length)));
                }
            }
            case PURIFY -> progress = 0;
        }
        // State is written only after the setup above has succeeded, so a failed setup leaves no
        // objective.
        type = t;
        spot = at;
        until = now + span;
        // The announcement gives the direction of the spot from the center and the span in
        // seconds.
        EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("kingdom.obj.start." + t.name().toLowerCase(java.util.Locale.ROOT),
                dir8(at.m_123341_(), at.m_123343_()), span / 20L)), "minecraft:compass", 0xFF7FD4FF, true);
    }

    /** Une fiche d'unité au hasard parmi celles de la horde. */
    private static HordeEntity pickTemplate(HordeConfigMultiData h) {
        if (h == null || h.configData == null || h.configData.hordeEntities == null) return null;
        List<HordeEntity> l = new ArrayList<>();
        // Templates that are null, or that have no entity type, are skipped. If none are left, the
        // caller gets null and the champion objective is dropped.
        for (HordeEntity t : h.configData.hordeEntities) if (t != null && t.entityType != null) l.add(t);
        return l.isEmpty() ? null : l.get(RNG.nextInt(l.size()));
    }

    /** Toutes les secondes pendant le Calme. */
    static void tick(ServerLevel l, BlockPos center, long now) {
        if (type == null || l == null) return;
        // The deadline is checked before any progress, so at expiry the objective fails even if it
        // would have been completed on that call.
        if (now >= until) { fail(l); return; }
        switch (type) {
            case CONVOY -> {
                Entity e = entityOf();
                if (!(e instanceof Mob m) || !m.m_6084_()) { fail(l); return; }
                // 36 is a squared horizontal distance, so the convoy succeeds within 6 blocks of
                // the center. It is removed from the world before the reward.
                if (m.m_20275_(center.m_123341_() + 0.5, m.m_20186_(), center.m_123343_() + 0.5) <= 36.0) {
                    m.m_146870_();
                    succeed(l, center);
                    return;
                }
                // Otherwise the villager is sent toward the center again at speed 0.6 on every
                // call.
                m.m_21573_().m_26519_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0.6);
            }
            case CHAMPION -> {
                Entity e = entityOf();
                // The champion's death is handled by onDeath. This check fails the objective only
                // when the entity can no longer be found or has been removed.
                if (e == null || e.m_213877_()) fail(l);
            }
            case PURIFY -> {
                // Each living non-spectator within 4 blocks (16 squared) of the spot adds 1 point,
                // or the mult if that player holds the Arcanist role. Example: one Arcanist with
                // mult 1.5 plus one other player adds 2.5 points per call, reaching 30 after 12
                // calls.
                double mult = KingdomRoles.present(KingdomRoles.Role.ARCANIST)
                        ? Voc.base(KingdomRoles.Role.ARCANIST, "purifyMult", 1.5) : 1.0;
                for (ServerPlayer p : l.m_6907_()) {
                    if (p.m_5833_() || !p.m_6084_()) continue;
                    if (p.m_20275_(spot.m_123341_() + 0.5, spot.m_123342_() + 0.5, spot.m_123343_() + 0.5) > 16.0) continue;
                    progress += KingdomRoles.has(p, KingdomRoles.Role.ARCANIST) ? mult : 1.0;
                }
                l.m_8767_(ParticleTypes.f_123789_, spot.m_123341_() + 0.5, spot.m_123342_() + 1.0, spot.m_123343_() + 0.5,
                        12, 0.6, 0.8, 0.6, 0.05);
                if (progress >= PURIFY_NEED) {
                    // The XP award and the effect run after succeed and use the saved spot.
                    BlockPos at = spot;
                    succeed(l, center);
                    VocationXp.awardHolder(l.m_7654_(), KingdomRoles.Role.ARCANIST, "focus_purified");
                    VocationFx.onFocusPurified(l.m_7654_(), at);
                }
            }
            default -> { }
        }
    }

    /** Le champion de l'objectif est tombé. */
    static void onDeath(LivingEntity dead, DamageSource src) {
        // Only the death of the tracked champion counts; any other death is ignored.
        if (type != Type.CHAMPION || entity == null || !entity.equals(dead.m_20148_())) return;
        // Bounty Hunter XP goes to the player only when the damage source's entity is a server
        // player.
        if (src.m_7639_() instanceof ServerPlayer p) VocationXp.award(p, KingdomRoles.Role.BOUNTY_HUNTER, "champion_kill");
        if (dead.m_9236_() instanceof ServerLevel l) succeed(l, KingdomManager.center());
    }

    /** Le coffre au trésor est ouvert. */
    static void onOpen(ServerLevel l, BlockPos pos) {
        // Only opening the chest placed for this TREASURE objective completes it.
        if (type == Type.TREASURE && pos.equals(spot)) succeed(l, KingdomManager.center());
    }

    private static void succeed(ServerLevel l, BlockPos center) {
        Type t = type;
        // type is cleared before the rewards. A second call, for example from onDeath and tick in
        // the same moment, finds null and pays nothing.
        type = null;
        entity = null;
        if (t == null) return;
        // The reward depends on the type: convoy 60 money and 5 iron; champion 40 money and 2
        // essence; treasure 1 essence; purify 10 wood and 10 stone.
        switch (t) {
            case CONVOY -> {
                KingdomTreasury.reward(KingdomTreasury.Res.MONEY, 60, "kingdom.obj.reason.convoy");
                KingdomTreasury.reward(KingdomTreasury.Res.IRON, 5, "kingdom.obj.reason.convoy");
            }
            case CHAMPION -> {
                KingdomTreasury.reward(KingdomTreasury.Res.MONEY, 40, "kingdom.obj.reason.champion");
                KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, 2, "kingdom.obj.reason.champion");
            }
            case TREASURE -> KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, 1, "kingdom.obj.reason.treasure");
            case PURIFY -> {
                KingdomTreasury.reward(KingdomTreasury.Res.WOOD, 10, "kingdom.obj.reason.purify");
                KingdomTreasury.reward(KingdomTreasury.Res.STONE, 10, "kingdom.obj.reason.purify");
            }
        }
        MinecraftServer server = l.m_7654_();
        EventFeedPacket.toAll(server, Component.m_237113_(WSLang.t("kingdom.obj.done." + t.name().toLowerCase(java.util.Locale.ROOT))),
                "minecraft:emerald", 0xFF6FE08A, true);
    }

    private static void fail(ServerLevel l) {
        // The type is saved before end clears it, so the failure message can name it.
        Type t = type;
        end(l, false);
        if (t != null) EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("kingdom.obj.failed." + t.name().toLowerCase(java.util.Locale.ROOT))),
                "minecraft:barrier", 0xFFFF6A6A, false);
    }

    /** Fin de l'objectif : le convoi et le champion restants quittent le monde. */
    static void end(ServerLevel l, boolean announce) {
        Type t = type;
        if (l != null && entity != null) {
            Entity e = l.m_8791_(entity);
            // Only a convoy or champion is removed. A treasure chest stays in the world.
            if (e != null && (t == Type.CONVOY || t == Type.CHAMPION)) e.m_146870_();
        }
        type = null;
        entity = null;
        spot = null;
        progress = 0;
        // Only callers that pass announce = true get the failure notice here. fail passes false
        // because it sends its own notice.
        if (announce && t != null && l != null)
            EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("kingdom.obj.failed." + t.name().toLowerCase(java.util.Locale.ROOT))),
                    "minecraft:barrier", 0xFFFF6A6A, false);
    }
}
