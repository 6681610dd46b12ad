package com.torlavel.horde.rift;

import com.torlavel.altar.AltarDefense;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.SiegeEngineEntity;
import com.torlavel.entity.TitanHitboxEntity;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EngineSheetPackets;
import com.torlavel.network.NetworkHandler;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Les ENGINS de siège (catapultes &amp; baliste) du mode Faille. Un engin est un
 * {@link SiegeEngineEntity} (kind 0 catapulte / 1 baliste) posé sur l'îlot et suivi
 * ici par UUID.
 * <p>
 * <b>Trois échelons</b> :
 * <ul>
 *   <li><b>1 — Catapulte / Baliste de départ.</b></li>
 *   <li><b>2</b> (60 la catapulte / 50 la baliste) — boulet ×1.25 &amp; vitesse
 *       ×1.1.</li>
 *   <li><b>3 — variante</b> (au choix, 100 la catapulte / 80 la baliste) :
 *       Catapulte <i>incendiaire</i> (enflamme la zone) · <i>à fragmentation</i>
 *       (le boulet éclate en 5 sous-explosions) · <i>Trébuchet de siège</i>
 *       (boulet ×1.6, recharge 36 s). Baliste <i>séraphique</i> (carreaux à
 *       recul) · <i>solaire</i> (rayon à travers les unités) · <i>du Jugement</i>
 *       (rayon qui marque : +25 % de dégâts subis).</li>
 * </ul>
 * Les catapultes tirent seules ; les boulets en vol sont avancés à chaque tick.
 */
final class RiftEngines {
    private RiftEngines() {}

    /** Coûts des évolutions (catapulte / baliste) : niveau 2, puis variante. */
    private static final int[] UP2 = {60, 50};
    private static final int[] UP3 = {100, 80};
    /** Noms des variantes (catapulte / baliste). */
    private static final String[][] VARIANTS = {{"Infernale", "\u00c0 fragmentation", "Tr\u00e9buchet de si\u00e8ge"},
            {"S\u00e9raphique", "Solaire", "Du Jugement"}};

    /** Multiplicateur global des dégâts des engins (héritage de Faille et arsenal des îlots). */
    private static float boost(ServerLevel l) {
        // For example, with the legacy bonus and an arsenalMul of 1.5, this returns 1.2 × 1.5 =
        // 1.8.
        return (RiftLegacy.anyone(l.m_7654_(), 1) ? 1.2F : 1.0F)
                * RiftIslets.arsenalMul();
    }
    /** Brouille les engins (ciblage coupé) le temps indiqué. */
    private static long jamUntil;
    /**
     * jamUntil is a single static shared by every engine, and a later call overwrites it, even
     * with an earlier end. For example, a jam at time 1000 for 200 ticks lasts until 1199
     * inclusive.
     */
    static void jam(ServerLevel l, int ticks) { jamUntil = l.m_46467_() + ticks; }
    static boolean jammed(ServerLevel l) { return l.m_46467_() < jamUntil; }

    /** Intercepte les boulets en vol à portée de {@code c} : détruits en vol.
     *  Renvoie le nombre de boulets arrêtés. */
    static int interceptBoulders(ServerLevel l, Vec3 c, double r) {
        int n = 0;
        // The loop walks a copy because matches are removed from BOULDERS inside it.
        for (Boulder b : new java.util.ArrayList<>(BOULDERS)) {
            // A boulder at exactly distance r is still intercepted.
            if (b.pos.m_82554_(c) > r) continue;
            BOULDERS.remove(b);
            n++;
            l.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_, b.pos.f_82479_,
                    b.pos.f_82480_, b.pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        return n;
    }
    /** Engins posés, suivis par UUID (tir auto des catapultes, sauvegarde). */
    private static final java.util.List<UUID> TOWERS = new java.util.ArrayList<>();

    /** Persistance des engins posés (position, type, niveau, variante, part de PV). */
    static ListTag save(ServerLevel l) {
        ListTag out = new ListTag();
        // A null level yields an empty list.
        if (l == null) return out;
        for (java.util.UUID id : TOWERS) {
            // Only engines that are found and not removed are saved. A UUID with no entity behind
            // it is skipped but stays tracked.
            if (l.m_8791_(id) instanceof SiegeEngineEntity e && !e.m_213877_()) {
                CompoundTag t = new CompoundTag();
                t.m_128347_("x", e.m_20185_()); t.m_128347_("y", e.m_20186_());
                t.m_128347_("z", e.m_20189_());
                t.m_128405_("kind", e.kind()); t.m_128405_("level", e.engineLevel());
                t.m_128405_("variant", e.variant());
                // The health is stored as a fraction, so restore scales it against the max health
                // recomputed from the level. When maxHp is 0 no "hp" key is written, and the
                // engine comes back at full health.
                if (e.maxHp() > 0f) t.m_128350_("hp", e.hp() / e.maxHp()); // fraction de PV restants
                out.add(t);
            }
        }
        return out;
    }
    static void restore(ServerLevel l, ListTag list) {
        if (l == null || list == null) return;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            SiegeEngineEntity e = ModEntities.SIEGE_ENGINE.get().m_20615_(l);
            if (e == null) continue;
            // Any kind other than 1 is restored as a catapult.
            boolean baliste = t.m_128451_("kind") == 1;
            e.m_7678_(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"), 0f, 0f);
            e.setKind(baliste ? 1 : 0);
            // A missing or zero level comes back as level 1.
            e.setEngineLevel(Math.max(1, t.m_128451_("level")));
            e.setVariant(t.m_128451_("variant"));
            // applyMaxHp must run before setHpRatio, or the ratio would be applied to the wrong
            // maximum.
            e.applyMaxHp(); // PV = maxHp dérivés du niveau restauré
            if (t.m_128441_("hp")) e.setHpRatio(t.m_128457_("hp")); // PV d'avant la sauvegarde
            // Arme re-chargée (munition 1 / 0, rechargement neuf) — même règle que place().
            e.setAmmo(baliste ? 0 : 1);
            e.setReloadTicks(baliste ? ballistaReload(e) : catapultReload(e));
            e.setAim(0f, -18f);
            l.m_7967_(e);
            // Restored engines are appended; TOWERS is not emptied here.
            TOWERS.add(e.m_20148_());
        }
    }

    /** Positions des engins posés encore en vie. */
    static java.util.List<BlockPos> positions(ServerLevel l) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (java.util.UUID id : TOWERS)
            if (l.m_8791_(id) instanceof SiegeEngineEntity e && !e.m_213877_()) out.add(e.m_20183_());
        return out;
    }

