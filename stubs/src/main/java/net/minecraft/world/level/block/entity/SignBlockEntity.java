// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A sign: text on its front and back, and whether it is waxed. */
public class SignBlockEntity extends BlockEntity {
    static final BlockEntityType<SignBlockEntity> TYPE = new BlockEntityType<>(SignBlockEntity::new, java.util.Set.of(), null);

    private SignText frontText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public SignText m_277142_() {
        return frontText;
    }

    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text;
        m_6596_();
        return true;
    }

    public boolean m_277031_(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        m_6596_();
        return true;
    }
}
