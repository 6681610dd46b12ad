/*
 * A single block class serves six kinds; the Kind passed to the constructor picks the shape,
 * support rule, placement, breaking, ticking and right-click behaviour through switches on that
 * field. Every kind's state carries all four properties, though each kind reads only the ones it
 * uses. Per-position data such as cooldown and active times lives in a CraftUtilityBlockEntity,
 * read and written by the right-click handler. The obelisk spans two positions: placement writes
 * the upper half above the lower, and the neighbour-update and breaking paths keep the two halves
 * together. The server ticker and the block entity exist only on the lower half.
 */
package com.torlavel.craft;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 合成功能方块（六件）。一个类 + {@link Kind} 枚举驱动差异，
 * 功能性方块 = block + BlockEntity（记录冷却/激活状态），
 * 喷泉、渎神柱、饵化图腾另有服务端 tick。
 *
 * <ul>
 *   <li><b>grace_lantern</b>：平置/悬挂（HANGING 属性，天花板放置）。</li>
 *   <li><b>holy_fountain</b>：服务端 tick。</li>
 *   <li><b>votive_candle</b>：蜡烛式 1~4 根堆叠，右键熄灭/点燃。</li>
 *   <li><b>bait_totem</b>：右键激活并尝试触发波次，之后进入冷却。</li>
 *   <li><b>profane_obelisk</b>：上下两段（{@link #HALF} DoubleBlockHalf），
 *       破坏任一段连带移除另一段。</li>
 *   <li><b>blood_altar</b>：右键献血换经验，之后进入冷却。</li>
 * </ul>
 */
public class CraftUtilityBlock extends Block implements EntityBlock {

    /**
     * Each id doubles as the key for CraftConfig.blockNum lookups and as the suffix of the
     * "craft.block." tooltip text key.
     */
    public enum Kind {
        LANTERN("grace_lantern"),
        FOUNTAIN("holy_fountain"),
        CANDLE("votive_candle"),
        BAIT("bait_totem"),
        OBELISK("profane_obelisk"),
        ALTAR("blood_altar");

        public final String id;

        Kind(String id) {
            this.id = id;
        }

    }

    /**
     * These four are registered on every kind, so reading any of them never fails even on a kind
     * that ignores it.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
    public static final BooleanProperty HANGING = BlockStateProperties.f_61435_;
    public static final IntegerProperty CANDLES = BlockStateProperties.f_155994_; // 1~4
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Box coordinates are in sixteenths of a block, so 4 to 12 spans the middle half. The hanging
     * shape is raised to reach the top face.
     */
    private static final VoxelShape LANTERN_SHAPE =
            Block.m_49796_(4.0D, 0.0D, 4.0D, 12.0D, 10.0D, 12.0D);
    private static final VoxelShape LANTERN_HANGING_SHAPE =
            Block.m_49796_(4.0D, 1.0D, 4.0D, 12.0D, 16.0D, 12.0D);

    // 蜡烛 1~4 根堆叠（每根径 2 像素）
    private static final VoxelShape[] CANDLE_SHAPES = {
            Block.m_49796_(7.0D, 0.0D, 7.0D, 9.0D, 6.0D, 9.0D),
            Block.m_49796_(5.0D, 0.0D, 6.0D, 11.0D, 6.0D, 9.0D),
            Block.m_49796_(5.0D, 0.0D, 6.0D, 10.0D, 6.0D, 11.0D),
            Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 6.0D, 10.0D)
    };

    // 各根焰心偏移（与 CANDLE_SHAPES 同序）
    private static final double[][][] CANDLE_FLAMES = {
            {{0.5D, 0.5D, 0.5D}},
            {{0.375D, 0.44D, 0.5D}, {0.625D, 0.50D, 0.44D}},
            {{0.5D, 0.313D, 0.625D}, {0.375D, 0.44D, 0.5D}, {0.56D, 0.50D, 0.44D}},
            {{0.44D, 0.313D, 0.56D}, {0.625D, 0.44D, 0.56D}, {0.375D, 0.44D, 0.375D}, {0.56D, 0.50D, 0.375D}}
    };

    /**
     * Three boxes stacked without gaps (0 to 5, 5 to 10.8, 10.8 to 12.5 high), each narrower than
     * the one below, merged into one shape.
     */
    private static final VoxelShape FOUNTAIN_SHAPE = Shapes.m_83124_(
            Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 5.0D, 15.0D),
            Block.m_49796_(4.0D, 5.0D, 4.0D, 12.0D, 10.8D, 12.0D),
            Block.m_49796_(7.0D, 10.8D, 7.0D, 9.0D, 12.5D, 9.0D));

    private static final VoxelShape TOTEM_SHAPE =
            Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 16.0D, 14.0D);

    /**
     * The lower half adds a flat base plate to the same central column the upper half uses, so the
     * two halves line up.
     */
    private static final VoxelShape OBELISK_LOWER =
            Shapes.m_83110_(Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 4.0D, 15.0D),
                    Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D));
    private static final VoxelShape OBELISK_UPPER =
            Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D);

    private static final VoxelShape ALTAR_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D),
            Block.m_49796_(1.0D, 1.0D, 1.0D, 15.0D, 2.5D, 15.0D),
            Block.m_49796_(2.0D, 2.5D, 2.0D, 14.0D, 10.0D, 14.0D),
            Block.m_49796_(0.0D, 10.0D, 0.0D, 16.0D, 13.0D, 16.0D));

    public final Kind kind;

    /**
     * HALF defaults to LOWER, so a freshly placed obelisk is the lower half and the upper half is
     * written separately after placement.
     */
    public CraftUtilityBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(LIT, kind != Kind.CANDLE) // 蜡烛默认熄灭，其余默认亮
                .m_61124_(HANGING, false).m_61124_(CANDLES, 1)
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All properties go on every kind; dropping one would make the constructor's default-state
        // setters throw.
        builder.m_61104_(new Property[]{LIT, HANGING, CANDLES, HALF});
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext ctx) {
        // The switch covers every Kind, so each block gets a shape. CANDLES 1 to 4 indexes
        // CANDLE_SHAPES 0 to 3.
        return switch (kind) {
            case LANTERN -> state.m_61143_(HANGING) ? LANTERN_HANGING_SHAPE : LANTERN_SHAPE;
            case CANDLE -> CANDLE_SHAPES[state.m_61143_(CANDLES) - 1];
            case FOUNTAIN -> FOUNTAIN_SHAPE;
            case BAIT -> TOTEM_SHAPE;
            case OBELISK -> state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? OBELISK_UPPER : OBELISK_LOWER;
            case ALTAR -> ALTAR_SHAPE;
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // An upper obelisk half stands only directly on this block's lower half; anything else
        // makes it invalid.
        if (kind == Kind.OBELISK && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60713_(this) && below.m_61143_(HALF) == DoubleBlockHalf.LOWER;
        }
        // A hanging lantern needs a sturdy bottom face on the block above. A standing lantern or a
        // candle needs a sturdy top face on the block below.
        if (kind == Kind.LANTERN || kind == Kind.CANDLE) {
            if (kind == Kind.LANTERN && state.m_61143_(HANGING)) {
                return level.m_8055_(pos.m_7494_()).m_60783_(level, pos.m_7494_(), Direction.DOWN);
            }
            return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
        }
        // Fountain, totem, altar and lower obelisk impose no support rule here.
        return true;
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState state = m_49966_();
        if (kind == Kind.CANDLE) {
            // When the target already holds this candle, reached through the replace check below,
            // the existing state gains one candle, capped at 4; for example 2 becomes 3. LIT is
            // kept and no support check runs.
            BlockState existing = ctx.m_43725_().m_8055_(ctx.m_8083_());
            if (existing.m_60713_(this)) {
                return existing.m_61124_(CANDLES, Math.min(4, existing.m_61143_(CANDLES) + 1));
            }
        }
        if (kind == Kind.OBELISK) {
            BlockPos pos = ctx.m_8083_();
            // The upper half needs room: the position must be at least two below the height limit,
            // and the block above must accept this placement. Returning null cancels the
            // placement.
            boolean ok = pos.m_123342_() < ctx.m_43725_().m_151558_() - 1
                    && ctx.m_43725_().m_8055_(pos.m_7494_()).m_60629_(ctx);
            return ok ? state : null;
        }
        if (kind == Kind.LANTERN) {
            // Directions come in the order the context supplies them. The first vertical one whose
            // resulting state can survive wins: UP means hanging from the ceiling. With neither
            // direction workable, the placement is cancelled.
            for (Direction dir : ctx.m_6232_()) {
                if (dir.m_122434_() == Direction.Axis.Y) {
                    BlockState dstate = state.m_61124_(HANGING, dir == Direction.UP);
                    if (dstate.m_60710_(ctx.m_43725_(), ctx.m_8083_())) {
                        return dstate;
                    }
                }
            }
            return null;
        }
        // Remaining kinds, including a first candle, place only if the support rule above allows
        // it.
        if (!state.m_60710_(ctx.m_43725_(), ctx.m_8083_())) {
            return null;
        }
        return state;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        // While fewer than four candles stand and the held item is this block's item, returning
        // true lets the placement go into this occupied space, which reaches the stacking branch
        // of the placement method.
        if (kind == Kind.CANDLE && !ctx.m_7078_()
                && ctx.m_43722_().m_150930_(this.m_5456_()) && state.m_61143_(CANDLES) < 4) {
            return true;
        }
        return super.m_6864_(state, ctx);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only lit candles emit anything. Every other kind returns at once.
        if (kind != Kind.CANDLE || !state.m_61143_(LIT)) {
            return;
        }
        // One pass per flame of the current candle count; three candles use the three offsets in
        // row 2.
        for (double[] offset : CANDLE_FLAMES[state.m_61143_(CANDLES) - 1]) {
            double x = pos.m_123341_() + offset[0];
            double y = pos.m_123342_() + offset[1];
            double z = pos.m_123343_() + offset[2];
            // One random draw decides both extras: below 0.2 adds a smoke-type particle, and below
            // 0.1 also plays a sound, so about 20% and 10% of flames per call. The gold flame
            // always appears.
            float r = random.m_188501_();
            if (r < 0.2F) {
                level.m_7106_(ParticleTypes.f_123762_, x, y, z, 0.0D, 0.0D, 0.0D);
                if (r < 0.1F) {
                    level.m_7785_(x, y, z, SoundEvents.f_144096_, SoundSource.BLOCKS,
                            1.0F + random.m_188501_(), random.m_188501_() * 0.7F + 0.3F, false);
                }
            }
            level.m_7106_((ParticleOptions) ModParticles.GOLD_FLAME.get(), x, y, z, 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // 渎神柱：在上方补放上半段
        if (kind == Kind.OBELISK) {
            // The placement check already confirmed the position above can take the upper half.
            level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        }
        super.m_6402_(level, pos, state, placer, stack);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // 渎神柱上下段连带：破坏任一段移除另一段
        if (kind == Kind.OBELISK && !level.f_46443_) {
            // Runs only on the server. The other half is found one block down from the upper half
            // or one block up from the lower half.
            boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
            BlockPos other = upper ? pos.m_7495_() : pos.m_7494_();
            BlockState otherState = level.m_8055_(other);
            // Checking that the partner really is this block with the opposite half keeps an
            // unrelated neighbour from being removed.
            if (otherState.m_60713_(this) && otherState.m_61143_(HALF) != state.m_61143_(HALF)) {
                // Only breaking the upper half by a non-creative player able to harvest the
                // partner drops the lower half's loot, using the main-hand item.
                if (upper && !player.m_7500_() && player.m_36298_(otherState)) {
                    Block.m_49881_(otherState, level, other, null, player, player.m_21205_());
                }
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                // 2001：方块破坏粒子与音效
                level.m_5898_(player, 2001, other, Block.m_49956_(otherState));
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (kind == Kind.OBELISK) {
            boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
            // The condition holds for an upper half looking down or a lower half looking up, the
            // partner's side only. If that neighbour is no longer the opposite half, this half
            // turns to air, so losing either half by any means clears the other.
            if (dir.m_122434_() == Direction.Axis.Y && upper == (dir == Direction.DOWN)) {
                return neighbor.m_60713_(this) && neighbor.m_61143_(HALF) != state.m_61143_(HALF)
                        ? state : Blocks.f_50016_.m_49966_();
            }
            return state;
        }
        // A hanging lantern is supported from above; every other kind from below. When that
        // neighbour changes and the support rule now fails, the block becomes air. Kinds with no
        // rule never drop here.
        Direction support = kind == Kind.LANTERN && state.m_61143_(HANGING) ? Direction.UP : Direction.DOWN;
        if (dir == support && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // 渎神柱占两格共用一个方块实体——只在下半段生成
        if (kind == Kind.OBELISK && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            // No block entity for the upper obelisk half, so its state and ticking stay on the
            // lower half alone.
            return null;
        }
        return new CraftUtilityBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for a block entity of another type.
        if (level.f_46443_ || type != ModBlockEntities.CRAFT_UTILITY.get()) {
            return null;
        }
        // Only fountain, obelisk and bait kinds tick, and the obelisk only on its lower half,
        // matching where its block entity exists.
        if (kind != Kind.FOUNTAIN && kind != Kind.OBELISK && kind != Kind.BAIT) {
            return null;
        }
        if (kind == Kind.OBELISK && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        return (lvl, pos, st, be) ->
                CraftUtilityBlockEntity.serverTick(lvl, pos, st, (CraftUtilityBlockEntity) be);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only candle, bait and altar react to right-click; the rest pass it on.
        if (kind != Kind.CANDLE && kind != Kind.BAIT && kind != Kind.ALTAR) {
            return InteractionResult.PASS;
        }
        // 持同款蜡烛右键时放行，交给堆叠放置
        if (kind == Kind.CANDLE && player.m_21120_(hand).m_150930_(this.m_5456_())
                && state.m_61143_(CANDLES) < 4) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; all state changes happen on the
        // server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        long now = level.m_46467_();
        // The block entity may be absent, so bait and altar pass instead of failing.
        CraftUtilityBlockEntity be = level.m_7702_(pos) instanceof CraftUtilityBlockEntity b ? b : null;
        switch (kind) {
            case CANDLE -> {
                // Toggles LIT and plays a sound matching the new state.
                boolean lit = !state.m_61143_(LIT);
                level.m_7731_(pos, state.m_61124_(LIT, lit), 3);
                level.m_5594_(null, pos, lit ? SoundEvents.f_11942_ : SoundEvents.f_144098_,
                        SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            case BAIT -> {
                if (be == null) {
                    return InteractionResult.PASS;
                }
                // Remaining ticks convert to whole seconds rounded up, so 21 ticks left shows (21
                // + 19) / 20 = 2.
                if (now < be.readyAt) {
                    player.m_5661_(Component.m_237113_(
                            WSLang.t("craft.block.cooldown", (be.readyAt - now + 19) / 20)), true);
                    return InteractionResult.CONSUME;
                }
                // The cast truncates before the multiply, so 30.5 seconds becomes 30 × 20 = 600
                // ticks.
                long active = (long) CraftConfig.blockNum(Kind.BAIT.id, "activeSeconds", 30.0) * 20;
                long cooldown = (long) CraftConfig.blockNum(Kind.BAIT.id, "cooldownSeconds", 60.0) * 20;
                be.activeUntil = now + active;
                // Cooldown begins only after the active period ends. With defaults of 600 and 1200
                // ticks, the totem is ready again 1800 ticks later.
                be.readyAt = now + active + cooldown;
                // Marks the block entity changed so the new times are saved.
                be.m_6596_();
                level.m_5594_(null, pos, SoundEvents.f_12554_, SoundSource.BLOCKS, 0.6F, 0.6F);
                player.m_5661_(Component.m_237113_(
                        WSLang.t("craft.block.bait_on", active / 20)), true);
                // The wave is attempted after the times are set, so a failed trigger still
                // consumes the use and starts the cooldown.
                if (level instanceof ServerLevel server) {
                    BaitWave.tryTrigger(server, pos);
                }
            }
            case ALTAR -> {
                if (be == null) {
                    return InteractionResult.PASS;
                }
                if (now < be.readyAt) {
                    player.m_5661_(Component.m_237113_(
                            WSLang.t("craft.block.cooldown", (be.readyAt - now + 19) / 20)), true);
                    return InteractionResult.CONSUME;
                }
                // Health must strictly exceed the cost: at 8 health with the default cost of 8,
                // the altar refuses.
                float cost = (float) CraftConfig.blockNum(Kind.ALTAR.id, "healthCost", 8.0);
                if (player.m_21223_() <= cost) {
                    player.m_5661_(Component.m_237113_(WSLang.t("craft.block.altar_weak")), true);
                    return InteractionResult.CONSUME;
                }
                player.f_19802_ = 0; // recent hurt frames neither waive nor cut the price
                // When the damage is not applied and the abilities flag is unset, no experience is
                // given and no cooldown starts.
                if (!player.m_6469_(level.m_269111_().m_269425_(), cost) && !player.m_150110_().f_35937_)
                    return InteractionResult.CONSUME;
                player.m_6756_((int) CraftConfig.blockNum(Kind.ALTAR.id, "xp", 120.0));
                // Cooldown runs from the moment of sacrifice, 600 ticks by default.
                be.readyAt = now + (long) CraftConfig.blockNum(Kind.ALTAR.id, "cooldownSeconds", 30.0) * 20;
                be.m_6596_();
                level.m_5594_(null, pos, SoundEvents.f_12274_, SoundSource.BLOCKS, 1.0F, 0.7F);
            }
            // Unreachable in practice, since other kinds already passed above.
            default -> {
            }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tip, TooltipFlag flag) {
        // The tooltip text for this kind's id is split on newlines, one tooltip line per part.
        for (String line : WSLang.t("craft.block." + kind.id).split("\n")) {
            tip.add(Component.m_237113_(line));
        }
    }
}
