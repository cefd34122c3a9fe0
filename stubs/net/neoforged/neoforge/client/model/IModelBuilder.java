// Stand-in for NeoForge's IModelBuilder: collects baked quads of a model (kept by the model being baked).
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

public interface IModelBuilder<T extends IModelBuilder<T>> {
    @SuppressWarnings("unchecked")
    default T addUnculledFace(BakedQuad quad) {
        return (T) this;
    }
}
