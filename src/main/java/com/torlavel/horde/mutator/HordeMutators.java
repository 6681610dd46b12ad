package com.torlavel.horde.mutator;

import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.HordeUnitGuard;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mutateurs de la partie en cours : choisis au lancement ({@link #setPending}), validés par
 * {@link #begin}, ou posés directement ({@link #restoreQuiet}). Leurs effets s'appliquent
 * d'eux-mêmes aux unités de horde (attributs, coups, morts) et au monde (nuit éternelle).
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class HordeMutators {
    private HordeMutators() {}

    private static final EnumSet<Mutator> ACTIVE = EnumSet.noneOf(Mutator.class);
    private static final EnumSet<Mutator> PENDING = EnumSet.noneOf(Mutator.class);

    /** Marqueur posé sur une unité portant des modificateurs de mutateur. */
    private static final String TAG = "ws_mutators";

    /** Un modificateur d'attribut porté par un mutateur. */
    private record Buff(Mutator m, Attribute attr, UUID id, double amount, AttributeModifier.Operation op) {
        Buff(Mutator m, Attribute attr, int n, double amount, AttributeModifier.Operation op) {
            this(m, attr, UUID.nameUUIDFromBytes(("torlavel:mutator/" + m.id + "/" + n).getBytes(StandardCharsets.UTF_8)),
                    amount, op);
        }
    }

    private static final List<Buff> MODS = List.of(
            new Buff(Mutator.FRENZY, Attributes.f_22279_, 0, 0.3, AttributeModifier.Operation.MULTIPLY_BASE),
            new Buff(Mutator.ARMORED, Attributes.f_22284_, 0, 8.0, AttributeModifier.Operation.ADDITION),
            new Buff(Mutator.ARMORED, Attributes.f_22285_, 1, 4.0, AttributeModifier.Operation.ADDITION),
            new Buff(Mutator.BRUTES, Attributes.f_22276_, 0, 0.5, AttributeModifier.Operation.MULTIPLY_BASE),
            new Buff(Mutator.BRUTES, Attributes.f_22281_, 1, 0.3, AttributeModifier.Operation.MULTIPLY_BASE),
            new Buff(Mutator.BRUTES, Attributes.f_22278_, 2, 0.3, AttributeModifier.Operation.ADDITION));

    // ── État ─────────────────────────────────────────────────────────

    /** Mutateurs choisis pour la prochaine partie. */
    public static void setPending(Collection<Mutator> ms) {
        PENDING.clear();
        if (ms != null) PENDING.addAll(ms);
    }

    /** La partie démarre : les mutateurs choisis deviennent actifs (annoncés si {@code announce}). */
    public static void begin(MinecraftServer server, boolean announce) {
        ACTIVE.clear();
        ACTIVE.addAll(PENDING);
        PENDING.clear();
        if (!announce || server == null || ACTIVE.isEmpty()) return;
        StringJoiner j = new StringJoiner("§r, ");
        for (Mutator m : ACTIVE) j.add(m.icon + " " + WSLang.t("mutator." + m.id));
        Component msg = Component.m_237113_(WSLang.t("mutator.begin", j.toString()));
        for (ServerPlayer p : server.m_6846_().m_11314_()) EventFeedPacket.say(p, msg);
    }

    /** Pose ces mutateurs tout de suite, sans annonce (reprise, malédiction, pacte). */
    public static void restoreQuiet(MinecraftServer server, Collection<Mutator> ms) {
        ACTIVE.clear();
        if (ms != null) ACTIVE.addAll(ms);
    }

    /** Plus aucun mutateur actif ni choisi ; les unités perdent leurs bonus au tick suivant. */
    public static void clear() {
        ACTIVE.clear();
        PENDING.clear();
    }

    public static Set<Mutator> active() { return Collections.unmodifiableSet(EnumSet.copyOf(ACTIVE)); }

    public static boolean any() { return !ACTIVE.isEmpty(); }

    /** Multiplicateur de récompenses : produit des bonus des mutateurs actifs (1 sans mutateur). */
    public static double multiplier() {
        double m = 1.0;
        for (Mutator x : ACTIVE) m *= 1.0 + x.reward;
        return m;
    }

    // ── Effets sur les unités ────────────────────────────────────────

    /** Unité de horde ordinaire (les boss gardent leurs propres réglages). */
    private static boolean unit(Entity e) {
        return e instanceof LivingEntity && !(e instanceof Player)
                && HordeUnitGuard.isHordeEntity(e) && !BossManager.isBoss(e.m_20148_());
    }

    /** Met les modificateurs de l'unité en accord avec les mutateurs actifs. */
    private static void sync(LivingEntity le) {
        CompoundTag tag = le.getPersistentData();
        float ratio = le.m_21233_() > 0 ? le.m_21223_() / le.m_21233_() : 1f;
        float maxBefore = le.m_21233_();
        boolean any = false;
        for (Buff mod : MODS) {
            AttributeInstance i = le.m_21051_(mod.attr());
            if (i == null) continue;
            boolean want = ACTIVE.contains(mod.m());
            boolean has = i.m_22111_(mod.id()) != null;
            if (want && !has)
                i.m_22118_(new AttributeModifier(mod.id(), "ws_mutator_" + mod.m().id, mod.amount(), mod.op()));
            else if (!want && has)
                i.m_22120_(mod.id());
            any |= want;
        }
        // Health keeps its share of the maximum when the maximum changes.
        if (le.m_21233_() != maxBefore) le.m_21153_(Math.max(1f, ratio * le.m_21233_()));
        if (any) tag.m_128379_(TAG, true);
        else tag.m_128473_(TAG);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent e) {
        LivingEntity le = e.getEntity();
        // Twice a second; units without mutators and without leftovers cost a single check.
        if (le.m_9236_().f_46443_ || le.f_19797_ % 10 != 0) return;
        if (ACTIVE.isEmpty() && !le.getPersistentData().m_128471_(TAG)) return;
        if (!unit(le)) return;
        sync(le);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        if (ACTIVE.isEmpty() || !(e.getEntity() instanceof Player victim) || victim.m_9236_().f_46443_) return;
        Entity src = e.getSource().m_7639_();
        if (!unit(src)) return;
        LivingEntity att = (LivingEntity) src;
        float amount = e.getAmount();
        if (ACTIVE.contains(Mutator.FRAGILE)) amount *= 1.25f;
        // Enragé : sous la moitié de ses PV, l'unité frappe 50 % plus fort.
        if (ACTIVE.contains(Mutator.ENRAGED) && att.m_21223_() < att.m_21233_() * 0.5f) amount *= 1.5f;
        e.setAmount(amount);
        // Venimeux : seuls les coups portés au contact empoisonnent (5 s).
        if (ACTIVE.contains(Mutator.VENOMOUS) && e.getSource().m_7640_() == att)
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent e) {
        if (!ACTIVE.contains(Mutator.VOLATILE)) return;
        LivingEntity le = e.getEntity();
        if (!(le.m_9236_() instanceof ServerLevel l) || !unit(le)) return;
        // Volatile : souffle de 3,5 blocs sans casse de blocs, 6 dégâts au centre.
        double r = 3.5;
        l.m_8767_(ParticleTypes.f_123813_, le.m_20185_(), le.m_20186_() + 0.5, le.m_20189_(), 1, 0, 0, 0, 0);
        l.m_5594_(null, le.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 1.2f);
        for (Player p : l.m_45976_(Player.class, le.m_20191_().m_82400_(r))) {
            if (p.m_5833_()) continue;
            double d = p.m_20182_().m_82554_(le.m_20182_());
            float dmg = (float) (6.0 * (1.0 - Math.min(1.0, d / r)));
            if (dmg > 0.5f) p.m_6469_(l.m_269111_().m_269036_(le, le), dmg);
        }
    }

    // ── Effet sur le monde ───────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !ACTIVE.contains(Mutator.ETERNAL_NIGHT)) return;
        MinecraftServer server = e.getServer();
        if (server == null || server.m_129921_() % 20 != 0) return;
        ServerLevel w = server.m_129783_();
        if (w == null) return;
        // Nuit éternelle : hors de 13000..23000, le monde repart à minuit.
        long t = w.m_46468_();
        long d = t % 24000L;
        if (d < 13000L || d >= 23000L) w.m_8615_(t - d + 18000L);
    }
}
