/*
 * Keeps a static, lock-guarded registry of utility block entity positions keyed by level key and
 * kind, and runs each kind's periodic server effect. onLoad adds the entity's position to LOADED
 * and m_7651_ removes it, so loaded() can hand event handlers a copy of the current set.
 * serverTick is called with the block entity and switches on the block's kind. The fountain
 * applies an effect to nearby players, and the obelisk damages enemies and applies an effect to
 * players. The bait totem steers enemies toward itself while activeUntil lies in the future, and
 * activeUntil and readyAt are written to and read back from NBT.
 */
package com.torlavel.craft;

import com.torlavel.entity.Rootling;
import com.torlavel.entity.StoneBrute;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.registry.ModBlockEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Block entity for the utility blocks.
 *
 * Server-side positions are tracked per dimension and kind in
 * onLoad/setRemoved, so that event handlers can find candles and lanterns
 * through loaded() without scanning chunks.
 */
public class CraftUtilityBlockEntity extends BlockEntity {

    /* === static registry of loaded utility BEs ============================== */

    private static final Map<ResourceKey<Level>, Map<CraftUtilityBlock.Kind, Set<BlockPos>>>
            LOADED = new HashMap<>();

    /** Snapshot of the loaded blocks of this kind in {@code level}. */
    public static synchronized Set<BlockPos> loaded(Level level, CraftUtilityBlock.Kind kind) {
        // The outer map is keyed by the level's ResourceKey, so each level has its own per-kind
        // sets.
        Map<CraftUtilityBlock.Kind, Set<BlockPos>> m = LOADED.get(level.m_46472_());
        // A fresh HashSet is returned so callers can iterate after the lock is released while
        // onLoad and m_7651_ keep changing the shared set; when nothing is recorded for the level
        // or kind, an immutable empty set comes back.
        if (m != null && m.containsKey(kind)) return new HashSet<>(m.get(kind));
        return Set.of();
    }

