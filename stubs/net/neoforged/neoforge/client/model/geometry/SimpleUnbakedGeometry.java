// Stand-in for NeoForge's SimpleUnbakedGeometry: custom geometry that emits its quads into a model builder.
package net.neoforged.neoforge.client.model.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.IModelBuilder;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Bakes only the unculled quads, returned just for the null side; addQuads is an empty default
 * here, unlike NeoForge, where it is abstract and culled faces are kept too.
 */
public class SimpleUnbakedGeometry<T extends SimpleUnbakedGeometry<T>> {
    /** A model of the quads addQuads emits, unculled, for every side query. */
    public BakedModel bake(IGeometryBakingContext context, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter,
            ModelState modelState) {
        List<BakedQuad> quads = new ArrayList<>();
        class Builder implements IModelBuilder<Builder> {
            @Override
            public Builder addUnculledFace(BakedQuad quad) {
                quads.add(quad);
                return this;
            }
        }
        addQuads(context, new Builder(), baker, spriteGetter, modelState);
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
                return side == null ? quads : List.of();
            }
        };
    }

    protected void addQuads(IGeometryBakingContext owner, IModelBuilder<?> modelBuilder, ModelBaker baker,
            Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelTransform) {
    }
}
