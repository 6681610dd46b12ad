package com.torlavel.craft;

import com.torlavel.horde.rift.RiftEffect;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Armor-set and forged-item behaviour that needs event logic, plus a few small
 * periodic tickers in one place.
 */
public class CraftEquipEvents {

    /** Persistent-data key naming an arrow's variant, whose payload applies on hit. */
    public static final String ARROW_TAG = "ws_arrow";

    /** Entity ids treated as corrupted alongside the undead. */
    private static final Set<String> CORRUPTED = Set.of(
            "torlavel:rootling", "torlavel:stone_brute",
            "torlavel:neantide");

    // ----- shared helpers ----------------------------------------------------

    private static final java.util.UUID TAINT_HP =
            java.util.UUID.fromString("0b7c2f4e-3a19-4c6d-8e55-7d1a9f6b2c30");
    /** Re-entrancy guard for the scythe sweep so the sweep never sweeps again. */
    private static boolean sweeping;
    /** Tick of each player's most recent melee attack on an entity. */
    private static final java.util.Map<java.util.UUID, Long> LAST_HIT = new java.util.HashMap<>();
    /** A swing awaiting adjudication on a later tick (hit-or-miss is decided by then). */
    private static final java.util.Map<java.util.UUID, Long> PENDING_MISS = new java.util.HashMap<>();
    /** Tick of each player's most recent block break, so mining never costs HP. */
    private static final java.util.Map<java.util.UUID, Long> LAST_MINING = new java.util.HashMap<>();

    /**
     * Ticks when the bargain's bonus and penalty end. penaltyApplied makes the health cap happen
     * once.
     */
    private static final class TaintState {
        long bonusEnd, penaltyEnd;
        boolean penaltyApplied;
    }

    private static final java.util.Map<java.util.UUID, TaintState> TAINT = new java.util.HashMap<>();

    /** A light block placed at a player's position. */
    private record Glow(net.minecraft.server.level.ServerLevel level,
                        net.minecraft.core.BlockPos pos) {}

    private static final java.util.Map<java.util.UUID, Glow> GLOW = new java.util.HashMap<>();
    /** Light level of the placed light block. */
    private static final int GLOW_LEVEL = 10;

    /** Remove the player's light block if it is still there. */
    private static void removeGlow(java.util.UUID id) {
        Glow g = GLOW.remove(id);
        // Air is restored only if the light block is still there, so a block placed there since is
        // not erased.
        if (g != null && g.level().m_8055_(g.pos()).m_60713_(Blocks.f_152480_)) {
            g.level().m_7731_(g.pos(), Blocks.f_50016_.m_49966_(), 3); // back to air
        }
    }

