// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws one kind of block entity (nothing is drawn here). */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack ps, MultiBufferSource buffers, int light, int overlay);

    /** Drawn even when its block is off screen. */
    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** How far away (blocks) it is still drawn. */
    default int m_142163_() {
        return 64;
    }
}
