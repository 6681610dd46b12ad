// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block states and block entities by position and a list of entities; no generation, lighting or physics. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    /** One recipe book for the whole process (the stand-in runs one server). */
    private static final RecipeManager RECIPES = new RecipeManager();

    /** A tick a block or fluid asked for, kept in order of request. */
    public record ScheduledTick(BlockPos pos, Fluid fluid, long at) {}

    /** A tick a block asked for. */
    public record BlockTick(BlockPos pos, Block block, long at) {}

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Non-air blocks per 16-cube section, keyed by packed section position. */
    private final Map<Long, Integer> sectionCounts = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    public final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    public final List<BlockTick> blockTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** Daytime: the first 13000 ticks of each 24000-tick day. */
    public boolean m_46461_() {
        // Weather plays no part here, while Minecraft judges day by sky darkening, which rain
        // raises.
        return Math.floorMod(dayTime, 24000L) < 13000L;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.GAME;
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    public RecipeManager m_7465_() {
        return RECIPES;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside the height range this gives plain air, not Minecraft's void air.
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.f_50016_.m_49966_();
    }

    /**
     * Places a state. The old state hears it is removed (which drops its block entity when the block
     * changes); an entity block gets a block entity from newBlockEntity, or its existing one the new state.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Only flag 64 is read, so no neighbour, shape or client updates follow, unlike Minecraft.
        pos = pos.m_7949_();
        if (m_151570_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        boolean moved = (flags & 64) != 0;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.m_60795_() != state.m_60795_()) {
            sectionCounts.merge(sectionKey(pos), state.m_60795_() ? -1 : 1, Integer::sum);
        }
        // The remove and place hooks also run on client-side levels, which Minecraft skips.
        old.m_60753_(this, pos, state, moved);
        if (!old.m_60713_(state.m_60734_()) && blockEntities.containsKey(pos)) m_46747_(pos);
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = eb.m_142194_(pos, state);
                if (be != null) m_151523_(be);
            } else {
                be.m_155250_(state);
            }
        }
        // The block entity exists before this hook runs here, while Minecraft calls the hook
        // first.
        state.m_60696_(this, pos, old, moved);
        return true;
    }

    @Override
    public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) return false;
        // Drops are never made and the place always becomes air, while Minecraft leaves the
        // block's fluid.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        // Always air, not the block's fluid as in Minecraft.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    private static long sectionKey(BlockPos pos) {
        return sectionKey(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    private static long sectionKey(int sx, int sy, int sz) {
        return ((long) sx & 0x3FFFFFL) << 42 | ((long) sy & 0xFFFFFL) << 22 | ((long) sz & 0x3FFFFFL);
    }

    /** Whether the 16-cube section at section coordinates holds only air. */
    public boolean sectionEmpty(int sx, int sy, int sz) {
        return sectionCounts.getOrDefault(sectionKey(sx, sy, sz), 0) <= 0;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Kept whatever block stands there, while Minecraft's chunk keeps it only where the state has
     * one.
     */
    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_().m_7949_();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.m_7651_();
        be.m_142339_(this);
        be.m_6339_();
        be.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    /** The block entities whose position lies in a chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int cx, int cz) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((p, be) -> {
            if (p.m_123341_() >> 4 == cx && p.m_123343_() >> 4 == cz) out.put(p, be);
        });
        return out;
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Clients share this process: nothing to send.
    }

    /**
     * Runs at once, while Minecraft's server level queues block events for its tick.
     */
    public void m_7696_(BlockPos pos, Block block, int id, int param) {
        BlockState state = m_8055_(pos);
        if (state.m_60713_(block)) state.m_60677_(this, pos, id, param);
    }

    @Override
    public void m_46796_(int event, BlockPos pos, int data) {
        // Sounds and particles: nothing to play here.
    }

    public void m_5898_(Player player, int event, BlockPos pos, int data) {
        // Sounds and particles: nothing to play here.
    }

    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
        // Repeat requests for one place queue again, while Minecraft keeps one pending tick per
        // place and type.
        scheduledTicks.add(new ScheduledTick(pos, fluid, gameTime + delay));
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        blockTicks.add(new BlockTick(pos.m_7949_(), block, gameTime + delay));
    }

    /** Light at a place: full sky light, and the block's own emission. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // No light spreads: sky light is 15 or 0, and block light is only the block's own
        // emission.
        return layer == LightLayer.SKY ? (m_45527_(pos) ? 15 : 0) : m_8055_(pos).m_60791_();
    }

    /** Top of the column: one above the highest non-air block, or the world floor. */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (sectionEmpty(x >> 4, y >> 4, z >> 4)) {
                y &= ~15;
                continue;
            }
            BlockState s = blocks.get(new BlockPos(x, y, z));
            if (s != null && type.m_64299_().test(s)) return y + 1;
        }
        return m_141937_();
    }

    /** No block above the position. */
    public boolean m_45527_(BlockPos pos) {
        return m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    public LevelChunk m_6325_(int cx, int cz) {
        return new LevelChunk(this, new ChunkPos(cx, cz));
    }

    public ChunkAccess m_46819_(int cx, int cz, ChunkStatus status) {
        return m_6325_(cx, cz);
    }

    public boolean m_7232_(int cx, int cz) {
        // Every chunk counts as loaded, unlike Minecraft.
        return true;
    }

    /**
     * First block along the segment whose collision shape the ray enters (whole-cube test per
     * block), else a miss at the end point.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        // Sampling eight points per block of length (a 2.5-block ray takes 20 steps) can miss thin
        // shapes, and the hit is the sample point, never a fluid, unlike Minecraft's exact clip.
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
            BlockPos bp = BlockPos.m_274446_(p);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState s = m_8055_(bp);
            VoxelShape shape = ctx.m_45694_(s, this, bp);
            if (shape.m_83281_()) continue;
            AABB box = shape.m_83215_().m_82338_(bp);
            if (!box.m_82390_(p) && !box.m_82381_(new AABB(p.f_82479_ - 1e-3, p.f_82480_ - 1e-3, p.f_82481_ - 1e-3,
                    p.f_82479_ + 1e-3, p.f_82480_ + 1e-3, p.f_82481_ + 1e-3))) continue;
            Vec3 prev = from.m_82549_(d.m_82490_((double) Math.max(0, i - 1) / steps));
            Vec3 c = Vec3.m_82512_(bp);
            Vec3 rel = prev.m_82546_(c);
            Direction face = Direction.m_122372_((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_);
            return new BlockHitResult(p, face, bp, false);
        }
        Vec3 rel = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122372_((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_),
                BlockPos.m_274446_(to));
    }

    /** No block collision shape overlaps the box (entities are not counted). */
    public boolean m_45772_(AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = blocks.get(p);
                    if (s == null) continue;
                    for (AABB part : s.m_60812_(this, p).m_83299_()) {
                        if (part.m_82338_(p).m_82381_(box)) return false;
                    }
                }
        return true;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // The entity is ignored, so entity collisions and the world border never count, unlike
        // Minecraft.
        return m_45772_(box);
    }

    public boolean m_45786_(Entity entity) {
        return m_45772_(entity.m_20191_());
    }

    // ---- sounds and particles: nothing to play or show here ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        // Always accepted, while Minecraft's server level refuses a UUID it already holds.
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity m_6815_(int id) {
        for (Entity e : entities) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    /** The closest player within a distance of the entity (any distance when negative). */
    public Player m_45930_(Entity entity, double distance) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
    }

    /**
     * The flag is ignored and spectators count, while Minecraft skips spectators, and creative
     * players too when the flag is true.
     */
    public Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    public void m_7605_(Entity entity, byte event) {
        // The event goes to watching clients; none here.
    }

    private static boolean touches(AABB b, AABB box) {
        return b.f_82288_ < box.f_82291_ && b.f_82291_ > box.f_82288_ && b.f_82289_ < box.f_82292_
                && b.f_82292_ > box.f_82289_ && b.f_82290_ < box.f_82293_ && b.f_82293_ > box.f_82290_;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (type.isInstance(e) && touches(e.m_20191_(), box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** Runs the tickers of the block entities their blocks hand out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_() || blockEntities.get(be.m_58899_()) != be) continue;
            BlockState state = be.m_58900_();
            if (!(state.m_60734_() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.m_142354_(this, state, be.m_58903_());
            if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
        }
    }
}