    /** Dégâts aux engins dont la boîte est à portée {@code r} de {@code c}. */
    static void damageNear(ServerLevel l, Vec3 c, double r, float dmg) {
        if (dmg <= 0f) return;
        // The search box is widened by 4 so that wide engines whose centre lies outside r are
        // still found; the exact test follows.
        for (SiegeEngineEntity e : l.m_45976_(SiegeEngineEntity.class,
                new AABB(c, c).m_82400_(r + 4.0))) {
            // Distance point-à-boîte (un engin est large : son centre peut être loin
            // du point d'impact).
            AABB b = e.m_20191_();
            // This is the per-axis gap from the point to the box, which is 0 when the point lies
            // inside the box's span. For example, box x 10..14 with c.x 16 gives dx = 2.
            double dx = Math.max(0, Math.max(b.f_82288_ - c.f_82479_, c.f_82479_ - b.f_82291_));
            double dy = Math.max(0, Math.max(b.f_82289_ - c.f_82480_, c.f_82480_ - b.f_82292_));
            double dz = Math.max(0, Math.max(b.f_82290_ - c.f_82481_, c.f_82481_ - b.f_82293_));
            // Squared distances are compared, so no square root is needed.
            if (dx * dx + dy * dy + dz * dz <= r * r) e.damage(dmg);
        }
    }

    /** Dégâts aux engins dans un rectangle X/Z de l'île (bande de hauteur autour
     *  du centre de l'île). */
    static void damageRect(ServerLevel l, double x0, double x1, double z0, double z1, float dmg) {
        if (dmg <= 0f) return;
        // The vertical band runs from 20 below to 40 above the island centre.
        AABB zone = new AABB(x0, RiftManager.CENTER.m_123342_() - 20, z0,
                x1, RiftManager.CENTER.m_123342_() + 40, z1);
        for (SiegeEngineEntity e : l.m_45976_(SiegeEngineEntity.class, zone)) e.damage(dmg);
    }

    /** Un mob frappe le premier engin à portée {@code reach} : animation, regard,
     *  son et dégâts (au moins 1). True si un engin a été frappé. */
    static boolean hitNear(ServerLevel l, Mob m, double reach, float dmg) {
        // Only the first non-removed engine in the query result is hit.
        for (SiegeEngineEntity e : l.m_45976_(SiegeEngineEntity.class,
                m.m_20191_().m_82400_(reach))) {
            if (e.m_213877_()) continue;
            m.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            m.m_21563_().m_24946_(e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_());
            l.m_5594_(null, e.m_20183_(), net.minecraft.sounds.SoundEvents.f_12634_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.7f); // coup porté
            // The hit deals at least 1 damage, even when dmg is zero or negative.
            e.damage(Math.max(1f, dmg));
            return true;
        }
        return false;
    }

