/*
 * Applies the side effects of vocation nodes across the kingdom game. Hook methods for catalyst
 * close, focus purification, calm start and assault start check which nodes each role holder has
 * and grant shields, resources, zones, a captain, allies or a market. All state is static and
 * shared: the zone list, the delayed-task queue, the allies map, one-shot flags, and the captain
 * and market ids. tickAll must run every server tick because zones, tasks, allies and the captain
 * all expire against the server tick count, and clear resets everything.
 */
package com.torlavel.horde.kingdom.vocation;

import com.torlavel.altar.AltarDefense;
import com.torlavel.entity.KingdomSoldier;
import com.torlavel.horde.benediction.AbsorptionLayers;
import com.torlavel.horde.kingdom.KingdomAlchemy;
import com.torlavel.horde.kingdom.KingdomClaim;
import com.torlavel.horde.kingdom.KingdomDefenses;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.kingdom.KingdomOmens;
import com.torlavel.horde.kingdom.KingdomRoleExtras;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Vocation cross-system effects: arcanist resonance and ZONES (holy, scorched and weakening),
 * purification rewards, the elite captain, the war chest, mother lode, scavenger allies,
 * quartermaster converters and the Black Market, the living omen, the last stand and calm-phase repair.</p>
 */
public final class VocationFx {

    private VocationFx() {}

    private static final KingdomRoles.Role ARC = KingdomRoles.Role.ARCANIST;

    // ===================== ARCANIST RESONANCE ====================================

    /** Catalyst closed → arcanist shield_on_close + offense.close_knockback / close_lightning. */
    public static void onCatalystClosed(MinecraftServer server) {
        // Returns early when nobody holds the arcanist role or the holder is not in a server
        // level.
        ServerPlayer a = Voc.holder(ARC);
        if (a == null || !(a.m_9236_() instanceof ServerLevel l)) return;
        // Grants 8 absorption for 200 ticks (10 s) under the "arcanist_resonance" key.
        if (Vocations.has(a, ARC, "arcanist.resonance.shield_on_close")) AbsorptionLayers.give(a, "arcanist_resonance", 8f, 200);
        boolean kb = Vocations.has(a, ARC, "arcanist.offense.close_knockback"),
                bolt = Vocations.has(a, ARC, "arcanist.offense.close_lightning");
        // With neither offense node unlocked, the enemy scan is skipped.
        if (!kb && !bolt) return;
        // The box is inflated by 9 when knockback is on and by 14 otherwise, so with both nodes
        // the lightning only reaches enemies inside the 9-block box.
        for (LivingEntity e : l.m_6443_(LivingEntity.class,
                a.m_20191_().m_82400_(kb ? 9 : 14), en -> en instanceof Enemy && en.m_6084_())) {
            // 81 is 9 squared, so knockback uses a 9-block sphere inside the cubic box, and
            // enemies in the box corners are left alone.
            if (kb && e.m_20280_(a) <= 81) {
                // Horizontal unit vector from the arcanist to the enemy, scaled to 1.4. For
                // example, an offset of (3, y, 4) becomes (0.6, 0, 0.8), which gives a push of
                // (0.84, 0.5, 1.12) on the next line.
                Vec3 dir = e.m_20182_().m_82546_(a.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.4);
                // Marking the entity makes the server send the new velocity to clients.
                e.m_5997_(dir.f_82479_, 0.5, dir.f_82481_); e.f_19864_ = true;
            }
            // Only enemies whose persistent data has the ws_elite flag are struck.
            if (bolt && e.getPersistentData().m_128471_("ws_elite")) {
                LightningBolt b = EntityType.f_20465_.m_20615_(l);
                // The bolt is visual only; the 16 damage on the next line is what actually hurts
                // the elite.
                if (b != null) { b.m_20219_(e.m_20182_()); b.m_20874_(true); l.m_7967_(b); }
                e.m_6469_(l.m_269111_().m_269548_(), 16f);
            }
        }
        // The particle burst only plays when knockback fired.
        if (kb) l.m_8767_(ParticleTypes.f_123796_, a.m_20185_(), a.m_20186_() + .5, a.m_20189_(), 40, 3, .4, 3, .1);
    }

