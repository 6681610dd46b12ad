// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A thing in a level: id, position, look, motion (kept, never integrated: no physics here), tags,
 * Forge's persistent data, custom name, riding, fire, and removal.
 */
public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** Places a passenger relative to its vehicle. */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    /** The same count as f_19797_, under the name some callers use. */
    public int tickCount;
    public float f_19789_;
    public boolean f_19794_;
    public int f_19802_;
    public boolean f_19811_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19864_;
    public float f_19859_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowing;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** Declares the entity's synced data slots (with m_135372_). */
    protected void m_8097_() {
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public Level m_9236_() {
        return level;
    }

    /** The level's server (null on a client level). */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel sl ? sl.m_7654_() : null;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID id) {
        uuid = id;
    }

    // ─── position and look ───

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** The height at a fraction of the entity's height (0 feet, 1 top). */
    public double m_20227_(double scale) {
        return y + m_20206_() * scale;
    }

    public double m_20188_() {
        return y + m_20192_();
    }

    public float m_20192_() {
        return m_20206_() * 0.85f;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    /** Where the entity is drawn at a fraction of the tick: no motion is integrated, so where it is. */
    public Vec3 m_20318_(float partialTick) {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (bb != null) bb = m_142242_();
    }

    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_20219_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves the entity (and what rides it) to a place of its level. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        // Riders are put on the vehicle's own point rather than at the seat height m_19956_ gives,
        // whereas Minecraft teleports passengers to their seats.
        for (Entity p : passengers) p.m_6034_(x, y, z);
    }

    /** Turns to face a point, from the eyes or the feet. */
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        xRot = (float) -Math.toDegrees(Math.atan2(dy, h));
        // There is no wrapping into -180..180 as Minecraft does, so a target toward -x and
        // slightly toward -z gives a yaw near -269 here, where the game gives about 91.
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        yHeadRot = yRot;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float rot) {
        yRot = rot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float rot) {
        xRot = rot;
    }

    public float m_6080_() {
        return yHeadRot;
    }

    public void m_5616_(float rot) {
        yHeadRot = rot;
    }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    /** The horizontal direction the entity faces. */
    public Direction m_6350_() {
        return Direction.m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ─── size and box ───

    public float m_20205_() {
        return type.m_20678_();
    }

    public float m_20206_() {
        return type.m_20679_();
    }

    /** The box at the current position, from the type's size. */
    protected AABB m_142242_() {
        double w = m_20205_() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    public AABB m_20191_() {
        if (bb == null) bb = m_142242_();
        return bb;
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    // ─── motion (kept; nothing moves it here) ───

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        deltaMovement = deltaMovement.m_82520_(x, y, z);
        f_19812_ = true;
    }

    /** Standing on something: the block under the feet is not air. */
    public boolean m_20096_() {
        // Minecraft keeps ground contact as a flag set by movement, while here any non-air block
        // 0.05 under the feet counts, even one with no collision.
        return level != null && !level.m_8055_(BlockPos.m_274561_(x, y - 0.05, z)).m_60795_();
    }

    public boolean m_20072_() {
        return false;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    /** A sound from the entity: nothing plays here. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    // ─── flags ───

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean value) {
        invulnerable = value;
    }

    /**
     * The argument is ignored here, while Minecraft keeps this flag as synced entity data.
     */
    public void m_20225_(boolean value) {
    }

    /**
     * This argument is ignored as well, while Minecraft stores the flag in synced entity data.
     */
    public void m_20242_(boolean value) {
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean value) {
        invisible = value;
    }

    public boolean m_142038_() {
        return glowing;
    }

    public void m_146915_(boolean value) {
        glowing = value;
    }

    /** Sneaking: nobody sneaks here. */
    public boolean m_6144_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_5825_() {
        return false;
    }

    public boolean m_6783_(double distance) {
        return true;
    }

    public boolean m_142391_() {
        return !m_213877_();
    }

    /** Operator level of the entity (only players have one). */
    public boolean m_20310_(int level) {
        return false;
    }

    // ─── fire and air ───

    public int m_20094_() {
        return remainingFireTicks;
    }

    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
    }

    public void m_20254_(int seconds) {
        if (!m_5825_()) remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public int m_6062_() {
        return 300;
    }

    /**
     * The value is dropped here, while Minecraft stores it.
     */
    public void m_20301_(int value) {
    }

    // ─── damage and interaction ───

    public boolean m_6673_(DamageSource source) {
        // This checks fewer cases than Minecraft: a creative player's damage does not get past
        // invulnerability here, and fire damage does not spare a fire-immune entity.
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    /** A plain entity takes no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_7313_(Entity attacker) {
        return false;
    }

    public void m_7822_(byte id) {
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** Drops a stack at the entity's feet. */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32010_(10);
        return level.m_7967_(item) ? item : null;
    }

    /** How clients are told the entity exists; no clients here. */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    // ─── riding ───

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean m_20363_(Entity passenger) {
        return passengers.contains(passenger);
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean m_20329_(Entity vehicle) {
        // Only riding oneself or the same vehicle is refused, so unlike Minecraft nothing stops an
        // entity from riding its own rider, which makes a loop of vehicles.
        if (vehicle == this || this.vehicle == vehicle || !vehicle.m_7310_(this)) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_19956_(this, Entity::m_6034_);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity p : List.copyOf(passengers)) p.m_8127_();
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        move.m_20372_(passenger, x, y + m_20206_() * 0.75, z);
    }

    /** Forge: whether a rider is drawn sitting. */
    public boolean shouldRiderSit() {
        return true;
    }

    // ─── ticking ───

    /** Called by the level each tick: age, the hit cool-down, then the entity's own tick (fire does not burn here). */
    public void tick() {
        tickCount = ++f_19797_;
        if (f_19802_ > 0) f_19802_--;
        m_8119_();
        checkInsideBlocks();
    }

    /** Each block the entity's box overlaps is told the entity is inside it (portals, webs...). */
    private void checkInsideBlocks() {
        if (level == null || m_213877_()) return;
        AABB b = m_20191_().m_82400_(-1.0E-7);
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(b.f_82288_, b.f_82289_, b.f_82290_),
                BlockPos.m_274561_(b.f_82291_, b.f_82292_, b.f_82293_))) {
            net.minecraft.world.level.block.state.BlockState s = level.m_8055_(p);
            s.m_60734_().m_7892_(s, level, p.m_7949_(), this);
        }
    }

    /** One game tick of this entity (no movement or physics here). */
    public void m_8119_() {
        for (Entity p : passengers) m_19956_(p, Entity::m_6034_);
    }

    // ─── tags, data, names ───

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** Forge's per-entity data that mods keep across saves. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    /** The custom name, else the type's name. */
    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    // ─── life ───

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            m_20153_();
            // Every removal reason dismounts here, while Minecraft leaves an unloaded entity on
            // its vehicle and dismounts it only when it is killed or discarded.
            m_8127_();
            if (level != null) level.removeEntity(this);
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** Moves the entity into another level (players change dimension by teleporting). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    // ─── saving ───

    /** The entity's data, without its type id. */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        // Minecraft saves both angles as a two-float list under "Rotation", so with these keys
        // tags from the game lose their facing here, and the reverse.
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        // Motion, fire, air, fall distance and custom name are not saved here, though Minecraft
        // saves them.
        tag.m_128379_("Invulnerable", invulnerable);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.f_178199_);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        invulnerable = tag.m_128471_("Invulnerable");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", Tag.f_178201_);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " @ " + m_20182_() + "]";
    }
}