    /** Destruction d'un engin : éjecte les passagers, effets, annonce dans le fil,
     *  puis retrait. */
    static void destroyed(SiegeEngineEntity e) {
        // The removed check makes a second destruction call a no-op, so the feed announcement
        // happens once.
        if (!(e.m_9236_() instanceof ServerLevel l) || e.m_213877_()) return;
        e.m_20153_();
        // The engine is untracked before it is discarded, so tick and save stop seeing it.
        TOWERS.remove(e.m_20148_());
        // Index 1 of the footprint is the height, the same one place uses. The effects are centred
        // at half height.
        double h = SiegeEngineEntity.footprint(e.kind())[1];
        // Explosion, puis débris de bois.
        l.m_8767_(ParticleTypes.f_123812_, e.m_20185_(), e.m_20186_() + h * 0.5, e.m_20189_(),
                2, 1.0, 1.0, 1.0, 0.0);
        l.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50741_.m_49966_()),
                e.m_20185_(), e.m_20186_() + h * 0.5, e.m_20189_(), 60, 1.5, h * 0.4, 1.5, 0.3);
        l.m_5594_(null, e.m_20183_(), SoundEvents.f_12601_, SoundSource.BLOCKS, 3.0f, 0.6f);
        l.m_5594_(null, e.m_20183_(), SoundEvents.f_11913_, SoundSource.BLOCKS, 2.0f, 0.9f);
        RiftManager.feed(l, "§c" + WSLang.t("rift.engine.destroyed", nameOf(e)));
        e.m_146870_();
    }

    /** Coût d'une réparation complète selon le type (catapulte / baliste). */
    private static final int[] REPAIR_FULL = {80, 60};

    /** Coût pour remonter un engin à pleins PV (0 si déjà plein). */
    private static int repairCost(ServerPlayer p, SiegeEngineEntity e) {
        // 0 means there is nothing to repair; sheetAction does nothing when the cost is 0.
        if (e.maxHp() <= 0f || e.hp() >= e.maxHp()) return 0;
        // The cost is proportional to the missing health. For example, a catapult at 30 % health
        // costs ceil(0.7 × 80) = 56, and 42 with the LORD heritage at rank 8.
        double c = Math.ceil((1f - e.hp() / e.maxHp()) * REPAIR_FULL[e.isBallista() ? 1 : 0]);
        if (Heritage.has(p, Heritage.Branch.LORD, 8)) c *= 0.75;
        // The result is at least 1, so any damage costs something. For example, 57 × 0.75 = 42.75
        // rounds up to 43.
        return Math.max(1, (int) Math.ceil(c));
    }

    /** Oublie les engins suivis, les boulets en vol, l'anti-spam et les choix de variante. */
    static void clear() {
        // jamUntil is not reset here.
        TOWERS.clear(); BOULDERS.clear(); msgGate.clear(); choosing.clear();
    }

    /** Anti-spam des messages par joueur. */
    private static final Map<UUID, Long> msgGate = new HashMap<>();
    /**
     * This entry is set when the variant list is shown and removed only after a paid choice in
     * chooseVariant.
     */
    private static final Map<UUID, UUID> choosing = new HashMap<>(); // joueur → engine en variante

    // ---- boulets en vol (catapultes : segments de trajectoire + éclat en impact) ----
    private static final class Boulder {
        Vec3 pos, vel; UUID owner; float mul = 1f; boolean fire; boolean frag;
    }
    private static final List<Boulder> BOULDERS = new ArrayList<>();

    // ---- noms et réglages ----

    private static String nameOf(SiegeEngineEntity e) {
        boolean b = e.isBallista();
        String id = b ? "ballista" : "catapult";
        int lv = e.engineLevel();
        if (lv == 2) return WSLang.t("rift.engine.sheet.name." + id + ".l2");
        // Variants are stored as 1..3 while the language keys use 0..2, hence the -1.
        if (lv >= 3 && e.variant() >= 1)
            return WSLang.t("rift.engine.sheet.name." + id) + " — "
                    + WSLang.t("rift.engine.sheet.variant." + id + "." + (e.variant() - 1));
        return WSLang.t("rift.engine.sheet.name." + id);
    }

    private static HordeConfigMultiData.RiftSettings rs() { return RiftManager.settingsPublic(); }

    private static int catapultReload(SiegeEngineEntity e) {
        // The trebuchet's fixed 720 ticks bypass both the config and the 20-tick floor.
        if (e.engineLevel() >= 3 && e.variant() == 3) return 36 * 20; // trébuchet : 36 s
        // The 20-tick floor guards against config values of zero or below.
        return Math.max(20, e.engineLevel() >= 2 ? rs().catapultReload2 : rs().catapultReload1);
    }
    private static int ballistaInterval(SiegeEngineEntity e) {
        // The floor of 1 tick keeps two shots from firing in the same tick.
        return Math.max(1, e.engineLevel() >= 2 ? rs().ballistaInterval2 : rs().ballistaInterval1);
    }
    private static int ballistaReload(SiegeEngineEntity e) {
        return Math.max(20, e.engineLevel() >= 2 ? rs().ballistaReload2 : rs().ballistaReload1);
    }

    // ---------------- placement ----------------

    /** Pose un engine sur l'îlot : 0 = ok, 1 = place impossible (vide dessous,
     *  obstruée ou déjà occupée), 2 = hors îlot ou hors dimension de la Faille. */
    static int place(ServerLevel l, BlockPos at, boolean ballista) {
        if (l.m_46472_() != RiftManager.RIFT_DIM) return 2;
        double[] f = SiegeEngineEntity.footprint(ballista ? 1 : 0);
        int w = (int) f[0], d = (int) f[2], hgt = (int) f[1];
        int y = at.m_123342_();
        // The clicked block sits 2 (catapult) or 1 (ballista) blocks in from the footprint's
        // minimum corner.
        int ox = at.m_123341_() - (ballista ? 1 : 2), oz = at.m_123343_() - (ballista ? 1 : 2);
        // Dans l'îlot ; la place doit être dégagée jusqu'à la tête (pas de pose dans un mur).
        int rMax = Math.max(4, RiftManager.islandRadiusNow() - 2);
        // Long arithmetic keeps the squared distances from overflowing int.
        long r2 = (long) rMax * rMax;
        for (int x = ox; x < ox + w; x++)
            for (int z = oz; z < oz + d; z++) {
                long dx = x - RiftManager.CENTER.m_123341_(), dz = z - RiftManager.CENTER.m_123343_();
                // Columns are checked in order, so the first failing column decides whether the
                // result is 1 or 2.
                if (dx * dx + dz * dz > r2) return 2;
                if (l.m_8055_(new BlockPos(x, y - 1, z)).m_60795_()) return 1;
                for (int h = 0; h < hgt; h++) {
                    var s = l.m_8055_(new BlockPos(x, y + h, z));
                    if (!s.m_60795_() && !s.m_247087_()) return 1;
                }
            }
        AABB box = new AABB(ox, y, oz, ox + w, y + hgt, oz + d);
        // A footprint overlapping an existing engine's box is refused.
        if (!l.m_45976_(SiegeEngineEntity.class, box).isEmpty()) return 1; // une autre tour là
        SiegeEngineEntity e = ModEntities.SIEGE_ENGINE.get().m_20615_(l);
        if (e == null) return 1;
        // The entity is centred on the footprint.
        e.m_7678_(ox + w / 2.0, y, oz + d / 2.0, 0f, 0f);
        e.setKind(ballista ? 1 : 0);
        e.setEngineLevel(1);
        // Catapulte chargée d'un boulet, baliste vide.
        e.setAmmo(ballista ? 0 : 1);
        e.setReloadTicks(ballista ? ballistaReload(e) : catapultReload(e));
        e.setAim(0f, -18f);
        e.readyAt = 0; // prête à tirer tout de suite
        l.m_7967_(e);
        TOWERS.add(e.m_20148_()); // suivie immédiatement (tir auto + sauvegarde)
        l.m_5594_(null, e.m_20183_(), net.minecraft.sounds.SoundEvents.f_11669_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.2f, 0.7f);
        l.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(),
                20, w / 2.0, 0.3, d / 2.0, 0.02);
        return 0;
    }

    // ---------------- clic droit ----------------

    static void onUse(ServerPlayer p, SiegeEngineEntity e) {
        if (!(p.m_9236_() instanceof ServerLevel l)) return;
        long now = l.m_46467_();
        // 🔑 Accroupi : ouvre la fiche de l'engin (réparation, évolutions).
        if (p.m_6144_()) {
            openSheet(p, e);
            return;
        }
        if (e.isBallista()) {
            // Baliste : on monte dessus pour la piloter. Occupée par un autre → message.
            if (e.m_20197_().isEmpty()) {
                // A ballista can only be boarded when it has no passengers. The help message is
                // shown only when mounting succeeds.
                if (p.m_20329_(e)) say(p, "§b" + WSLang.t("rift.e.pilot_help"), now);
            } else if (!e.m_20363_(p)) say(p, "§7" + WSLang.t("rift.e.taken"), now);
        } else {
            // Catapultes = tir automatique : rien à faire au clic, simple message.
            say(p, "§7" + WSLang.t("rift.e.auto", nameOf(e)), now);
        }
    }

    /** Tir depuis le siège d'une baliste montée par ce joueur. */
    static void fireFromSeat(ServerPlayer p) {
        if (p.m_20202_() instanceof SiegeEngineEntity e && e.isBallista()
                && p.m_9236_() instanceof ServerLevel l) {
            useBallista(p, l, e, l.m_46467_());
        }
    }

    /** UUID nul = tir de tour auto (pas de joueur propriétaire). */
    private static final UUID NO_OWNER = new UUID(0L, 0L);

    /** Tick d'une catapulte-TOUR : acquiert une cible (le titan d'abord,
     *  sinon le monstre le plus proche), vise (rotation du tube), tire seule sur cadence. */
    static void towerTick(ServerLevel l, SiegeEngineEntity e, long now) {
        // Ballistas never fire on their own.
        if (e.isBallista() || e.m_213877_()) return;
        if (jammed(l)) { // brouillée — bloquée, fumée au sommet
            if (now % 10L == 0L)
                l.m_8767_(ParticleTypes.f_123762_, e.m_20185_(), e.m_20186_() + 5, e.m_20189_(),
                        4, 0.6, 0.3, 0.6, 0.01);
            return;
        }
        // Nouvelle cible toutes les 10 ticks : le titan d'abord, sinon le monstre
        // vivant le plus proche (70 blocs). La cible est vidée avant chaque recherche.
        if (now >= e.nextAcquire) {
            e.nextAcquire = now + 10;
            // The target is cleared before each search, so a search that finds nothing leaves no
            // stale target.
            e.targetId = null;
            // The titan wins whenever it exists, even beyond the 70-block search radius.
            LivingEntity best = RiftTitan.entity();
            if (best == null) {
                // This is the squared 70-block limit. The search box is ±70 horizontally but only
                // ±40 vertically.
                double bd = 70 * 70;
                for (Monster m : l.m_45976_(Monster.class,
                        e.m_20191_().m_82377_(70, 40, 70))) {
                    if (!m.m_6084_()) continue;
                    double d = m.m_20280_(e);
                    if (d < bd) { bd = d; best = m; }
                }
            }
            if (best != null) e.targetId = best.m_20148_();
        }
        if (e.targetId == null || !(l.m_8791_(e.targetId) instanceof LivingEntity tgt)
                || !tgt.m_6084_()) {
            e.targetId = null;
            return;
        }
        AABB tb = tgt.m_20191_();
        // Vise le point de la boîte de la cible le plus proche de la bouche (et non
        // son centre), au moins 1 bloc au-dessus de ses pieds.
        Vec3 from = new Vec3(e.m_20185_(), e.m_20186_() + 5.1, e.m_20189_());
        // The aim point is the muzzle position clamped into the target's box, but never lower than
        // 1 block above the box bottom. For a box shorter than 1 block, that point lies above its
        // top.
        Vec3 p = new Vec3(Math.max(tb.f_82288_, Math.min(from.f_82479_, tb.f_82291_)),
                Math.max(tb.f_82289_ + 1.0, Math.min(from.f_82480_, tb.f_82292_)),
                Math.max(tb.f_82290_, Math.min(from.f_82481_, tb.f_82293_)));
        // Rotation lente vers le point-boîte (la tour se cale avant de tirer).
        double dx = p.f_82479_ - from.f_82479_, dz = p.f_82481_ - from.f_82481_;
        // This yaw convention (atan2(-dx, dz)) matches fireTower's forward vector (-sin, cos). A
        // target due +z gives 0°, and one due +x gives -90°.
        float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The difference is wrapped so that the tower always turns the short way round.
        float diff = Mth.m_14177_(want - e.aimYaw());
        // The tower turns at most 1.5° per tick, so a half turn takes 120 ticks.
        float step = Math.max(-1.5f, Math.min(1.5f, diff));
        float yaw = e.aimYaw() + step;
        e.setAim(yaw, e.aimPitch());
        // The tower fires only once it is within 3° of the aim point, and it fires along the
        // current yaw, not the wanted one.
        if (Math.abs(diff) > 3f) return;              // encore en train de viser
        // The reload is checked after aiming, so the tower keeps tracking its target while it
        // reloads.
        if (now < e.readyAt) return;
        // With unlimited stone the treasury is not consulted at all.
        if (!rs().catapultTowerUnlimited) {           // pierres illimitées en config
        KingdomTreasury.Res stone = KingdomTreasury.Res.STONE; // 🪨 une pierre par boulet
        if (!KingdomTreasury.active()
                || !KingdomTreasury.has(stone, 1)) {
            // Pas de pierre → attend. Avertit de temps en temps les joueurs proches
            // pour expliquer pourquoi ça ne tire plus.
            e.readyAt = now + 40;
            if (now % 200L == 0L) {
                for (ServerPlayer pl : l.m_6907_())
                    if (pl.m_20280_(e) < 60 * 60)
                        pl.m_5661_(Component.m_237113_("§c" + WSLang.t("rift.e.no_stone",
                                nameOf(e))), true);
            }
            return;
        }
        // The stone is spent only right before the shot, and clients are then resynced.
        KingdomTreasury.spend(stone, 1);
        KingdomTreasury.sync(l.m_7654_());
        }
        fireTower(l, e, p, yaw, now);
    }

    /** Lâche un boulet auto vers le point choisi (même physique que la catapulte
     *  manuelle, sans propriétaire). */
    private static void fireTower(ServerLevel l, SiegeEngineEntity e, Vec3 target, float yaw, long now) {
        double fx = -Math.sin(Math.toRadians(yaw)), fz = Math.cos(Math.toRadians(yaw));
        // The muzzle sits 2.25 blocks ahead along the aim and at the same 5.1 height as the aiming
        // origin.
        Vec3 muzzle = new Vec3(e.m_20185_() + fx * 2.25, e.m_20186_() + 5.1, e.m_20189_() + fz * 2.25);
        boolean tre = e.engineLevel() >= 3 && e.variant() == 3;
        // The speed is 2.5, ×1.1 from level 2 and ×1.25 for the trebuchet. For example, a level-3
        // trebuchet flies at 3.4375.
        double speed = 2.5 * (e.engineLevel() >= 2 ? 1.1 : 1.0) * (tre ? 1.25 : 1.0);
        // Angle bas de la parabole (gravité 0.05 / tick) ; cible hors portée → 45°.
        double dist = Math.max(1.0, Math.hypot(target.f_82479_ - muzzle.f_82479_, target.f_82481_ - muzzle.f_82481_));
        double h = target.f_82480_ - muzzle.f_82480_;
        double g = 0.05;
        // Low-angle solution of the projectile equation, tan θ = (v² − √disc) / (g·dist). For
        // example, speed 2.5, dist 40 and h 0 give disc ≈ 35.06 and tan θ ≈ 0.165, about 9.3°. A
        // negative disc means the target is out of reach, so the boulder is lobbed at 45° instead.
        double disc = speed * speed * speed * speed - g * (g * dist * dist + 2.0 * h * speed * speed);
        double ang = disc >= 0 ? Math.atan((speed * speed - Math.sqrt(disc)) / (g * dist)) : Math.toRadians(45);
        Boulder b = new Boulder();
        b.pos = muzzle;
        b.vel = new Vec3(fx * Math.cos(ang), Math.sin(ang), fz * Math.cos(ang)).m_82490_(speed);
        b.owner = NO_OWNER;
        // For example, a trebuchet at boost 1 has a multiplier of 1.25 × 1.6 = 2.0.
        b.mul = (e.engineLevel() >= 2 ? 1.25f : 1f) * (tre ? 1.6f : 1f) * boost(l);
        // Variant 1 sets fire and variant 2 fragments, but only from level 3.
        b.fire = e.engineLevel() >= 3 && e.variant() == 1;
        b.frag = e.engineLevel() >= 3 && e.variant() == 2;
        BOULDERS.add(b);
        int reload = catapultReload(e);
        e.readyAt = now + reload;
        e.markFired(now);
        e.setReloadTicks(reload);
        l.m_5594_(null, BlockPos.m_274446_(muzzle), SoundEvents.f_12312_, SoundSource.BLOCKS, 3.0f, 0.6f);
        l.m_5594_(null, BlockPos.m_274446_(muzzle), SoundEvents.f_11798_, SoundSource.BLOCKS, 3.0f, 0.5f);
    }

    // ---------------- évolutions & fiche ----------------

    /** Niveau 1 → 2 payé tout de suite ; au niveau 2, propose les trois variantes
     *  en lignes cliquables. */
    private static void upgrade(ServerPlayer p, SiegeEngineEntity e, long now) {
        int k = e.isBallista() ? 1 : 0;
        if (e.engineLevel() == 1) {
            if (!AltarDefense.trySpend(p, UP2[k])) return;
            e.setEngineLevel(2);
            // The reload is recomputed because level 2 reads the level-2 config values.
            e.setReloadTicks(e.isBallista() ? ballistaReload(e) : catapultReload(e));
            if (p.m_9236_() instanceof ServerLevel l)
                l.m_5594_(null, e.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 1.0f, 1.2f);
            say(p, "§a" + nameOf(e) + " !", now);
        } else if (e.engineLevel() == 2) {
            // A player has one pending choice; the last engine clicked replaces the earlier one.
            choosing.put(p.m_20148_(), e.m_20148_());
            MutableComponent line = Component.m_237113_("§6" + WSLang.t("rift.e.variant_pick", UP3[k]) + " ");
            for (int i = 0; i < 3; i++) {
                String cmd = "/torlavel riftengine " + i;
                line.m_7220_(Component.m_237113_("§e§l["
                        + WSLang.t("rift.engine.sheet.variant." + (k == 1 ? "ballista" : "catapult") + "." + i) + "]  ")
                        .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))));
            }
            p.m_213846_(line);
        } else {
            say(p, "§7" + WSLang.t("rift.e.max", nameOf(e)), now);
        }
    }

    /** Choix de variante via la commande cliquable (engin au niveau 2, à 20 blocs max). */
    static void chooseVariant(ServerPlayer p, int i) {
        UUID id = choosing.get(p.m_20148_());
        if (id == null || i < 0 || i > 2 || !(p.m_9236_() instanceof ServerLevel l)
                || !(l.m_8791_(id) instanceof SiegeEngineEntity e)) return;
        // 400 is 20 blocks squared.
        if (e.engineLevel() != 2 || p.m_20280_(e) > 400.0) return;
        if (!AltarDefense.trySpend(p, UP3[e.isBallista() ? 1 : 0])) return;
        e.setEngineLevel(3);
        e.setVariant(i + 1);
        e.setReloadTicks(e.isBallista() ? ballistaReload(e) : catapultReload(e));
        // A failed payment keeps the pending choice, so the player can click again.
        choosing.remove(p.m_20148_());
        l.m_5594_(null, e.m_20183_(), SoundEvents.f_12275_, SoundSource.BLOCKS, 1.0f, 1.0f);
        p.m_5661_(Component.m_237113_("§a" + nameOf(e) + " !"), true);
    }

    private static int coins(ServerPlayer p) {
        // The count is 0 whenever the treasury is inactive.
        return KingdomTreasury.active() ? KingdomTreasury.get(KingdomTreasury.Res.MONEY) : 0;
    }

    /** Envoie la fiche de l'engin au joueur. */
    private static void openSheet(ServerPlayer p, SiegeEngineEntity e) {
        int k = e.isBallista() ? 1 : 0;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new EngineSheetPackets.Sheet(e.m_19879_(), e.kind(), e.engineLevel(),
                        e.engineLevel() >= 3 ? e.variant() : 0, UP2[k], UP3[k], coins(p), e.ammo(),
                        (int) Math.ceil(e.hp()), (int) e.maxHp(), repairCost(p, e)));
    }

    /** Action depuis la fiche ("repair", "upgrade", "variant0".."variant2"), puis
     *  renvoi de la fiche à jour. */
    static void sheetAction(ServerPlayer p, int entityId, String action) {
        if (!(p.m_9236_() instanceof ServerLevel l) || !(l.m_6815_(entityId) instanceof SiegeEngineEntity e)
                || p.m_20280_(e) > 400.0) return;
        long now = l.m_46467_();
        if ("repair".equals(action)) {
            int cost = repairCost(p, e);
            // Creative players repair for free. A zero cost skips the repair entirely.
            if (cost > 0 && (p.m_7500_() || AltarDefense.trySpend(p, cost))) {
                e.repair();
                l.m_5594_(null, e.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 1.0f, 1.1f);
                l.m_8767_(ParticleTypes.f_123748_, e.m_20185_(), e.m_20186_() + 2.0, e.m_20189_(),
                        20, 1.0, 1.0, 1.0, 0.0);
            }
        } else if ("upgrade".equals(action)) {
            // From the sheet, an upgrade is only level 1 → 2; level 3 goes through the "variantN"
            // actions.
            if (e.engineLevel() == 1) upgrade(p, e, now);
        } else if (action.startsWith("variant") && action.length() == 8) {
            // One character after "variant" is read as a digit. A non-digit gives a value outside
            // 0..2, which the check below rejects.
            int i = action.charAt(7) - '0';
            if (i >= 0 && i <= 2 && e.engineLevel() == 2 && AltarDefense.trySpend(p, UP3[e.isBallista() ? 1 : 0])) {
                e.setEngineLevel(3);
                e.setVariant(i + 1);
                e.setReloadTicks(e.isBallista() ? ballistaReload(e) : catapultReload(e));
                l.m_5594_(null, e.m_20183_(), SoundEvents.f_12275_, SoundSource.BLOCKS, 1.0f, 1.0f);
                p.m_5661_(Component.m_237113_("§a" + nameOf(e) + " !"), true);
            }
        }
        // The sheet is sent back even when the action failed, so the client always shows the
        // current state.
        openSheet(p, e);
    }

    /** Message en barre d'action, au plus un toutes les 10 ticks par joueur. */
    private static void say(ServerPlayer p, String msg, long now) {
        Long last = msgGate.get(p.m_20148_());
        // Messages inside the 10-tick window are dropped, not queued, and the window is shared by
        // every message to that player.
        if (last != null && now - last < 10L) return;
        msgGate.put(p.m_20148_(), now);
        p.m_5661_(Component.m_237113_(msg), true);
    }

    /** Retire jusqu'à {@code max} objets de l'inventaire ; renvoie le nombre pris. */
    private static int take(ServerPlayer p, Item item, int max) {
        int got = 0;
        for (int i = 0; i < p.m_150109_().m_6643_() && got < max; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) {
                int n = Math.min(max - got, s.m_41613_());
                s.m_41774_(n);
                got += n;
            }
        }
        return got;
    }

    // ---------------- tir manuel ----------------

    private static Vec3 catapultMuzzle(SiegeEngineEntity e) {
        // The muzzle offset is always toward +z, whatever the engine's aim.
        return new Vec3(e.m_20185_(), e.m_20186_() + 2.2, e.m_20189_() + 2.25);
    }

    /** Tir manuel de catapulte dans la direction du regard (une pierre hors créatif). */
    private static void useCatapult(ServerPlayer p, ServerLevel l, SiegeEngineEntity e, long now) {
        if (now < e.readyAt) {
            // (ticks + 19) / 20 rounds the seconds up. For example, 21 ticks show as 2 s.
            say(p, "§7" + WSLang.t("rift.e.reloading", nameOf(e), (e.readyAt - now + 19L) / 20L), now);
            return;
        }
        if (!p.m_7500_() && take(p, Items.f_42594_, 1) < 1) {
            say(p, "§c" + WSLang.t("rift.e.need_stone"), now);
            return;
        }
        Vec3 look = p.m_20154_();
        // The vertical look component is floored at 0.25 before normalising, so a manual shot
        // always climbs.
        Vec3 dir = new Vec3(look.f_82479_, Math.max(look.f_82480_, 0.25), look.f_82481_).m_82541_();
        boolean tre = e.engineLevel() >= 3 && e.variant() == 3;
        Boulder b = new Boulder();
        b.pos = catapultMuzzle(e);
        double speed = 2.5 * (e.engineLevel() >= 2 ? 1.1 : 1.0) * (tre ? 1.25 : 1.0);
        b.vel = dir.m_82490_(speed);
        b.owner = p.m_20148_();
        b.mul = (e.engineLevel() >= 2 ? 1.25f : 1f) * (tre ? 1.6f : 1f) * boost(l);
        b.fire = e.engineLevel() >= 3 && e.variant() == 1;
        b.frag = e.engineLevel() >= 3 && e.variant() == 2;
        BOULDERS.add(b);
        int reload = catapultReload(e);
        e.readyAt = now + reload;
        e.markFired(now);
        e.setReloadTicks(reload);
        e.setAmmo(0);
        l.m_5594_(null, BlockPos.m_274446_(b.pos), SoundEvents.f_12312_, SoundSource.BLOCKS, 3.0f, 0.6f);
        l.m_5594_(null, BlockPos.m_274446_(b.pos), SoundEvents.f_11798_, SoundSource.BLOCKS, 3.0f, 0.5f);
        say(p, "§6" + WSLang.t("rift.e.fired", nameOf(e), reload / 20), now);
    }

    /** Tir de baliste pilotée : carreaux (rayon pour les variantes solaire et du
     *  Jugement), chargeur de 16 puis rechargement. */
    private static void useBallista(ServerPlayer p, ServerLevel l, SiegeEngineEntity e, long now) {
        if (jammed(l)) {
            say(p, "§c" + WSLang.t("rift.titan.ballista_jammed"), now);
            return;
        }
        // The aim pitch follows the player but is limited to -60°..40°.
        e.setAim(p.m_146908_(), Math.max(-60f, Math.min(40f, p.m_146909_())));
        if (e.reloading) {
            if (now < e.readyAt) {
                say(p, "§7" + WSLang.t("rift.e.reloading", nameOf(e), (e.readyAt - now + 19L) / 20L), now);
                return;
            }
            // Once the reload has elapsed, the flag clears and the same call goes on to fire.
            e.reloading = false;
        }
        if (e.ammo() <= 0) {
            int n = 16;
            if (n <= 0) {
                say(p, "§c" + WSLang.t("rift.e.need_arrows"), now);
                return;
            }
            // Refilling the magazine starts a reload, and this call does not fire.
            int reload = ballistaReload(e);
            e.setAmmo(n);
            e.reloading = true;
            e.readyAt = now + reload;
            e.markReload(now, reload);
            l.m_5594_(null, e.m_20183_(), SoundEvents.f_11841_, SoundSource.BLOCKS, 2.0f, 0.7f);
            say(p, "§b" + WSLang.t("rift.e.loading", n, reload / 20), now);
            return;
        }
        // A call before nextShot neither fires nor uses ammo.
        if (now < e.nextShot) return;
        boolean solar = e.engineLevel() >= 3 && e.variant() == 2;
        boolean judge = e.engineLevel() >= 3 && e.variant() == 3;
        boolean seraph = e.engineLevel() >= 3 && e.variant() == 1;
        e.nextShot = now + ballistaInterval(e);
        Vec3 look = p.m_20154_();
        // The bolt starts 1.5 blocks along the look direction, from 1.47 above the base.
        Vec3 muzzle = new Vec3(e.m_20185_(), e.m_20186_() + 1.47, e.m_20189_()).m_82549_(look.m_82490_(1.5));
        if (!solar && !judge) {
            Arrow a = new Arrow(EntityType.f_20548_, l);
            a.m_5602_(p);
            a.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            a.m_36781_((e.engineLevel() >= 2 ? 1.9 : 1.5) * boost(l));
            if (seraph) a.m_36767_((byte) 4);
            a.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            a.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 4.0f, 0.0f);
            l.m_7967_(a);
        } else {
            // The solar beam deals 7 and the Judgment beam 4, both × boost.
            beam(p, l, muzzle, look, (solar ? 7.0f : 4.0f) * boost(l), judge);
        }
        e.setAmmo(e.ammo() - 1);
        e.markFired(now);
        l.m_5594_(null, BlockPos.m_274446_(muzzle), SoundEvents.f_11847_, SoundSource.BLOCKS, 2.5f, 0.6f);
        l.m_8767_(ParticleTypes.f_123810_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 3, 0.1, 0.1, 0.1, 0.02);
        if (e.ammo() <= 0) say(p, "§b" + WSLang.t("rift.e.empty"), now);
        else p.m_5661_(Component.m_237113_("§b" + nameOf(e) + " §f" + e.ammo() + " / 16"), true);
    }

    /** Rayon de 70 blocs (arrêté par les blocs) qui traverse les unités ; le titan
     *  n'est touché qu'une fois. {@code mark} pose la marque de +25 % de dégâts. */
    private static void beam(ServerPlayer p, ServerLevel l, Vec3 from, Vec3 dir, float dmg, boolean mark) {
        Vec3 to = from.m_82549_(dir.m_82490_(70.0));
        BlockHitResult bh = l.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The beam is shortened to the first collider block it meets.
        if (bh.m_6662_() != HitResult.Type.MISS) to = bh.m_82450_();
        RiftTitan.rockBeam(from, to);
        double len = from.m_82554_(to);
        for (double d = 0.0; d < len; d += 1.0) {
            Vec3 q = from.m_82549_(dir.m_82490_(d));
            l.m_8767_(mark ? ParticleTypes.f_175827_ : ParticleTypes.f_123810_, q.f_82479_, q.f_82480_, q.f_82481_, 1,
                    0.0, 0.0, 0.0, 0.0);
        }
        Vec3 end = to;
        boolean titanHit = false;
        // Candidates come from a box around the segment widened by 2. Each one is then tested
        // against its own box, widened by 0.3, clipped by the segment.
        for (Entity t : l.m_45976_(Entity.class, new AABB(from, end).m_82400_(2.0))) {
            if (t instanceof Player || t instanceof SiegeEngineEntity) continue;
            if (t instanceof TitanHitboxEntity) {
                // The titan takes one hit per beam, however many of its hitboxes the beam crosses.
                if (!titanHit && !t.m_20191_().m_82400_(0.3).m_82371_(from, end).isEmpty()) {
                    titanHit = true;
                    RiftTitan.hurtTitan(l.m_269111_().m_269075_(p), dmg);
                    // The mark lasts 160 ticks (8 s) under the key that markedDamage reads.
                    if (mark && RiftTitan.entity() != null)
                        RiftTitan.entity().getPersistentData().m_128356_("ws_rift_mark", l.m_46467_() + 160L);
                }
                continue;
            }
            boolean target = RiftFortress.isTarget(t);
            // A non-living entity that is not a fortress target is skipped, as is anything the
            // segment misses.
            if (!(t instanceof LivingEntity) && !target || t.m_20191_().m_82400_(0.3).m_82371_(from, end).isEmpty())
                continue;
            if (target) {
                RiftFortress.damageTarget(t, dmg, p);
                continue;
            }
            ((LivingEntity) t).m_6469_(l.m_269111_().m_269075_(p), dmg);
            if (mark) t.getPersistentData().m_128356_("ws_rift_mark", l.m_46467_() + 160L);
        }
    }

    /** Cible marquée par la baliste du Jugement : +25 % de dégâts tant que la marque dure. */
    static float markedDamage(LivingEntity e, float amount) {
        long until = e.getPersistentData().m_128454_("ws_rift_mark");
        // The check is strict, so there is no bonus on the expiry tick itself. For example, 10
        // becomes 12.5 while the mark holds.
        return until > e.m_9236_().m_46467_() ? amount * 1.25f : amount;
    }

    /** Tick des engins suivis (purge des disparus), puis des boulets en vol. */
    static void tick(ServerLevel l) {
        long now = l.m_46467_();
        // The loop walks a copy because lost engines are removed from TOWERS inside it.
        if (!TOWERS.isEmpty()) for (java.util.UUID id : new java.util.ArrayList<>(TOWERS)) {
            if (l.m_8791_(id) instanceof SiegeEngineEntity e && !e.m_213877_()) {
                // Resynchronise les PV max si la base a changé.
                if (now % 40L == 0L
                        && Math.abs(e.baseMaxHp() - e.maxHp()) > 0.5f) e.applyMaxHp();
                towerTick(l, e, now);
            } else TOWERS.remove(id);
        }
        if (BOULDERS.isEmpty()) return;
        for (Boulder b : new java.util.ArrayList<>(BOULDERS)) {
            boolean boom = false;
            // Four quarter-steps per tick keep a fast boulder (2.5 blocks or more per tick) from
            // skipping past thin blocks or small mobs. Gravity of 0.0125 per step adds up to 0.05
            // per tick, the same g that fireTower uses to pick its angle.
            for (int s = 0; s < 4 && !boom; s++) {
                b.pos = b.pos.m_82549_(b.vel.m_82490_(0.25));
                b.vel = b.vel.m_82520_(0, -0.0125, 0); // gravité
                BlockPos bp = BlockPos.m_274446_(b.pos);
                // Only a non-air block with no fluid stops the boulder, so it passes through water
                // and lava.
                if (!l.m_8055_(bp).m_60795_() && l.m_8055_(bp).m_60819_().m_76178_()) boom = true;
                else if (!l.m_6443_(Entity.class,
                        new AABB(b.pos, b.pos).m_82400_(1.3), t ->
                        (t instanceof LivingEntity && !(t instanceof Player))
                        || RiftFortress.isTarget(t) || t instanceof TitanHitboxEntity).isEmpty()) boom = true;
                // A boulder that falls 120 blocks below the island centre is dropped without
                // exploding, even if it also hit something on this same step.
                if (b.pos.f_82480_ < RiftManager.CENTER.m_123342_() - 120) { BOULDERS.remove(b); boom = false; break; }
            }
            // Boulders dropped by the fall check above are skipped here.
            if (!BOULDERS.contains(b)) continue;
            l.m_8767_(ParticleTypes.f_123755_, b.pos.f_82479_, b.pos.f_82480_, b.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0);
            l.m_8767_(ParticleTypes.f_123744_, b.pos.f_82479_, b.pos.f_82480_, b.pos.f_82481_, 1, 0.05, 0.05, 0.05, 0); // traînée
            // The boulder is removed before it explodes, so nothing in explode ever sees it still
            // in flight.
            if (boom) { BOULDERS.remove(b); explode(l, b); }
        }
    }

    private static void explode(ServerLevel l, Boulder b) {
        Entity owner = l.m_7654_().m_6846_().m_11259_(b.owner); // null si tir de tour ou joueur absent
        l.m_8767_(ParticleTypes.f_123812_, b.pos.f_82479_, b.pos.f_82480_, b.pos.f_82481_, 1, 0, 0, 0, 0);
        l.m_5594_(null, BlockPos.m_274446_(b.pos), SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0f, 0.8f);
        blast(l, b.pos, 4.0, b.mul, owner, b.fire);
        if (b.frag) { // éclat : 5 sous-explosions autour du point d'impact
            for (int i = 0; i < 5; i++) {
                // Five evenly spaced angles, each jittered by up to 1 radian, place the blasts 3.5
                // blocks out and 0.5 up. Each one has radius 2.2 and 45 % of the damage, and never
                // sets fire.
                double a = i * Math.PI * 2 / 5 + Math.random();
                Vec3 q = b.pos.m_82520_(Math.cos(a) * 3.5, 0.5, Math.sin(a) * 3.5);
                l.m_8767_(ParticleTypes.f_123813_, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0, 0, 0, 0);
                blast(l, q, 2.2, b.mul * 0.45f, owner, false);
            }
        }
    }

    /** Explosion sans destruction de blocs : dégâts dégressifs avec la distance. */
    private static void blast(ServerLevel l, Vec3 center, double r, float mul, Entity owner, boolean fire) {
        boolean titanDone = false; // un seul coup au titan par détonation, même si
        // plusieurs de ses hitboxes sont dans le rayon
        for (Entity t : l.m_45976_(Entity.class,
                new AABB(center, center).m_82400_(r + 8))) {
            if (t instanceof Player || t instanceof SiegeEngineEntity) continue;
            // Titan : dégâts ×1.5 transmis via RiftTitan.
            if (t instanceof TitanHitboxEntity || RiftTitan.isTitan(t)) {
                if (titanDone) continue;
                // Distance au centre de la boîte (marge de 4 pour les hitboxes du titan).
                double dt = t.m_20191_().m_82399_().m_82554_(center);
                // Titan hitboxes get a fixed 4-block margin past r, while the titan itself gets
                // its own width. The first one in range takes the only hit of this detonation.
                if (dt > r + (t instanceof TitanHitboxEntity ? 4.0 : t.m_20205_())) continue;
                titanDone = true;
                // Damage falls off linearly from 80·mul at the centre to 24·mul (30 %) at r and
                // beyond, then ×1.5 for the titan. For example, mul 1, dt 2 and r 4 give 80 × 0.65
                // = 52, or 78 on the titan.
                float td = (float) (80f * mul * (1.0 - 0.7 * Math.min(1.0, dt / r))) * 1.5f;
                if (fire && RiftTitan.entity() != null) RiftTitan.entity().m_20254_(6);
                RiftTitan.hurtTitan(l.m_269111_().m_269036_(null, owner), td);
                continue;
            }
            boolean target = RiftFortress.isTarget(t);
            if (!(t instanceof LivingEntity) && !target) continue;
            double d = t.m_20191_().m_82399_().m_82554_(center);
            if (d > r + t.m_20205_()) continue;
            // Targets between r and r + width still take the 30 % floor, because the ratio is
            // capped at 1.
            float dmg = (float) (80f * mul * (1.0 - 0.7 * Math.min(1.0, d / r)));
            if (fire && t instanceof LivingEntity) t.m_20254_(6);
            // Cibles de forteresse et avatars (ws_rift_avatar) encaissent 1.5×.
            boolean big = target || RiftTitan.isTitan(t)
                    || t.getPersistentData().m_128471_("ws_rift_avatar");
            if (big) dmg *= 1.5f;
            // The fortress gets the owner only when it is a player.
            if (target) RiftFortress.damageTarget(t, dmg, owner instanceof ServerPlayer sp ? sp : null);
            else ((LivingEntity) t).m_6469_(l.m_269111_().m_269036_(null, owner), dmg);
        }
    }
}
