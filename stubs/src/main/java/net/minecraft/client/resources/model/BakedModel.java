// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model: its faces (per side, or null for the unculled ones) and its particle sprite. */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand);

    TextureAtlasSprite m_6160_();

    /** The faces with model data and render type (Forge); the same faces here. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType type) {
        return m_213637_(state, side, rand);
    }

    /** A model with no faces, showing the sprite of that name. */
    static BakedModel empty(net.minecraft.resources.ResourceLocation sprite) {
        TextureAtlasSprite s = new TextureAtlasSprite(new net.minecraft.client.renderer.texture.SpriteContents(sprite));
        return new BakedModel() {
            @Override
            public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) {
                return List.of();
            }

            @Override
            public TextureAtlasSprite m_6160_() {
                return s;
            }
        };
    }
}
