// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A head block: whose head it shows. */
public class SkullBlockEntity extends BlockEntity {
    static final BlockEntityType<SkullBlockEntity> TYPE = new BlockEntityType<>(SkullBlockEntity::new, java.util.Set.of(), null);

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public void m_59769_(GameProfile owner) {
        m_6596_();
    }
}
