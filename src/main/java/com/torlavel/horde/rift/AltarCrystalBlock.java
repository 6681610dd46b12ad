/*
 * Declares a block whose states carry one boolean property, LIT: the builder override registers
 * it, and the constructor picks a starting state from f_49792_ with LIT set to false.
 */
package com.torlavel.horde.rift;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Bloc cristal d'autel, avec un état "LIT" (éteint par défaut).
 */
public class AltarCrystalBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public AltarCrystalBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be registered here, or the states of this block would not hold it for the
        // constructor to set.
        builder.m_61104_(LIT);
    }
}
