// Stand-in for Minecraft's ModelManager: baked models by id; every id gives the empty missing model here.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
    };

    public BakedModel getModel(ModelResourceLocation id) {
        return missingModel;
    }
}