    /**
     * A timed area effect. until is an absolute server tick. weak is checked before holy, so a
     * zone with weak set acts as a weakening zone, a holy zone slows, and one with neither flag
     * burns.
     */
    private record Zone(ServerLevel lvl, BlockPos pos, double r, long until, boolean holy, boolean weak) {}
    private static final List<Zone> ZONES = new ArrayList<>();

    /**
     * Expiry is the current tick plus secs × 20; for example, 40 seconds added at tick 1000
     * expires at tick 1800. Zones added here never have the weak flag.
     */
    public static void addZone(ServerLevel l, BlockPos p, double r, int secs, boolean holy) {
        ZONES.add(new Zone(l, p.m_7949_(), r, l.m_7654_().m_129921_() + secs * 20L, holy, false));
    }

    /**
     * Allied entities are discarded from the kingdom level before their ids are cleared, since the
     * ids are the only way to find them. Every flag is reset so the next game starts fresh.
     */
    public static void clear() {
        ServerLevel al = KingdomManager.level();
        if (al != null) for (UUID id : ALLIES.keySet()) { Entity e = al.m_8791_(id); if (e != null) e.m_146870_(); }
        ZONES.clear(); TASKS.clear(); despawnMarket(KingdomManager.level()); market = null; ALLIES.clear();
        essenceConverted = false; warChest = false; motherLode = false; lastStandUsed = false;
        captain = null; VocationEvents.reset();
    }

