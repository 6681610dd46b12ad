package com.torlavel.shrine;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Porte le rendu du petit Sanctuaire ; son camp vient du bloc. */
public class MiniShrineBlockEntity extends BlockEntity {

    public MiniShrineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINI_SHRINE.get(), pos, state);
    }

    /** 1 = consacré (textures pures), 2 = profané (textures corrompues). */
    public int camp() {
        return m_58900_().m_60734_() instanceof MiniShrineBlock b ? b.camp() : 1;
    }
}
