package com.torlavel.horde.kingdom;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Un bâtiment de défense du royaume. Trois sortes : le collecteur (Glaneur, qui ramasse le butin
 * alentour dans son stockage), la caserne (qui lève des soldats à chaque Assaut) et la tour (qui
 * frappe les ennemis à portée). Clic droit : ouvre le collecteur ou montre le bâtiment ;
 * accroupi : amélioration payée sur le trésor.
 */
public class DefenseBlock extends BaseEntityBlock {

    public enum Kind {
        COLLECTOR("collector", 30), BARRACKS("barracks", 60), TOWER("tower", 50);

        public final String id;
        /** Prix du niveau 1 (pièces) ; chaque niveau suivant coûte {@code prix × niveau}. */
        public final int price;

        Kind(String id, int price) {
            this.id = id;
            this.price = price;
        }
    }

    public static final int MAX_LEVEL = 3;

    public final Kind kind;

    public DefenseBlock(BlockBehaviour.Properties props) {
        this(props, Kind.COLLECTOR);
    }

    public DefenseBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DefenseBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.f_46443_) return null;
        return m_152132_(type, ModBlockEntities.KINGDOM_DEFENSE.get(),
                (l, p, s, be) -> DefenseBlockEntity.serverTick((ServerLevel) l, p, s, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        if (sp.m_6144_()) KingdomDefenses.upgrade(sp, pos);
        else if (kind == Kind.COLLECTOR) GleanerMenu.open(sp, pos);
        else KingdomDefenses.describe(sp, pos);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Le stockage tombe au sol quand le bâtiment disparaît.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof DefenseBlockEntity be)
            Containers.m_19002_(level, pos, be.getStorage());
        super.m_6810_(state, level, pos, newState, moved);
    }
}
