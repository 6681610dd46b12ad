package com.torlavel.altar;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Autel runique : la base du monolithe (ses deux étages sont des {@link MonolithPartBlock}).
 * Le clic-droit ouvre l'écran de liaison (autel libre) ou de confirmation (autel lié), qui
 * lance la horde, la faille ou la conquête ; pendant une horde, il montre la défense du
 * monolithe ou l'améliore avec la monnaie en main (cf. {@link AltarManager#use}).
 */
public class AltarBlock extends BaseEntityBlock {

    /** Rôle d'un autel enregistré dans l'{@link AltarStore}. */
    public enum AltarType { HORDE_TRIGGER }

    /** État du lien : libre, lié à une horde, horde en cours. */
    public enum Link implements StringRepresentable {
        FREE("free"), BOUND("bound"), ACTIVE("active");

        private final String name;

        Link(String name) { this.name = name; }

        @Override
        public String m_7912_() { return name; }
    }

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.m_61587_("color", DyeColor.class);
    public static final EnumProperty<Link> LINK = EnumProperty.m_61587_("link", Link.class);

    public AltarBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.SOUTH)
                .m_61124_(COLOR, DyeColor.PURPLE)
                .m_61124_(LINK, Link.FREE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, COLOR, LINK);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    /** Le monolithe se dessine par son {@code MonolithRenderer}. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Forme de la base = {@link MonolithParts#shape} d'index 0. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return MonolithParts.shape(0, state.m_61143_(FACING));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AltarBlockEntity(pos, state);
    }

    /** Côté client seulement : horloge du rendu et particules. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (!level.f_46443_) return null;
        return m_152132_(type, ModBlockEntities.ALTAR.get(),
                (l, p, s, be) -> AltarBlockEntity.clientTick(l, p, s, be));
    }

    /** Posé : installe les deux étages du monolithe. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.f_46443_ && !MonolithParts.ensure(level, pos, state, 3)) MonolithParts.logBlocked(pos);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Main hand only, so one click is handled once. The client just reports success.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            AltarManager.use(sp, sl, pos, state);
        }
        return InteractionResult.CONSUME;
    }

    /** Retiré (pas un simple changement d'état) : étages enlevés et autel oublié du registre. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            MonolithParts.removeParts(level, pos);
            AltarStore.remove(level.m_46472_().m_135782_().toString(), pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