    public static void tickZones(long tick) {
        if (ZONES.isEmpty()) return;
        // Expired zones are dropped before drawing, so a zone's last visible tick is until − 1.
        ZONES.removeIf(z -> tick >= z.until());
        for (Zone z : ZONES) {
            Vec3 c = Vec3.m_82539_(z.pos());
            z.lvl().m_8767_(z.holy() ? ParticleTypes.f_123810_ : ParticleTypes.f_123744_,
                    c.f_82479_, c.f_82480_ + .3, c.f_82481_, 6, z.r() / 2, .2, z.r() / 2, .01);
            // Particles show every tick, but effects and damage only land once per 20 ticks (once
            // a second).
            if (tick % 20 != 0) continue;
            // The search box reaches r blocks horizontally and 2 blocks vertically from the zone
            // block.
            for (LivingEntity e : z.lvl().m_6443_(LivingEntity.class,
                    new AABB(z.pos()).m_82377_(z.r(), 2, z.r()), en -> en instanceof Enemy && en.m_6084_())) {
                if (z.weak()) {
                    // Each effect lasts 60 ticks and is reapplied every 20, so it holds while the
                    // enemy stays inside and fades about 3 seconds after it leaves.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, true, false));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, true, false));
                } else if (z.holy()) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, true, false));
                } else { e.m_20254_(3); e.m_6469_(z.lvl().m_269111_().m_269549_(), 2f); }
            }
        }
    }

    /** Focus purified → arcanist purify_loot / purify_zone / purify_heal. */
    public static void onFocusPurified(MinecraftServer server, BlockPos at) {
        // Each effect below depends on its own node; a missing arcanist skips them all.
        ServerPlayer a = Voc.holder(ARC); if (a == null) return;
        // The node total is cut down to an int and added to both WOOD and STONE; a total of 5.7
        // adds 5 of each.
        int loot = (int) Vocations.total(a, ARC, "arcanist.purification.purify_loot");
        if (loot > 0) { KingdomTreasury.add(KingdomTreasury.Res.WOOD, loot); KingdomTreasury.add(KingdomTreasury.Res.STONE, loot); }
        // A null focus position skips only the zone; loot and healing still apply.
        if (Vocations.has(a, ARC, "arcanist.purification.purify_zone") && a.m_9236_() instanceof ServerLevel zl && at != null)
            addZone(zl, at, 8, 40, true);
        // Healing is centred on the arcanist, not on the focus, and restores 8 health to each
        // living player or kingdom soldier within 14 blocks.
        if (Vocations.has(a, ARC, "arcanist.purification.purify_heal") && a.m_9236_() instanceof ServerLevel l) {
            for (LivingEntity e : l.m_6443_(LivingEntity.class, a.m_20191_().m_82400_(14),
                    en -> en.m_6084_() && (en instanceof ServerPlayer || en instanceof KingdomSoldier))) {
                e.m_5634_(8);
                l.m_8767_(ParticleTypes.f_123750_, e.m_20185_(), e.m_20186_() + 1.2, e.m_20189_(), 6, .4, .5, .4, .02);
            }
        }
    }

    // ===================== CALM PHASE START =====================================

    /** Calm phase start → free flask, scrap crate, raider chest, black market, ult flags, wave bonus. */
    public static void onCalmStart() {
        ServerPlayer alch = Voc.holder(KingdomRoles.Role.ALCHEMIST);
        if (alch != null && Vocations.has(alch, KingdomRoles.Role.ALCHEMIST, "alchemist.distillation.extra_flask")) {
            KingdomAlchemy.giveFree(alch);
        }
        ServerPlayer scr = Voc.holder(KingdomRoles.Role.SCAVENGER);
        if (scr != null && Vocations.has(scr, KingdomRoles.Role.SCAVENGER, "scavenger.recycling.scrap_crate")) {
            KingdomRoleExtras.scrapCrate(scr);
        }
        if (scr != null && Vocations.has(scr, KingdomRoles.Role.SCAVENGER, "scavenger.plunder.raider_chest")) {
            KingdomRoleExtras.raiderChest(scr);
        }
        // Reopens the once-per-calm essence conversion in convert.
        essenceConverted = false;
        ServerPlayer q = Voc.holder(KingdomRoles.Role.QUARTERMASTER);
        if (q != null && Vocations.has(q, KingdomRoles.Role.QUARTERMASTER, "quartermaster.ult.black_market") && q.m_9236_() instanceof ServerLevel ql)
            spawnMarket(ql);
        // The war chest is armed here and checked again at assault start.
        warChest = scr != null && Vocations.has(scr, KingdomRoles.Role.SCAVENGER, "scavenger.ult.war_chest");
        // Armed each calm phase; takeMotherLode spends it once.
        motherLode = Voc.has(KingdomRoles.Role.MINER, "miner.ult.mother_lode");
        // Quartermaster wave_bonus: pays out while the altar snapshot is above 75%
        float[] snap = AltarDefense.snapshot();
        int bonus = (int) Voc.total(KingdomRoles.Role.QUARTERMASTER, "quartermaster.treasury.wave_bonus");
        // The guard on snap[1] prevents division by zero. The comparison is strict: 80/100 pays
        // out, while exactly 75/100 does not.
        if (bonus > 0 && snap != null && snap[1] > 0 && snap[0] / snap[1] > 0.75f)
            KingdomTreasury.reward(KingdomTreasury.Res.MONEY, bonus, "voc.reason.wave_bonus");
    }

    // ===================== TASKS, ELITE CAPTAIN, WAR CHEST, MOTHER LODE ==========

    private record Task(long at, Runnable run) {}
    /**
     * Pending delayed actions, each keyed to an absolute server tick and run by tickAll.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * lastStandUsed is only reset by clear, so the last stand fires at most once per game.
     */
    private static boolean warChest = false, motherLode = false, lastStandUsed = false;
    private static UUID captain = null;
    /**
     * Absolute tick at which the captain's invulnerability ends.
     */
    private static long captainUntil = 0;

    public static void later(MinecraftServer server, int ticks, Runnable action) {
        // A zero or negative delay runs the action on the next tickAll pass.
        TASKS.add(new Task(server.m_129921_() + ticks, action));
    }

    public static boolean warChestActive() {
        // The war chest only counts as active during the assault phase, even if the flag is still
        // set.
        return warChest && KingdomManager.phase() == KingdomManager.Phase.ASSAULT;
    }

    /** Consumes the miner's mother lode flag; true if it was set. */
    public static boolean takeMotherLode() { if (!motherLode) return false; motherLode = false; return true; }

    /** Assault start — vocation events, market removal, war chest, arcanist nexus, the captain's pick. */
    public static void onAssaultStart(MinecraftServer server) {
        VocationEvents.onAssaultStart();
        // The market is removed when the assault starts, so it only exists during the calm phase.
        despawnMarket(KingdomManager.level());
        // The war chest stays armed only if it was set at calm start and the scavenger node still
        // holds now.
        warChest = Voc.has(KingdomRoles.Role.SCAVENGER, "scavenger.ult.war_chest") && warChest;
        ServerPlayer a = Voc.holder(ARC);
        if (a != null && Vocations.has(a, ARC, "arcanist.ult.nexus") && KingdomManager.center() != null
                && a.m_9236_() instanceof ServerLevel nl) {
            // The nexus is a weakening zone of radius 22 around the kingdom center, lasting 30
            // seconds.
            addNexus(nl, KingdomManager.center(), 22, 30);
            a.m_213846_(WSLang.c("voc.nexus"));
        }
        ServerPlayer cm = Voc.holder(KingdomRoles.Role.COMMANDER);
        if (cm != null && Vocations.has(cm, KingdomRoles.Role.COMMANDER, "commander.ult.elite_guard")) {
            Mob s = KingdomDefenses.randomSoldier();
            if (s != null) {
                captain = s.m_20148_();
                // Duration is the elite_guard node total in seconds, with a minimum of 5. A total
                // of 3 gives 100 ticks and a total of 12 gives 240 ticks. tickAll lifts the
                // invulnerability once this tick is reached.
                captainUntil = server.m_129921_() + (long) Math.max(5, Vocations.total(cm, KingdomRoles.Role.COMMANDER, "commander.ult.elite_guard")) * 20L;
                s.m_20331_(true);
                // This effect always lasts 600 ticks, separate from captainUntil.
                s.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 600, 0, true, false));
                cm.m_213846_(WSLang.c("voc.captain"));
            }
        }
    }

    private static void addNexus(ServerLevel l, BlockPos p, double r, int secs) {
        // Same timing as addZone, but with the weak flag set and holy cleared.
        ZONES.add(new Zone(l, p.m_7949_(), r, l.m_7654_().m_129921_() + secs * 20L, false, true));
    }

    /** Per-tick: pending tasks, zones, arcanist orb, augur living omen, allies, captain, last stand */
    public static void tickAll(MinecraftServer server) {
        long tick = server.m_129921_();
        Iterator<Task> it = TASKS.iterator();
        // Each due task is removed before it runs, and its exceptions are swallowed, so a failing
        // action neither repeats nor stops the rest of the tick.
        while (it.hasNext()) { Task t = it.next(); if (tick >= t.at()) { it.remove(); try { t.run().run(); } catch (Exception ignored) {} } }
        tickZones(tick);
        ServerPlayer arc = Voc.holder(ARC);
        if (arc != null && Vocations.has(arc, ARC, "arcanist.offense.arcane_orb") && arc.m_9236_() instanceof ServerLevel l && arc.m_6084_()) {
            // The orb angle advances 0.35 rad per tick, so one full turn takes about 18 ticks (2π
            // / 0.35 ≈ 17.95). The three particles sit 120° apart on a radius of 2.2.
            double ang = tick * 0.35;
            for (int i = 0; i < 3; i++) {
                double a = ang + i * Math.PI * 2 / 3;
                l.m_8767_(ParticleTypes.f_123810_, arc.m_20185_() + Math.cos(a) * 2.2, arc.m_20186_() + 1.2, arc.m_20189_() + Math.sin(a) * 2.2, 1, 0, 0, 0, 0);
            }
            // Enemies in a box inflated by 3 around the arcanist take 3 damage each tick, credited
            // to the arcanist.
            for (LivingEntity e : l.m_6443_(LivingEntity.class, arc.m_20191_().m_82400_(3), en -> en instanceof Enemy && en.m_6084_()))
                e.m_6469_(l.m_269111_().m_269104_(arc, arc), 3f);
        }
        // Once per second during the assault, while any omen is active, every non-spectator player
        // gets a 60-tick effect. Reapplying it before it ends keeps it running without gaps.
        if (tick % 20 == 0 && KingdomManager.phase() == KingdomManager.Phase.ASSAULT && !KingdomOmens.activeList().isEmpty()
                && Voc.has(KingdomRoles.Role.AUGUR, "augur.ult.living_omen")) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) if (!p.m_5833_())
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
        }
        if (!ALLIES.isEmpty()) {
            ServerLevel l = KingdomManager.level();
            Iterator<Map.Entry<UUID, Long>> ai = ALLIES.entrySet().iterator();
            while (ai.hasNext()) {
                var en = ai.next();
                // If the kingdom level is null, every ally is treated as missing and its entry is
                // removed.
                Entity e = l == null ? null : l.m_8791_(en.getKey());
                if (e == null || !e.m_6084_()) { ai.remove(); continue; }
                // When an ally's expiry tick is reached, the ally is discarded from the world and
                // its entry is removed.
                if (tick >= en.getValue()) { e.m_146870_(); ai.remove(); }
            }
        }
        if (captain != null) {
            ServerLevel l = KingdomManager.level();
            Entity c = l == null ? null : l.m_8791_(captain);
            // The captain role ends when the entity is gone, dead or out of time. Invulnerability
            // can only be lifted when the entity is still found.
            if (c == null || !c.m_6084_() || tick >= captainUntil) {
                if (c != null) c.m_20331_(false);
                captain = null;
            }
        }
        if (!lastStandUsed && KingdomManager.phase() == KingdomManager.Phase.ASSAULT
                && Voc.has(KingdomRoles.Role.COMMANDER, "commander.ult.last_stand")) {
            float[] snap = AltarDefense.snapshot();
            // Fires when the altar falls below 25%, for example at 20/100. The flag is set first
            // so the revive cannot repeat on later ticks.
            if (snap != null && snap[1] > 0 && snap[0] / snap[1] < 0.25f) {
                lastStandUsed = true; KingdomDefenses.reviveSoldiers();
                ServerPlayer cm = Voc.holder(KingdomRoles.Role.COMMANDER);
                if (cm != null) cm.m_213846_(WSLang.c("voc.last_stand"));
            }
        }
    }

    /** Quartermaster extra_offer / rare_offer: a villager gets the special offers once. */
    public static void addVillagerOffers(AbstractVillager v) {
        // The ws_voc_offers flag stops a villager from getting the offers twice. When neither node
        // is held, the method returns without setting the flag, so a later unlock still adds the
        // offers.
        if (v.getPersistentData().m_128471_("ws_voc_offers") || !KingdomRoles.present(KingdomRoles.Role.QUARTERMASTER)) return;
        boolean extra = Voc.has(KingdomRoles.Role.QUARTERMASTER, "quartermaster.trade.extra_offer");
        boolean rare = Voc.has(KingdomRoles.Role.QUARTERMASTER, "quartermaster.trade.rare_offer");
        if (!extra && !rare) return;
        Item cur = AltarDefense.currencyItem();
        var offers = v.m_6616_();
        // Extra offer: 12 currency for 2 items, 4 uses. Rare offer: 48 currency for 1 item, 1 use.
        // Neither gives experience or has a price multiplier.
        if (extra) offers.add(new MerchantOffer(new ItemStack(cur, 12), new ItemStack(Items.f_42436_, 2), 4, 0, 0f));
        if (rare) offers.add(new MerchantOffer(new ItemStack(cur, 48), new ItemStack(Items.f_42747_), 1, 0, 0f));
        v.getPersistentData().m_128379_("ws_voc_offers", true);
    }

    /** Quartermaster conversions: kinds 0-2 trade 20 of one resource for 10 of the next; any other kind turns 2 essence into 40 coins once per calm phase. */
    public static void convert(ServerPlayer p, int kind) {
        if (!KingdomRoles.has(p, KingdomRoles.Role.QUARTERMASTER) || !KingdomTreasury.active()) return;
        if (kind < 3) {
            if (!Vocations.has(p, KingdomRoles.Role.QUARTERMASTER, "quartermaster.stewardship.convert")) return;
            // Indices 0, 1 and 2 map WOOD→STONE, STONE→IRON and IRON→WOOD, a cycle at a 2:1 loss
            // (20 spent, 10 gained).
            KingdomTreasury.Res from = new KingdomTreasury.Res[]{KingdomTreasury.Res.WOOD, KingdomTreasury.Res.STONE, KingdomTreasury.Res.IRON}[kind],
                    to = new KingdomTreasury.Res[]{KingdomTreasury.Res.STONE, KingdomTreasury.Res.IRON, KingdomTreasury.Res.WOOD}[kind];
            if (!KingdomTreasury.has(from, 20)) { p.m_5661_(WSLang.c("voc.convert.no"), true); return; }
            KingdomTreasury.spend(from, 20); KingdomTreasury.add(to, 10);
        } else {
            // Any unmet condition gives the same refusal message: missing node, already used this
            // calm, wrong phase, or under 2 essence.
            if (!Vocations.has(p, KingdomRoles.Role.QUARTERMASTER, "quartermaster.stewardship.essence_to_coins") || essenceConverted
                    || KingdomManager.phase() != KingdomManager.Phase.CALM || !KingdomTreasury.has(KingdomTreasury.Res.ESSENCE, 2)) {
                p.m_5661_(WSLang.c("voc.convert.no"), true); return;
            }
            // The flag is set before spending, so the conversion counts as used as soon as it
            // succeeds.
            essenceConverted = true;
            KingdomTreasury.spend(KingdomTreasury.Res.ESSENCE, 2); KingdomTreasury.add(KingdomTreasury.Res.MONEY, 40);
        }
        // Both successful paths sync the treasury to clients before confirming.
        KingdomTreasury.sync(p.m_20194_());
        p.m_5661_(WSLang.c("voc.convert.ok"), true);
    }

    /**
     * Reset at every calm start and by clear.
     */
    private static boolean essenceConverted = false;

    /** Scavenger: clears stone- and wood-type items from the inventory into treasury STONE and WOOD. */
    public static void recycleItems(ServerPlayer p) {
        if (!KingdomRoles.has(p, KingdomRoles.Role.SCAVENGER) || !KingdomTreasury.active()
                || !Vocations.has(p, KingdomRoles.Role.SCAVENGER, "scavenger.recycling.recycle_items")) return;
        int od = 0, top = 0;
        Inventory inv = p.m_150109_();
        // Walks every slot of the inventory container and empties each matching stack. Each item
        // adds 1 to its resource, so 64 and 10 matching items add 74.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i); Item it = st.m_41720_();
            if (it == Items.f_42500_ || it == Items.f_42412_ || it == Items.f_42401_ || it == Items.f_42402_ || it == Items.f_42403_) { od += st.m_41613_(); inv.m_6836_(i, ItemStack.f_41583_); }
            else if (it == Items.f_42583_ || it == Items.f_42591_ || it == Items.f_42454_) { top += st.m_41613_(); inv.m_6836_(i, ItemStack.f_41583_); }
        }
        // With nothing matched, nothing was removed, so only the notice is sent.
        if (od + top == 0) { p.m_5661_(WSLang.c("voc.recycle.none"), true); return; }
        if (od > 0) KingdomTreasury.add(KingdomTreasury.Res.STONE, od);
        if (top > 0) KingdomTreasury.add(KingdomTreasury.Res.WOOD, top);
        KingdomTreasury.sync(p.m_20194_());
        p.m_5661_(WSLang.c("voc.recycle.items", od, top), true);
    }

    /** Scavenger: breaks held damageable gear into ESSENCE (1 + one per enchantment). */
    public static void recycleGear(ServerPlayer p) {
        if (!KingdomRoles.has(p, KingdomRoles.Role.SCAVENGER) || !KingdomTreasury.active()
                || !Vocations.has(p, KingdomRoles.Role.SCAVENGER, "scavenger.recycling.recycle_gear")) return;
        ItemStack hand = p.m_21205_();
        // An empty hand or an item that cannot take damage is refused without consuming anything.
        if (hand.m_41619_() || !hand.m_41763_()) { p.m_5661_(WSLang.c("voc.recycle.no_gear"), true); return; }
        // One essence plus one per entry in the enchantment list; for example, a sword with 3
        // enchantments gives 4.
        int essence = 1 + hand.m_41785_().size();
        // The held item is destroyed before the reward is granted.
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, essence, "voc.reason.recycle");
        KingdomTreasury.sync(p.m_20194_());
    }

    /** Scavenger tame_ram / siege_arsenal: a slain siege unit may rise as a temporary allied soldier. */
    public static void siegeCapture(ServerLevel lvl, LivingEntity dead, String role) {
        ServerPlayer scav = Voc.holder(KingdomRoles.Role.SCAVENGER); if (scav == null) return;
        // The tame_ram node total counts as a percentage, and only for rams. siege_arsenal adds
        // 0.15 for any siege role. With tame_ram at 20 and the arsenal, a slain ram has a 0.35
        // chance.
        double ch = ("ram".equals(role) ? Vocations.total(scav, KingdomRoles.Role.SCAVENGER, "scavenger.plunder.tame_ram") / 100.0 : 0)
                + (Vocations.has(scav, KingdomRoles.Role.SCAVENGER, "scavenger.ult.siege_arsenal") ? 0.15 : 0);
        // A random double at or above the chance skips the capture, so a chance of 1 or more
        // always succeeds.
        if (ch <= 0 || lvl.f_46441_.m_188500_() >= ch) return;
        KingdomSoldier ally = ModEntities.KINGDOM_SOLDIER.get().m_20615_(lvl);
        if (ally == null) return;
        ally.m_7678_(dead.m_20185_(), dead.m_20186_(), dead.m_20189_(), 0, 0);
        AttributeInstance ahp = ally.m_21051_(Attributes.f_22276_); if (ahp != null) ahp.m_22100_(70);
        AttributeInstance aatk = ally.m_21051_(Attributes.f_22281_); if (aatk != null) aatk.m_22100_(9);
        // Health is filled to the new 70 maximum so the ally spawns at full strength.
        ally.m_21153_(ally.m_21233_());
        ally.m_6593_(Component.m_237113_(WSLang.t("voc.ally.name")));
        ally.m_20340_(true);
        // The ally is only tracked if it was actually added to the world. It expires after 1200
        // ticks (60 s).
        if (lvl.m_7967_(ally)) {
            ALLIES.put(ally.m_20148_(), lvl.m_7654_().m_129921_() + 1200L);
            scav.m_213846_(WSLang.c("voc.ally.joined"));
        }
    }

    /**
     * Temporary allies, mapped by entity id to their absolute expiry tick.
     */
    private static final Map<UUID, Long> ALLIES = new HashMap<>();

    // ===================== THE BLACK MARKET (quartermaster ult) ===================

    private static UUID market = null;

    private static void spawnMarket(ServerLevel l) {
        // Any previous market is removed first, so at most one is tracked.
        despawnMarket(l);
        BlockPos c = KingdomManager.center();
        if (c == null) return;
        Villager v = EntityType.f_20492_.m_20615_(l);
        if (v == null) return;
        // Placed 4 blocks along x and 3 along z from the center, on the top surface ignoring
        // leaves, and centred on the block.
        BlockPos gp = l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.m_7918_(4, 0, 3));
        v.m_7678_(gp.m_123341_() + .5, gp.m_123342_(), gp.m_123343_() + .5, 0, 0);
        v.m_21557_(true); v.m_20331_(true);
        v.m_6593_(Component.m_237113_(WSLang.t("voc.market.name"))); v.m_20340_(true);
        // Pre-flagged so addVillagerOffers never appends quartermaster offers to the market.
        v.getPersistentData().m_128379_("ws_voc_offers", true);
        Item cur = AltarDefense.currencyItem();
        // Any default trades are cleared and replaced with four fixed offers priced in the altar
        // currency.
        MerchantOffers offers = v.m_6616_(); offers.clear();
        offers.add(new MerchantOffer(new ItemStack(cur, 32), new ItemStack(Items.f_42415_, 3), 3, 0, 0f));
        offers.add(new MerchantOffer(new ItemStack(cur, 48), new ItemStack(Items.f_42747_), 2, 0, 0f));
        offers.add(new MerchantOffer(new ItemStack(cur, 56), new ItemStack(Items.f_42437_), 1, 0, 0f));
        offers.add(new MerchantOffer(new ItemStack(cur, 40), new ItemStack(Items.f_42419_, 2), 2, 0, 0f));
        Entity spawned = WsVillagers.summon(l, v);
        // The stored id comes from the entity WsVillagers.summon returns, not from v.
        if (spawned != null) market = spawned.m_20148_();
    }

    private static void despawnMarket(ServerLevel l) {
        // The id is cleared even when the level is null or the villager is not found.
        if (market != null && l != null) { Entity e = WsVillagers.find(l, market); if (e != null) e.m_146870_(); }
        market = null;
    }

    /** Builder auto_repair: every 100 ticks of the calm phase, mends the area around the kingdom center. */
    public static void tickCalm(long tick) {
        // Runs once every 100 ticks, only during the calm phase and only when a kingdom center
        // exists.
        if (tick % 100 != 0 || KingdomManager.phase() != KingdomManager.Phase.CALM || KingdomManager.center() == null) return;
        if (!Voc.has(KingdomRoles.Role.BUILDER, "builder.restorer.auto_repair")) return;
        KingdomClaim.healArea(KingdomManager.center(), 1000, 0.02f);
    }
}