    /** Keep a light block at the holder's eye level while the Dawn Blade is held at night. */
    private static void updateGlow(ServerPlayer p) {
        // Wanted only while holding the blade at night and alive. Otherwise any existing light is
        // taken down.
        boolean want = holds(p, ModItems.DAWN_BLADE.get())
                && p.m_9236_().m_46468_() % 24000L >= 13000L && p.m_6084_();
        Glow cur = GLOW.get(p.m_20148_());
        if (!want) {
            if (cur != null) removeGlow(p.m_20148_());
            return;
        }
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_());
        // Same level and same block: the existing light already covers it.
        if (cur != null && cur.level() == p.m_9236_() && cur.pos().equals(at)) return;
        net.minecraft.world.level.block.state.BlockState st = p.m_9236_().m_8055_(at);
        // If the eye-level block is not air, the previous light stays where it was.
        if (!st.m_60795_()) return; // only place into air
        // Removing the old light before placing the new one keeps at most one light per player.
        if (cur != null) removeGlow(p.m_20148_()); // moved — remove the old light first
        p.m_9236_().m_7731_(at, Blocks.f_152480_.m_49966_().m_61124_(net.minecraft.world.level.block.LightBlock.f_153657_, GLOW_LEVEL), 3);
        GLOW.put(p.m_20148_(), new Glow((net.minecraft.server.level.ServerLevel) p.m_9236_(), at));
    }

    /**
     * Undead detection: the vanilla undead mob type, zombies and skeletons, common
     * {@code undead} entity-type tags (including {@code torlavel:undead}), the
     * corrupted-mob id list, and configured id name hints.
     */
    private static final java.util.List<net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>>> UNDEAD_TAGS =
            java.util.List.of(
                    entityTag("torlavel", "undead"),
                    entityTag("forge", "undead"),
                    entityTag("c", "undead"),
                    entityTag("minecraft", "undead"));

    private static net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> entityTag(String ns, String path) {
        return net.minecraft.tags.TagKey.m_203882_(
                net.minecraft.core.registries.Registries.f_256939_, new net.minecraft.resources.ResourceLocation(ns, path));
    }

    /**
     * Cheap type checks come first, then tags, then the registry id. An entity type with no id is
     * never matched by name.
     */
    public static boolean undeadOrCorrupted(LivingEntity entity) {
        if (entity.m_6336_() == net.minecraft.world.entity.MobType.f_21641_
                || entity instanceof net.minecraft.world.entity.monster.Zombie
                || entity instanceof net.minecraft.world.entity.monster.AbstractSkeleton) return true;
        for (var tag : UNDEAD_TAGS) {
            if (entity.m_6095_().m_204039_(tag)) return true;
        }
        net.minecraft.resources.ResourceLocation id =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) return false;
        if (CORRUPTED.contains(id.toString())) return true;
        for (String hint : CraftConfig.equipStrings("undeadNameHints")) {
            // Hints are substring matches. Blank entries are skipped so they cannot match every
            // id.
            if (!hint.isBlank() && id.m_135815_().contains(hint)) return true;
        }
        return false;
    }

    public static boolean fullSeraph(ServerPlayer p) {
        // Every stack in the list must be Seraph armor. An empty slot fails the check.
        for (ItemStack s : p.m_150109_().f_35975_) {
            if (!(s.m_41720_() instanceof com.torlavel.item.SeraphArmorItem)) return false;
        }
        return true;
    }

    public static boolean fullFallenSeraph(ServerPlayer p) {
        for (ItemStack s : p.m_150109_().f_35975_) {
            if (!(s.m_41720_() instanceof com.torlavel.item.FallenSeraphArmorItem)) return false;
        }
        return true;
    }

    /** True below the configured health fraction — the set's berserk threshold. */
    private static boolean fallenRage(ServerPlayer p) {
        // With max 20 and the 40% default, rage starts below 8 health.
        return fullFallenSeraph(p) && p.m_21223_() < p.m_21233_()
                * CraftConfig.equipNum("fallen_seraph_set", "rageBelowPercent", 40) / 100.0;
    }

    /** Set while the Fallen Seraph lifesteal heals, so the set's healing penalty skips it. */
    private static boolean lifestealing = false;

    private static boolean holds(ServerPlayer p, net.minecraft.world.item.Item item) {
        return p.m_21205_().m_150930_(item);
    }

    // ----- melee: Dawn Blade bonus, Taint Scythe lifesteal + sweep -----------

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingHurtEvent e) {
        DamageSource src = e.getSource();
        LivingEntity victim = e.getEntity();
        float amt = e.getAmount();

        // Direct melee only: the player must be both the source and the direct entity, so shots
        // from this player do not count.
        if (src.m_7639_() instanceof ServerPlayer p && src.m_7640_() == p
                && victim != p) {
            if (holds(p, ModItems.DAWN_BLADE.get()) && undeadOrCorrupted(victim)) {
                amt *= 1f + (float) CraftConfig.equipNum("dawn_blade", "undeadBonusPercent", 50) / 100f;
                if (p.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(),
                            victim.m_20227_(0.6), victim.m_20189_(), 6, 0.25, 0.3, 0.25, 0.05);
                }
                p.m_5661_(Component.m_237113_(WSLang.t("craft.item.dawn_bonus", Math.round(amt))), true);
            }
            if (holds(p, ModItems.TAINT_SCYTHE.get())) {
                // Scythe lifesteal is based on the amount after the Dawn bonus but before the
                // later bonuses. At 5%, a 15 hit heals 0.75.
                p.m_5634_(amt * (float) CraftConfig.equipNum("taint_scythe", "lifestealPercent", 5) / 100f);
                // The sweep's own hits come back through this handler with the player as direct
                // source. They still get the Dawn bonus and lifesteal, but this flag stops them
                // from starting another sweep.
                if (!sweeping) sweep(p, victim, amt);
            }
        }

        // Tagged arrows: the payload applies on hit, whoever shot the arrow.
        if (src.m_7640_() instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow
                && !arrow.m_9236_().f_46443_) {
            String kind = arrow.getPersistentData().m_128461_(ARROW_TAG);
            if (kind.equals("blessed") && undeadOrCorrupted(victim)) {
                victim.m_20254_((int) CraftConfig.equipNum("blessed_arrow", "fireSeconds", 5));
                net.minecraft.world.phys.Vec3 mv = arrow.m_20184_();
                // The arrow's motion is negated so the push drives the victim along the arrow's
                // flight rather than back toward the shooter.
                victim.m_147240_(CraftConfig.equipNum("blessed_arrow", "knockback", 1.5), -mv.f_82479_, -mv.f_82481_);
            } else if (kind.equals("tainted")) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_,
                        (int) CraftConfig.equipNum("tainted_arrow", "witherSeconds", 4) * 20, 0));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        (int) CraftConfig.equipNum("tainted_arrow", "slownessSeconds", 4) * 20, 0));
            }
        }

        // Seraph Aegis: slightly less damage taken from undead.
        if (victim instanceof ServerPlayer p && src.m_7639_() instanceof LivingEntity assailant
                && undeadOrCorrupted(assailant) && fullSeraph(p)) {
            // Applied to the amount as it stands here. With the 15% default, 10 becomes 8.5.
            amt *= 1f - (float) CraftConfig.equipNum("seraph_set", "undeadReductionPercent", 15) / 100f;
        }

        // Taint Totem bargain: the holder hits harder while the bargain pays.
        if (src.m_7639_() instanceof ServerPlayer tp) {
            TaintState ts = TAINT.get(tp.m_20148_());
            // Applies to any damage the bargain holder causes, not only melee, and only while the
            // current tick is before bonusEnd.
            if (ts != null && tp.m_9236_().m_46467_() < ts.bonusEnd) {
                amt *= 1f + (float) CraftConfig.equipNum("taint_totem", "damageBonusPercent", 50) / 100f;
            }
        }

        // Fallen Seraph: rage damage bonus and lifesteal on non-player hits.
        if (src.m_7639_() instanceof ServerPlayer fp && victim != fp
                && !(victim instanceof net.minecraft.world.entity.player.Player)
                && fullFallenSeraph(fp)) {
            // Rage and lifesteal apply only to non-player victims.
            if (fallenRage(fp)) {
                amt *= 1f + (float) CraftConfig.equipNum("fallen_seraph_set", "rageDamagePercent", 15) / 100f;
            }
            // Lifesteal is taken after the rage and totem bonuses but before the rift reductions
            // below.
            float steal = amt * (float) CraftConfig.equipNum("fallen_seraph_set", "lifestealPercent", 8) / 100f;
            if (steal > 0 && fp.m_21223_() < fp.m_21233_()) {
                // The flag tells onFallenHeal to leave this heal at full value. The finally block
                // clears it even if the heal throws.
                lifestealing = true;
                try {
                    fp.m_5634_(steal);
                } finally {
                    lifestealing = false;
                }
                if (fp.m_9236_() instanceof ServerLevel sl) {
                    // Blood-red particles on the victim.
                    sl.m_8767_(new net.minecraft.core.particles.DustParticleOptions(
                                    new org.joml.Vector3f(0.75f, 0.05f, 0.1f), 1.0f),
                            victim.m_20185_(), victim.m_20227_(0.6), victim.m_20189_(),
                            4, 0.25, 0.3, 0.25, 0.0);
                }
            }
        }

        // Rift Armor resistance against Rift-spawned monsters.
        if (victim instanceof ServerPlayer rp && RiftEffect.isRiftEnemy(src.m_7639_())) {
            com.torlavel.item.RiftArmor.SetInfo ra = com.torlavel.item.RiftArmor.set(rp);
            if (ra.full()) {
                amt *= 1f - (float) com.torlavel.item.RiftArmor.byTier(
                        "riftDamageReductionPercent", ra.tier(), ra.tier() == 3 ? 15 : ra.tier() == 2 ? 10 : 0) / 100f;
            }
        }

        // Corrupted Rift set: a fraction of every hit dealt heals the wearer.
        if (src.m_7639_() instanceof ServerPlayer mp && victim != mp && amt > 0) {
            com.torlavel.item.RiftArmor.SetInfo ra = com.torlavel.item.RiftArmor.set(mp);
            if (ra.full() && ra.branch() == com.torlavel.item.RiftArmor.Branch.CORRUPTED) {
                double pct = com.torlavel.item.RiftArmor.byLevel(ra.branch(), "lifestealPercent", ra.level(), 0);
                if (pct > 0 && mp.m_21223_() < mp.m_21233_()) {
                    // Uses the final amount, after every bonus and reduction above. Nothing is
                    // healed while the wearer is already at full health.
                    mp.m_5634_(amt * (float) pct / 100f);
                }
            }
        }

        e.setAmount(amt);
    }

    /** Per-player cooldown for the Rift Armor tier-3 wave. */
    private static final java.util.Map<java.util.UUID, Long> RIFT_WAVE = new java.util.HashMap<>();

    /**
     * Tier-3 survival burst, once the hit is fully resolved: a non-lethal hit that
     * drops the wearer below the configured health line fires a knockback+slow
     * wave. Per-branch wave flavor (damage, wither, ally hearts) branches here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRiftWave(LivingDamageEvent e) {
        // LOWEST priority on the damage event, so the amount is the one actually about to be
        // taken.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() <= 0 || p.m_5833_()) return;
        com.torlavel.item.RiftArmor.SetInfo ra = com.torlavel.item.RiftArmor.set(p);
        if (!ra.full() || ra.tier() < 3) return;
        float thr = p.m_21233_() * (float) com.torlavel.item.RiftArmor.num("waveBelowPercent", 35) / 100f;
        float after = p.m_21223_() - e.getAmount();
        // The wave fires only when this hit crosses the line and leaves the wearer alive. With max
        // 20 and 35%, the line is 7: at health 10, a 4-point hit (to 6) fires, while a 10-point
        // hit is lethal and does not.
        if (p.m_21223_() < thr || after >= thr || after <= 0) return; // already below, didn't cross, or lethal

        boolean hunger = ra.branch() == com.torlavel.item.RiftArmor.Branch.CORRUPTED;
        double cd = hunger
                ? com.torlavel.item.RiftArmor.branchNum(ra.branch(), "waveCooldownSeconds", 30)
                : com.torlavel.item.RiftArmor.num("waveCooldownSeconds", 45);
        long now = p.m_9236_().m_46467_();
        Long last = RIFT_WAVE.get(p.m_20148_());
        // The cooldown is given in seconds and compared in ticks. The Corrupted branch defaults to
        // 30 s (600 ticks), the others to 45 s.
        if (last != null && now - last < cd * 20.0) return;
        // The tick is stamped before the wave runs, so a hit landed by the wave itself cannot
        // chain another one.
        RIFT_WAVE.put(p.m_20148_(), now);

        riftWave(p, ra);
    }

    /** One survival pulse: radial knockback, slow, and the branch effects. */
    private static void riftWave(ServerPlayer p, com.torlavel.item.RiftArmor.SetInfo ra) {
        if (!(p.m_9236_() instanceof ServerLevel sl)) return;
        boolean grace = ra.branch() == com.torlavel.item.RiftArmor.Branch.BLESSED;
        boolean hunger = ra.branch() == com.torlavel.item.RiftArmor.Branch.CORRUPTED;

        double r = com.torlavel.item.RiftArmor.num("waveRadius", 4);
        double kb = com.torlavel.item.RiftArmor.num("waveKnockback", 1.2);
        int slow = (int) com.torlavel.item.RiftArmor.num("waveSlownessSeconds", 3);

        // Rings of particles in the branch color, plus the wave sounds.
        org.joml.Vector3f col = grace ? new org.joml.Vector3f(1f, 0.82f, 0.3f)
                : hunger ? new org.joml.Vector3f(0.95f, 0.35f, 0.75f)
                : new org.joml.Vector3f(0.25f, 0.9f, 0.85f);
        net.minecraft.core.particles.DustParticleOptions dust =
                new net.minecraft.core.particles.DustParticleOptions(col, 1.4f);
        // One ring per whole block of radius, 30 points each. A radius of 4 gives 4 rings, or 120
        // particles.
        for (double rr = 1; rr <= r; rr += 1.0) {
            int pts = 30;
            for (int i = 0; i < pts; i++) {
                double ang = (Math.PI * 2 * i) / pts;
                sl.m_8767_(dust, p.m_20185_() + Math.cos(ang) * rr, p.m_20186_() + 0.3,
                        p.m_20189_() + Math.sin(ang) * rr, 1, 0, 0.05, 0, 0);
            }
        }
        sl.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_144242_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.8F);
        sl.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_11738_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.3F);

        for (LivingEntity t : sl.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(r),
                x -> x != p && x.m_6084_() && x instanceof net.minecraft.world.entity.monster.Enemy)) {
            // The box query covers a square around the wearer. This distance check trims its
            // corners, with half a block of slack.
            if (t.m_20270_(p) > r + 0.5) continue;
            // The vector points from the target toward the wearer, so the target is pushed away
            // from the wearer.
            t.m_147240_(kb, p.m_20185_() - t.m_20185_(), p.m_20189_() - t.m_20189_());
            t.f_19864_ = true;
            // Amplifier 1 is Slowness II. Zero seconds disables the slow.
            if (slow > 0) t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slow * 20, 1));
            if (hunger) {
                float dmg = (float) com.torlavel.item.RiftArmor.branchNum(ra.branch(), "waveDamage", 4);
                if (dmg > 0) t.m_6469_(sl.m_269111_().m_269104_(p, p), dmg);
                int wither = (int) com.torlavel.item.RiftArmor.branchNum(ra.branch(), "waveWitherSeconds", 3);
                if (wither > 0) t.m_7292_(new MobEffectInstance(MobEffects.f_19615_, wither * 20, 0));
            }
        }

        // Blessed branch: heal nearby players.
        if (grace) {
            double ar = com.torlavel.item.RiftArmor.branchNum(ra.branch(), "waveAllyRadius", 6);
            float heal = (float) com.torlavel.item.RiftArmor.branchNum(ra.branch(), "waveAllyHeal", 4);
            // Walks every player in the level. The distance check, not the query, limits the heal
            // to the ally radius.
            for (ServerPlayer ally : sl.m_6907_()) {
                if (ally == p || ally.m_5833_() || !ally.m_6084_()) continue;
                if (ally.m_20270_(p) > ar) continue;
                ally.m_5634_(heal);
                sl.m_8767_(ParticleTypes.f_123750_, ally.m_20185_(), ally.m_20186_() + 1.8,
                        ally.m_20189_(), 3, 0.3, 0.2, 0.3, 0);
            }
        }
        p.m_5661_(Component.m_237113_((grace ? "§e" : hunger ? "§d" : "§b")
                + WSLang.t("rift_armor.wave")), true);
    }

    /** Blessed Rift set: healing received is amplified. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onRiftGraceHeal(net.minecraftforge.event.entity.living.LivingHealEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        com.torlavel.item.RiftArmor.SetInfo ra = com.torlavel.item.RiftArmor.set(p);
        if (!ra.full() || ra.branch() != com.torlavel.item.RiftArmor.Branch.BLESSED) return;
        // With no configured value, the bonus is 5% per level. At level 3, a 4-point heal becomes
        // 4.6.
        double pct = com.torlavel.item.RiftArmor.byLevel(ra.branch(), "healingReceivedPercent", ra.level(), 5 * ra.level());
        e.setAmount(e.getAmount() * (1f + (float) pct / 100f));
    }

    /** Dawn Blade: slaying an undead grants a short Strength buzz. */
    @SubscribeEvent
    public void onUndeadKill(LivingDeathEvent e) {
        // Only a direct melee kill by the holder grants the buff.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)
                || e.getSource().m_7640_() != p || e.getEntity() == p) return;
        if (!holds(p, ModItems.DAWN_BLADE.get()) || !undeadOrCorrupted(e.getEntity())) return;
        int secs = (int) CraftConfig.equipNum("dawn_blade", "killStrengthSeconds", 5);
        if (secs <= 0) return; // 0 disables the kill buzz
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, secs * 20, 0));
        if (p.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20227_(1.0), p.m_20189_(),
                    10, 0.3, 0.5, 0.3, 0.05);
        }
    }

    private static void sweep(ServerPlayer p, LivingEntity victim, float amt) {
        // The box is centred on the victim, not the player, and is widened by the radius on every
        // side.
        double r = CraftConfig.equipNum("taint_scythe", "sweepRadius", 3);
        // Each nearby enemy takes this share of the hit. At the 60% default, a 10 hit sweeps for
        // 6.
        float part = amt * (float) CraftConfig.equipNum("taint_scythe", "sweepPercent", 60) / 100f;
        sweeping = true;
        try {
            for (LivingEntity t : p.m_9236_().m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(r),
                    x -> x != victim && x != p && x instanceof net.minecraft.world.entity.monster.Enemy && x.m_6084_())) {
                t.m_6469_(p.m_269291_().m_269075_(p), part);
            }
        } finally {
            // Reset in finally, so a throwing hit cannot leave sweeping stuck on and disable every
            // later sweep.
            sweeping = false;
        }
        if (p.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123766_, victim.m_20185_(), victim.m_20227_(0.5), victim.m_20189_(),
                    1, 0, 0, 0, 0);
        }
    }

    /** Stamp the tick of each melee attack on an entity. */
    @SubscribeEvent
    public void onAttack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) LAST_HIT.put(p.m_20148_(), p.m_9236_().m_46467_());
    }

    /** Mining is honest work — stamp the tick so it can never read as a missed swing. */
    @SubscribeEvent
    public void onBlockBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p) LAST_MINING.put(p.m_20148_(), p.m_9236_().m_46467_());
    }

    /** Records a scythe swing to be judged as hit or miss on a later tick. */
    static void onScytheSwing(ServerPlayer p) {
        // Skipped while a swing is already in progress, so a held swing keeps its first stamp.
        if (p.f_20911_) return; // already mid-swing
        PENDING_MISS.put(p.m_20148_(), p.m_9236_().m_46467_());
    }

    /** A full Fallen Seraph set reduces all healing taken, except its own lifesteal. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFallenHeal(net.minecraftforge.event.entity.living.LivingHealEvent e) {
        // Runs at LOWEST priority, after any other heal changes. Heals flagged as the set's own
        // lifesteal pass through untouched.
        if (lifestealing || !(e.getEntity() instanceof ServerPlayer p) || !fullFallenSeraph(p)) return;
        e.setAmount(e.getAmount() * (1f - (float) CraftConfig.equipNum("fallen_seraph_set", "healingPenaltyPercent", 10) / 100f));
    }

    /** Modifier on the blood spell power attribute, present only while rage is active;
     *  added and removed only when rage starts or ends. */
    private static final java.util.UUID FALLEN_RAGE =
            java.util.UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000d9");

    /**
     * Adds the modifier once when rage starts and removes it when rage ends. A config change made
     * while raging takes effect at the next rage. Nothing is done if the attribute is not
     * registered.
     */
    private static void updateFallenRage(ServerPlayer p) {
        boolean rage = fallenRage(p);
        var attr = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(
                new net.minecraft.resources.ResourceLocation("irons_spellbooks", "blood_spell_power"));
        var blood = attr != null ? p.m_21051_(attr) : null;
        if (blood != null) {
            double pct = CraftConfig.equipNum("fallen_seraph_set", "rageBloodPowerPercent", 15) / 100.0;
            var cur = blood.m_22111_(FALLEN_RAGE);
            // MULTIPLY_BASE with 0.15 adds 15% of the attribute's base value. A configured 0 adds
            // nothing.
            if (rage && pct != 0.0 && cur == null) {
                blood.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        FALLEN_RAGE, "torlavel_fallen_rage", pct,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE));
            } else if (!rage && cur != null) {
                blood.m_22120_(FALLEN_RAGE);
            }
        }
        if (rage && p.m_9236_() instanceof ServerLevel sl) {
            // Red embers: the rage reads at a glance.
            sl.m_8767_(new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.8f, 0.05f, 0.1f), 1.2f),
                    p.m_20185_(), p.m_20227_(1.0), p.m_20189_(), 3, 0.35, 0.5, 0.35, 0.0);
            sl.m_8767_(ParticleTypes.f_175834_, p.m_20185_(), p.m_20186_() + 2.1, p.m_20189_(),
                    1, 0.15, 0.05, 0.15, 0.005);
        }
    }

    // ----- the periodic pulses: glow, seraph hearts, dawn aura, taint curse --

    /** Seraph Aegis: the full set lifts the wearer by configured hearts. */
    private static final java.util.UUID SERAPH_HP =
            java.util.UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000a1");

    private static void updateSeraphHearts(ServerPlayer p) {
        AttributeInstance hp = p.m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        boolean full = fullSeraph(p);
        // Configured in hearts and applied in health points: 2 hearts is +4.
        double bonus = CraftConfig.equipNum("seraph_set", "bonusHearts", 2) * 2;
        var cur = hp.m_22111_(SERAPH_HP);
        if (full && bonus > 0) {
            // Re-added when the configured amount differs from the active modifier, so config
            // changes apply on the next check.
            if (cur == null || cur.m_22218_() != bonus) {
                if (cur != null) hp.m_22120_(SERAPH_HP);
                hp.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        SERAPH_HP, "torlavel_seraph_hearts", bonus,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
            }
        } else if (cur != null) {
            hp.m_22120_(SERAPH_HP);
            // Health is clamped after the bonus is removed, so it never stays above the lowered
            // maximum.
            if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        long now = p.m_9236_().m_46467_();

        // Cadences: light every 4 ticks, hearts and rage every 10, aura every 8.
        if (now % 4 == 0) updateGlow(p);
        if (now % 10 == 0) updateSeraphHearts(p);
        if (now % 10 == 0) updateFallenRage(p);

        // Dawn Blade: a faint warm aura while it's out after nightfall.
        if (now % 8 == 0 && p.m_21205_().m_150930_(ModItems.DAWN_BLADE.get())
                && p.m_9236_().m_46468_() % 24000 >= 13000
                && p.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20227_(1.0), p.m_20189_(),
                    2, 0.4, 0.5, 0.4, 0.01);
        }

        // Taint Scythe: a swing that hit nothing costs a sliver of blood. The
        // swing counts as touching something if an entity attack (onAttack) or
        // a block break (onBlockBreak) was stamped within one tick of it. It is
        // judged on a later tick, after both could have been recorded.
        Long swing = PENDING_MISS.get(p.m_20148_());
        // A swing is judged only on a tick after it was recorded, so a hit or break stamped in the
        // same tick has already been seen.
        if (swing != null && now > swing) {
            PENDING_MISS.remove(p.m_20148_());
            Long hit = LAST_HIT.get(p.m_20148_());
            Long mine = LAST_MINING.get(p.m_20148_());
            // A hit or block break within one tick either side of the swing counts as contact.
            boolean touched = (hit != null && Math.abs(hit - swing) <= 1)
                    || (mine != null && Math.abs(mine - swing) <= 1);
            float cost = (float) CraftConfig.equipNum("taint_scythe", "missCost", 1);
            // Never lethal: only charged while health stays above the cost plus one.
            if (!touched && holds(p, ModItems.TAINT_SCYTHE.get()) && p.m_21223_() > cost + 1f) {
                p.m_6469_(p.m_269291_().m_269425_(), cost);
                p.m_5661_(Component.m_237113_(WSLang.t("craft.item.scythe_miss")), true);
            }
        }

        // Taint Totem bargain: once the bonus ends, max health is capped until the penalty ends.
        TaintState ts = TAINT.get(p.m_20148_());
        if (ts != null) {
            // The cap is applied once, on the first tick at or after bonusEnd.
            if (!ts.penaltyApplied && now >= ts.bonusEnd) {
                ts.penaltyApplied = true;
                double cap = CraftConfig.equipNum("taint_totem", "maxHealth", 8);
                AttributeInstance hp = p.m_21051_(Attributes.f_22276_);
                if (hp != null) {
                    // The earlier modifier is dropped first, so the cut is measured from the uncut
                    // maximum. Max 26 with cap 8 gives a −18 modifier. A maximum already at or
                    // below the cap gets none.
                    hp.m_22120_(TAINT_HP);
                    // Cut max health down to the configured cap.
                    double cut = hp.m_22135_() - cap;
                    if (cut > 0) {
                        hp.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                TAINT_HP, "torlavel_taint_totem", -cut,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
                    }
                    if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
                }
            }
            // Checked on every tick, including the one that applied the cap.
            if (now >= ts.penaltyEnd) clearTaint(p);
        }
    }

    private static void clearTaint(ServerPlayer p) {
        TAINT.remove(p.m_20148_());
        AttributeInstance hp = p.m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22120_(TAINT_HP);
    }

    // ----- totems: intercept a killing blow --------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDamage(LivingDamageEvent e) {
        // Runs last and ignores events another handler has already cancelled.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.isCanceled()) return;
        // Only a hit at least as large as current health is intercepted. Sources carrying that
        // damage-type tag are never stopped.
        if (e.getAmount() < p.m_21223_() || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        // Hands are checked in enum order. Only the first totem found is used, and only one is
        // consumed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = p.m_21120_(hand);
            boolean grace = stack.m_150930_(ModItems.GRACE_TOTEM.get());
            boolean taint = stack.m_150930_(ModItems.TAINT_TOTEM.get());
            if (!grace && !taint) continue;

            stack.m_41774_(1);
            // Cancelling drops the damage entirely. Health is then set by the revive below.
            e.setCanceled(true);
            p.m_21219_(); // clear every active effect, as a vanilla totem does
            if (grace) {
                reviveGrace(p);
            } else {
                reviveTaint(p);
            }
            p.m_9236_().m_7605_(p, (byte) 35); // the vanilla totem animation
            return;
        }
    }

    private static void reviveGrace(ServerPlayer p) {
        p.m_21153_(1f);
        // Durations are in ticks: 900 is 45 s.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1));        // 45s regen II
        com.torlavel.horde.benediction.AbsorptionLayers.give(p, "grace_totem", 8f, 100); // absorption layers
        p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));        // 40s fire resistance

        // Heal every living player nearby.
        double r = CraftConfig.equipNum("grace_totem", "allyRadius", 6);
        float heal = (float) CraftConfig.equipNum("grace_totem", "allyHeal", 8);
        for (ServerPlayer ally : p.m_9236_().m_6443_(ServerPlayer.class, p.m_20191_().m_82400_(r),
                x -> x != p && x.m_6084_())) {
            ally.m_5634_(heal);
            ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123750_,
                    ally.m_20185_(), ally.m_20227_(1.6), ally.m_20189_(), 5, 0.3, 0.3, 0.3, 0);
        }
    }

    private static void reviveTaint(ServerPlayer p) {
        clearTaint(p); // lift any earlier bargain's health cap before healing
        p.m_21153_(p.m_21233_()); // full heal — the bargain's bright half
        long now = p.m_9236_().m_46467_();
        TaintState ts = new TaintState();
        // Timers are in ticks from now. The defaults put bonusEnd 600 ticks ahead and penaltyEnd
        // 2400 ticks after that.
        ts.bonusEnd = now + (long) CraftConfig.equipNum("taint_totem", "bonusSeconds", 30) * 20;
        ts.penaltyEnd = ts.bonusEnd + (long) CraftConfig.equipNum("taint_totem", "penaltySeconds", 120) * 20;
        // Replaces any earlier bargain for this player, restarting both timers.
        TAINT.put(p.m_20148_(), ts);
        p.m_9236_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12563_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.6F);
    }

    // ----- cleanup -----------------------------------------------------------

    /** Remove every placed light block before the server stops. */
    @SubscribeEvent
    public void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent e) {
        // Keys are copied first, because removeGlow removes entries from GLOW while the loop runs.
        for (java.util.UUID id : new java.util.ArrayList<>(GLOW.keySet())) removeGlow(id);
    }

    /** The light is removed when its holder dies. */
    @SubscribeEvent
    public void onDeathGlow(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) removeGlow(p.m_20148_());
    }

    @SubscribeEvent
    public void onClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone e) {
        // The respawned player starts with no bargain and no health cap.
        TAINT.remove(e.getEntity().m_20148_());
        AttributeInstance hp = e.getEntity().m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22120_(TAINT_HP);
    }

    @SubscribeEvent
    public void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            removeGlow(p.m_20148_());
            // Clears the swing, hit and mining stamps too, so nothing is judged against stale
            // ticks after a rejoin.
            clearTaint(p); // no Taint Totem bargain survives a disconnect
            PENDING_MISS.remove(p.m_20148_());
            LAST_HIT.remove(p.m_20148_());
            LAST_MINING.remove(p.m_20148_());
        }
    }
}
