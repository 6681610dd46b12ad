// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does with its states; each block overrides what differs. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    /** Right-click on a placed block; a block with no use passes. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The light a state of this block gives off. */
    public int lightEmission(BlockState state) {
        return f_60439_.lightEmission.applyAsInt(state);
    }

    public boolean isAir() {
        return f_60439_.air;
    }

    public boolean hasCollision() {
        return f_60443_;
    }

    public boolean canOcclude() {
        return f_60439_.canOcclude;
    }

    public boolean replaceable() {
        return f_60439_.replaceable;
    }

    public boolean requiresCorrectTool() {
        return f_60439_.requiresCorrectTool;
    }

    public float destroyTime() {
        return f_60439_.destroyTime;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return f_60443_ ? state.m_60651_(level, pos, ctx) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The block was placed where another state was. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
    }

    /** The block is being replaced: its block entity goes unless the block stays the same. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    /** The state after a neighbour changed. */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos,
                              BlockPos neighborPos) {
        return state;
    }

    /** A block event (see Level.blockEvent); true when handled. */
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        // Only the replaceable flag counts here; Minecraft also refuses when the held item is this
        // block's own item.
        return f_60439_.replaceable;
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Only land paths can pass here; Minecraft also lets water paths through water and air
        // paths through blocks without a full collision box.
        return type == PathComputationType.LAND && !state.m_60838_(level, pos);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** Share of the block broken per tick by a bare hand. */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0) return 0f;
        if (hardness == 0) return 1f;
        // The player's tool and dig speed are ignored, unlike Minecraft, which divides that speed
        // by hardness and then by 30 with a proper tool or 100 without; here hardness 2 with a
        // tool required gives 1/2/100 = 0.005.
        return 1f / hardness / (f_60439_.requiresCorrectTool ? 100f : 30f);
    }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Minecraft decides this from the block's shape and fluid, not from the occlusion flag.
        return !f_60439_.canOcclude || !state.m_60838_(level, pos);
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60838_(level, pos) ? 0.2f : 1f;
    }

    /** The settings a block is made with. */
    public static class Properties {
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean air;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectTool;
        boolean randomTicks;
        boolean replaceable;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;

        public static Properties m_284310_() {
            return new Properties();
        }

        /** The settings of another block, copied. */
        public static Properties m_60926_(BlockBehaviour block) {
            // Only the fields kept here are copied; Minecraft's copy also carries sound, map
            // colour, friction and more.
            Properties o = block.f_60439_;
            Properties p = new Properties();
            p.lightEmission = o.lightEmission;
            p.air = o.air;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.requiresCorrectTool = o.requiresCorrectTool;
            p.randomTicks = o.randomTicks;
            p.replaceable = o.replaceable;
            p.noLootTable = o.noLootTable;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            return p;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties m_60996_() {
            this.air = true;
            return this;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectTool = true;
            return this;
        }

        public Properties m_280574_() {
            this.replaceable = true;
            return this;
        }

        public Properties m_60993_() {
            this.noLootTable = true;
            return this;
        }
    }
}
