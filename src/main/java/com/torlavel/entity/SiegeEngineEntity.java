/*
 * Models a placed siege engine (catapult or ballista) whose kind, level, ammo, reload, aim and
 * durability live in synced entity data so clients can render them. Kind sets the collision box
 * through a cached copy, and level sets max HP through applyMaxHp, which keeps the current HP
 * fraction when max HP changes. Damage from an Enemy attacker flows through the hurt override into
 * damage, which lowers HP, refreshes the HP label and reports zero HP to RiftManager. Main-hand
 * use and being destroyed are both passed to RiftManager, and a riding player steers the
 * ballista's aim each tick. Saving stores HP as a fraction of max, so loading has to restore kind
 * and level before HP.
 */
package com.torlavel.entity;

import com.torlavel.horde.kingdom.KingdomClaim;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.horde.rift.RiftManager;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

/**
 * Destroyable siege engine; only the ballista can be ridden. Only attackers that are an
 * Enemy can damage it. Firing, reload and aim state is kept in synced data and driven by RiftManager.
 */
public class SiegeEngineEntity extends Entity {
    /**
     * Any kind value other than BALLISTA is handled as a catapult: 6-block footprint and 800 base
     * HP.
     */
    public static final int CATAPULT = 0;
    public static final int BALLISTA = 1;

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LEVEL = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135028_);
    /** Skin variant index, synced to clients. */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RELOAD_TICKS = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> FIRE_TICK = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> RELOAD_START = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HP = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MAX_HP = SynchedEntityData.m_135353_(SiegeEngineEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Copy of KIND read by the bounding-box code; setKind and the synced-data callback below must
     * both refresh it, or the box keeps the old size.
     */
    private int kindCache = CATAPULT;

    // server-side state, not saved
    public long readyAt = 0L;
    public long nextShot = 0L;
    public boolean reloading = false;
    // not saved
    public UUID targetId;
    public long nextAcquire = 0L;

    public SiegeEngineEntity(EntityType<? extends SiegeEngineEntity> type, Level level) { super(type, level); this.f_19794_ = false; }

    /**
     * HP and MAX_HP start at 0, which damage, updateLabel and applyMaxHp treat as not yet set up:
     * no damage is taken, no label is shown, and the first applyMaxHp fills HP to full.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(KIND, CATAPULT); f_19804_.m_135372_(LEVEL, 1); f_19804_.m_135372_(AMMO, 0);
        f_19804_.m_135372_(RELOAD_TICKS, 600);
        f_19804_.m_135372_(FIRE_TICK, -1_000_000L); f_19804_.m_135372_(RELOAD_START, -1_000_000L);
        f_19804_.m_135372_(AIM_YAW, 0f); f_19804_.m_135372_(AIM_PITCH, -18f);
        f_19804_.m_135372_(HP, 0f); f_19804_.m_135372_(MAX_HP, 0f);
        f_19804_.m_135372_(VARIANT, 0);
    }

    public int kind() { return f_19804_.m_135370_(KIND); }
    public boolean isBallista() { return kind() == BALLISTA; }
    public int engineLevel() { return f_19804_.m_135370_(LEVEL); }
    public int ammo() { return f_19804_.m_135370_(AMMO); }
    /** Skin variant index. */
    public int variant() { return f_19804_.m_135370_(VARIANT); }
    public void setVariant(int v) { f_19804_.m_135381_(VARIANT, v); }
    public int reloadTicks() { return f_19804_.m_135370_(RELOAD_TICKS); }
    public long fireTick() { return f_19804_.m_135370_(FIRE_TICK); }
    public long reloadStart() { return f_19804_.m_135370_(RELOAD_START); }
    public float aimYaw() { return f_19804_.m_135370_(AIM_YAW); }
    public float aimPitch() { return f_19804_.m_135370_(AIM_PITCH); }

    /**
     * Resizes the box right after the kind changes, because the box is built from kindCache.
     */
    public void setKind(int k) { f_19804_.m_135381_(KIND, k); this.kindCache = k; this.m_20011_(this.m_142242_()); }
    /**
     * Going through applyMaxHp keeps the HP fraction, so an engine at half HP stays at half after
     * a level-up.
     */
    public void setEngineLevel(int l) { f_19804_.m_135381_(LEVEL, l); applyMaxHp(); }

    // --- durability ---
    /** Synced to clients. */
    public float hp() { return f_19804_.m_135370_(HP); }
    public float maxHp() { return f_19804_.m_135370_(MAX_HP); }

    /** Max HP for the current kind and level; on the server it is also scaled by the kingdom
     *  building multiplier and the rift legacy bonus. */
    public float baseMaxHp() {
        float base = isBallista() ? 400f : 800f;
        int lv = engineLevel();
        // Example: a level 2 ballista on the client gets 400 × 1.3 × 1.0 = 520; a level 3 catapult
        // gets 800 × 1.6 = 1280 before the server-side multipliers.
        float mult = lv >= 3 ? 1.6f : (lv == 2 ? 1.3f : 1.0f);
        float nationalMult = m_9236_().f_46443_ ? 1.0f : (float) KingdomClaim.buildingHpMult();
        // The rift legacy bonus stacks on top of the kingdom multiplier, e.g. a kingdom multiplier
        // of 1.5 becomes 1.8.
        if (!m_9236_().f_46443_ && RiftLegacy.anyone(m_9236_().m_7654_(), 1)) nationalMult *= 1.2f;
        return base * mult * nationalMult;
    }

    public void applyMaxHp() {
        float oldMax = maxHp();
        float newMax = baseMaxHp();
        // Example: old max 800 with 200 HP gives 0.25, so a new max of 1040 leaves 260 HP. When
        // the old max is still 0, the fraction is 1 and HP is set to full.
        float pct = oldMax > 0 ? Math.max(0f, Math.min(1f, hp() / oldMax)) : 1f;
        f_19804_.m_135381_(MAX_HP, newMax);
        f_19804_.m_135381_(HP, newMax * pct);
        updateLabel();
    }

    /** Sets HP as a fraction of max HP, clamped to [0.01, 1]. */
    public void setHpRatio(float ratio) {
        // The 0.01 floor means a stored fraction of 0 reloads as 1% HP instead of an engine that
        // is already at zero.
        f_19804_.m_135381_(HP, maxHp() * Math.max(0.01f, Math.min(1f, ratio)));
        updateLabel();
    }

    /** Restores full HP. */
    public void repair() { f_19804_.m_135381_(HP, maxHp()); updateLabel(); }

    /** Applies damage on the server; at zero HP the engine is reported destroyed to RiftManager. */
    public void damage(float amount) {
        // Skips removed engines, zero or negative amounts, and engines whose max HP was never set.
        if (m_9236_().f_46443_ || m_213877_() || amount <= 0 || maxHp() <= 0) return;
        float v = Math.max(0, hp() - amount);
        f_19804_.m_135381_(HP, v);
        updateLabel();
        if (m_9236_() instanceof ServerLevel sl)
            sl.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + footprint(kindCache)[1] * 0.6, m_20189_(), 6, 0.6, 0.6, 0.6, 0.1);
        if (v <= 0) RiftManager.engineDestroyed(this);
    }

    /** Shows HP as the custom name, visible only while damaged. */
    private void updateLabel() {
        if (m_9236_().f_46443_) return;
        float m = maxHp(), h = hp();
        if (m <= 0) return;
        // The colour prefix is picked by HP fraction with cut-offs at 0.6 and 0.3. Example: 250 /
        // 800 = 0.3125 takes the middle colour.
        String col = h / m > 0.6f ? "§a" : (h / m > 0.3f ? "§e" : "§c");
        // Current HP is rounded up, so 0.4 HP left shows as 1 rather than 0.
        String s = col + "♥ " + (int) Math.ceil(h) + " §7/ " + (int) m;
        m_6593_(Component.m_237113_(s));
        m_20340_(h < m);
    }

    public void setAmmo(int a) { f_19804_.m_135381_(AMMO, a); }
    public void setReloadTicks(int t) { f_19804_.m_135381_(RELOAD_TICKS, t); }
    public void markFired(long tick) { f_19804_.m_135381_(FIRE_TICK, tick); }
    public void markReload(long tick, int rt) { f_19804_.m_135381_(RELOAD_START, tick); f_19804_.m_135381_(RELOAD_TICKS, rt); }
    public void setAim(float yaw, float pitch) { f_19804_.m_135381_(AIM_YAW, yaw); f_19804_.m_135381_(AIM_PITCH, pitch); }

    /** {width, height, depth}. */
    public static double[] footprint(int kind) {
        return kind == BALLISTA ? new double[]{3, 3, 3} : new double[]{6, 6, 6};
    }

    @Override protected AABB m_142242_() {
        double[] s = footprint(kindCache);
        // The box is centred on x and z and runs upward from the feet. Example: a catapult at x =
        // 10 spans x 7 to 13 and is 6 blocks tall.
        return new AABB(m_20185_() - s[0] / 2, m_20186_(), m_20189_() - s[2] / 2, m_20185_() + s[0] / 2, m_20186_() + s[1], m_20189_() + s[2] / 2);
    }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A KIND change that arrives through this callback does not pass through setKind, so the
        // cache and box are refreshed here too.
        if (KIND.equals(key)) { this.kindCache = f_19804_.m_135370_(KIND); this.m_20011_(this.m_142242_()); }
    }

    @Override protected boolean m_7310_(Entity passenger) {
        // Only the ballista can be ridden, by a single player.
        return isBallista() && m_20197_().isEmpty() && passenger instanceof Player;
    }

    @Override public boolean shouldRiderSit() { return true; }
    @Override protected void m_19956_(Entity p, Entity.MoveFunction cb) {
        // Only positions this engine's own passengers.
        if (!m_20363_(p)) return;
        // Place the rider 0.95 blocks behind the direction they face and 0.95 blocks up.
        double a = Math.toRadians(p.m_146908_()); double fx = -Math.sin(a), fz = Math.cos(a);
        cb.m_20372_(p, m_20185_() - fx * 0.95, m_20186_() + 0.95, m_20189_() - fz * 0.95);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // While a player rides the ballista, its aim follows their view (pitch clamped).
        if (!m_9236_().f_46443_ && isBallista() && m_146895_() instanceof ServerPlayer sp)
            setAim(sp.m_146908_(), Math.max(-60f, Math.min(40f, sp.m_146909_())));
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_5829_() { return true; }
    @Override public boolean m_6094_() { return false; }

    /** Invulnerable to every source whose attacker is not an Enemy. */
    @Override public boolean m_6673_(DamageSource src) {
        // A source with no attacker entity also fails the instanceof check, so the engine is
        // invulnerable to it.
        return !(src.m_7639_() instanceof Enemy);
    }

    @Override public boolean m_6469_(DamageSource src, float dmg) {
        // Damage is applied only where damage() itself would act; the client returns false before
        // any HP change.
        if (m_9236_().f_46443_) return false;
        if (m_6673_(src)) return false;
        damage(dmg); return true;
    }

    @Override public boolean m_7313_(Entity attacker) { return true; }

    /** Main-hand use on the server is passed to RiftManager.engineUse. */
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // The off-hand call is consumed with no action, so one click does not reach RiftManager
        // twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.CONSUME;
        if (player instanceof ServerPlayer sp) RiftManager.engineUse(sp, this);
        return InteractionResult.CONSUME;
    }

    @Override protected void m_7378_(CompoundTag t) {
        // Kind and level are set before applyMaxHp because max HP depends on both. A missing or 0
        // level is raised to 1.
        setKind(t.m_128451_("kind")); f_19804_.m_135381_(LEVEL, Math.max(1, t.m_128451_("level"))); f_19804_.m_135381_(AMMO, t.m_128451_("ammo"));
        setVariant(t.m_128451_("variant"));
        // On a fresh entity this fills HP to the new max, which stays in place when the tag has no
        // "hp" entry.
        applyMaxHp();
        // The fraction is applied after max HP is recomputed. A change in the kingdom or legacy
        // multipliers since saving therefore rescales absolute HP but keeps the same share.
        if (t.m_128441_("hp")) setHpRatio(t.m_128457_("hp"));
    }
    @Override protected void m_7380_(CompoundTag t) {
        t.m_128405_("kind", kind()); t.m_128405_("level", engineLevel()); t.m_128405_("ammo", ammo());
        t.m_128405_("variant", variant());
        // Written as a fraction of max, not absolute HP, and skipped while max HP is 0, which also
        // avoids dividing by zero.
        if (maxHp() > 0) t.m_128350_("hp", hp() / maxHp());
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