    private CraftUtilityBlock.Kind kind() {
        // Yields null when the current block is not a CraftUtilityBlock, and onLoad and m_7651_
        // then leave the registry alone.
        return m_58900_().m_60734_() instanceof CraftUtilityBlock b ? b.kind : null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        CraftUtilityBlock.Kind k = kind();
        // Nothing is recorded without a level, when its f_46443_ flag is set, or when kind() is
        // null.
        if (f_58857_ == null || f_58857_.f_46443_ || k == null) return;
        synchronized (CraftUtilityBlockEntity.class) {
            // Both nested maps are created on first use; the stored position is the m_7949_() copy
            // of this entity's position, and adding a duplicate leaves the set unchanged.
            LOADED.computeIfAbsent(f_58857_.m_46472_(), x -> new HashMap<>())
                    .computeIfAbsent(k, x -> new HashSet<>()).add(f_58858_.m_7949_());
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        CraftUtilityBlock.Kind k = kind();
        if (f_58857_ == null || f_58857_.f_46443_ || k == null) return;
        synchronized (CraftUtilityBlockEntity.class) {
            Map<CraftUtilityBlock.Kind, Set<BlockPos>> m = LOADED.get(f_58857_.m_46472_());
            // Removal works by equality, so it matches the stored copy; the emptied set and maps
            // remain in LOADED.
            if (m != null && m.containsKey(k)) m.get(k).remove(f_58858_);
        }
    }

    /** Game tick until which the bait totem attracts mobs. */
    long activeUntil;
    long readyAt;

    /** Activate (or extend) the bait effect. */
    public void activateBait(long untilTick) {
        // Math.max means a call never shortens an active window: with activeUntil at 500,
        // activateBait(300) leaves it at 500, while activateBait(900) extends it to 900.
        activeUntil = Math.max(activeUntil, untilTick);
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("activeUntil", activeUntil);
        tag.m_128356_("readyAt", readyAt);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box is one block wide and deep but three blocks tall, measured up from the block's
        // position.
        return new AABB(
                f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                f_58858_.m_123341_() + 1, f_58858_.m_123342_() + 3, f_58858_.m_123343_() + 1);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Reads back the same two keys that the save method writes.
        activeUntil = tag.m_128454_("activeUntil");
        readyAt = tag.m_128454_("readyAt");
    }

    private static final DustParticleOptions PINK_FLAME =
            new DustParticleOptions(new Vector3f(1.0f, 0.30f, 0.78f), 1.2f);
    /**
     * Caps how many mobs one bait pulse redirects.
     */
    private static final int BAIT_MAX_MOBS = 120;
    /**
     * Maximum distance, in blocks, that a mob's path target moves toward the totem per pulse.
     */
    private static final double BAIT_STEP = 22.0;

    public CraftUtilityBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRAFT_UTILITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  CraftUtilityBlockEntity be) {
        // Runs only on a ServerLevel whose block is a CraftUtilityBlock; cx, cy, cz is the block
        // center used by every sphere test below.
        if (!(level instanceof ServerLevel sl)
                || !(state.m_60734_() instanceof CraftUtilityBlock b)) return;
        long now = level.m_46467_();
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 0.5, cz = pos.m_123343_() + 0.5;
        switch (b.kind) {
            case FOUNTAIN -> {
                // The interval is cast to int before the floor of 1 applies, so intervalSeconds
                // 0.5 gives 1 second; the default 2 gives every = 40 ticks.
                int every = Math.max(1, (int) CraftConfig.blockNum("holy_fountain", "intervalSeconds", 2)) * 20;
                // Pulses only on ticks divisible by every, and not while BossManager reports any
                // active boss.
                if (now % every != 0 || BossManager.activeBossCount() > 0) return;
                double r = CraftConfig.blockNum("holy_fountain", "radius", 5);
                int amp = (int) CraftConfig.blockNum("holy_fountain", "amplifier", 0);
                // The query uses a cube grown by r, and the squared-distance check then narrows it
                // to a sphere around the center.
                for (ServerPlayer p : sl.m_45976_(ServerPlayer.class,
                        new AABB(pos).m_82400_(r))) {
                    if (p.m_20275_(cx, cy, cz) <= r * r) {
                        // A duration of every + 20 ticks (60 with the defaults) keeps the effect
                        // running past the next 40-tick pulse.
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, every + 20, amp, true, true, true));
                    }
                }
                sl.m_8767_(ParticleTypes.f_123748_, cx, pos.m_123342_() + 1.1, cz,
                        3, 0.3, 0.2, 0.3, 0.0);
            }
            case OBELISK -> {
                // Runs once every 20 ticks, so damagePerSecond lands as one hit per pulse.
                if (now % 20 != 0) return;
                double r = CraftConfig.blockNum("profane_obelisk", "radius", 12);
                float dmg = (float) CraftConfig.blockNum("profane_obelisk", "damagePerSecond", 1);
                // The cast binds before the * 20, so hungerSeconds 4.7 truncates to 4 and yields
                // 80 ticks.
                int hunger = (int) CraftConfig.blockNum("profane_obelisk", "hungerSeconds", 4) * 20;
                AABB box = new AABB(pos).m_82400_(r);
                // Only living Enemy mobs are hit, and Rootling and StoneBrute are excluded.
                for (Mob m : sl.m_6443_(Mob.class, box,
                        e -> e instanceof Enemy && e.m_6084_()
                                && !(e instanceof Rootling)
                                && !(e instanceof StoneBrute))) {
                    if (m.m_20275_(cx, cy, cz) <= r * r) {
                        m.m_6469_(sl.m_269111_().m_269425_(), dmg);
                    }
                }
                for (ServerPlayer p : sl.m_45976_(ServerPlayer.class, box)) {
                    if (p.m_20275_(cx, cy, cz) <= r * r) {
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19612_, hunger, 0, true, true, true));
                    }
                }
                sl.m_8767_(PINK_FLAME, cx, pos.m_123342_() + 1.4, cz, 6, 0.25, 0.5, 0.25, 0.02);
                sl.m_8767_(PINK_FLAME, cx, pos.m_123342_() + 2.1, cz, 3, 0.12, 0.2, 0.12, 0.01);
            }
            case BAIT -> {
                // Once now reaches activeUntil nothing happens, so a totem that was never
                // activated (activeUntil 0) stays idle; otherwise it pulses every 20 ticks.
                if (now >= be.activeUntil || now % 20 != 0) return;
                double r = CraftConfig.blockNum("bait_totem", "radius", 64);
                int n = 0;
                // BossManager.isBoss filters boss mobs out of the pull.
                for (Mob m : sl.m_6443_(Mob.class, new AABB(pos).m_82400_(r),
                        e -> e instanceof Enemy && e.m_6084_()
                                && !BossManager.isBoss(e.m_20148_()))) {
                    double d2 = m.m_20275_(cx, cy, cz);
                    // Mobs outside the sphere, or within 2 blocks of the center (squared distance
                    // under 4), are left alone.
                    if (d2 > r * r || d2 < 4.0) continue;
                    // Counting happens after the distance filter, so only the first 120 eligible
                    // mobs in query order are redirected.
                    if (++n > BAIT_MAX_MOBS) break;
                    double d = Math.sqrt(d2);
                    // k scales the path to the totem: a mob 44 blocks away gets k = 0.5 and
                    // targets a point 22 blocks closer, while one 10 blocks away gets k = 1 and
                    // targets the totem itself; the y target moves toward the block's base y
                    // rather than cy, and 1.15 is the speed passed along.
                    double k = Math.min(1.0, BAIT_STEP / d);
                    // Walk at most BAIT_STEP blocks toward the totem per pulse.
                    m.m_21573_().m_26519_(
                            m.m_20185_() + (cx - m.m_20185_()) * k,
                            m.m_20186_() + (pos.m_123342_() - m.m_20186_()) * k,
                            m.m_20189_() + (cz - m.m_20189_()) * k, 1.15);
                }
                sl.m_8767_(ParticleTypes.f_123746_, cx, pos.m_123342_() + 1.4, cz,
                        6, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }
}
