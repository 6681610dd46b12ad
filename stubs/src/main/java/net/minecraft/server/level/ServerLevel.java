// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final Set<Long> forcedChunks = new HashSet<>();
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** No world seed is kept here. */
    @Override
    public long m_7328_() {
        // Always 0 in this stub, whereas Minecraft returns the seed of the world being played.
        return 0L;
    }

    /** Saved data of this dimension, in the data folder of the world. */
    public DimensionDataStorage m_8895_() {
        if (dataStorage == null) {
            Path root = server.m_129843_(LevelResource.f_78182_);
            // Nether and End data land under dimensions/minecraft/<path> in this stub, whereas
            // Minecraft keeps them in the DIM-1 and DIM1 folders of the world.
            Path dir = m_46472_() == Level.f_46428_ ? root
                    : root.resolve("dimensions").resolve(m_46472_().m_135782_().m_135827_()).resolve(m_46472_().m_135782_().m_135815_());
            dataStorage = new DimensionDataStorage(dir.resolve("data").toFile());
        }
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public StructureManager m_215010_() {
        return structureManager;
    }

    public StructureTemplateManager m_215082_() {
        return templates;
    }

    /** Adds an entity unless a listener of EntityJoinLevelEvent cancels it. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        return super.m_7967_(entity);
    }

    public void m_47205_(Entity entity) {
        m_7967_(entity);
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities) {
            if (e.m_20148_().equals(id)) return e;
        }
        return null;
    }

    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // A fixed value for every position in this stub; Minecraft works it out from the
        // difficulty setting, the time of day and how long the chunk has been inhabited.
        return new DifficultyInstance(1.5f);
    }

    /** Particles go to the watching clients; none here. Returns how many players were sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx,
                                                   double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x,
                                                       double y, double z, int count, double dx, double dy, double dz,
                                                       double speed) {
        // Always false here, since nothing is sent; Minecraft sends the particles to that one
        // player when they are near enough and then returns true.
        return false;
    }

    /** Keeps a chunk loaded or lets it go; true when that changed. */
    public boolean m_8602_(int cx, int cz, boolean forced) {
        long key = ChunkPos.m_45589_(cx, cz);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public void m_8615_(long time) {
        dayTime = time;
    }

    /** The world spawn: the top of column 0, 0. */
    public BlockPos m_220360_() {
        return m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, BlockPos.f_121853_);
    }

    /** Sets the weather (not simulated here: the sky stays clear). */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
    }

    /** One game tick of this level. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (BlockTick t : new ArrayList<>(blockTicks)) {
            if (t.at() > gameTime) continue;
            blockTicks.remove(t);
            BlockState s = m_8055_(t.pos());
            if (s.m_60713_(t.block())) s.m_222963_(this, t.pos(), f_46441_);
        }
        tickBlockEntities();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_()) e.tick();
        }
    }
}
