// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

/** Builds the renderer of one entity type from the client's shared parts. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context ctx);

    /** What a renderer is built from: the model layers and the block drawer. */
    class Context {
        private final EntityModelSet models;
        private final BlockRenderDispatcher blocks;

        public Context(EntityModelSet models, BlockRenderDispatcher blocks) {
            this.models = models;
            this.blocks = blocks;
        }

        /** A fresh part tree for the layer. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return models.m_171103_(layer);
        }

        public BlockRenderDispatcher m_234597_() {
            return blocks;
        }
    }
}
