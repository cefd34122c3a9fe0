// Stand-in for Minecraft's ModelManager: the geometry loaders and additional models registered, and the models baked from them.
package net.minecraft.client.resources.model;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.SimpleUnbakedGeometry;

public class ModelManager {
    /**
     * Has no quads here, unlike Minecraft's missing model, which draws the magenta-and-black cube.
     */
    private final BakedModel missingModel = new BakedModel() {
    };
    public final Map<ResourceLocation, IGeometryLoader<?>> loaders = new HashMap<>();
    public final Set<ModelResourceLocation> additional = new LinkedHashSet<>();
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();

    /** The baked model, or the empty missing model. */
    public BakedModel getModel(ModelResourceLocation id) {
        return baked.getOrDefault(id, missingModel);
    }

    /**
     * Bakes each additional model whose JSON (models/<path>.json) names a registered geometry loader;
     * textures are materials on the block atlas. Returns the models that failed, with why.
     */
    public Map<ModelResourceLocation, Exception> bake(ResourceManager resources) {
        Map<ModelResourceLocation, Exception> failed = new LinkedHashMap<>();
        for (ModelResourceLocation id : additional) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.id().getNamespace(), "models/" + id.id().getPath() + ".json");
            try (Reader reader = resources.getResourceOrThrow(file).openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A model without a registered loader is skipped and not listed as failed, so
                // getModel gives the empty missing model for it; Minecraft also bakes plain JSON
                // models.
                IGeometryLoader<?> loader = json.has("loader") ? loaders.get(ResourceLocation.parse(json.get("loader").getAsString())) : null;
                if (loader != null && loader.read(json, null) instanceof SimpleUnbakedGeometry<?> geometry) {
                    JsonObject textures = json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject();
                    IGeometryBakingContext context = new IGeometryBakingContext() {
                        @Override
                        public Material getMaterial(String name) {
                            String texture = textures.has(name) ? textures.get(name).getAsString() : "missingno";
                            return new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.parse(texture));
                        }

                        @Override
                        public Transformation getRootTransform() {
                            return Transformation.identity();
                        }
                    };
                    // Every material gets a sprite covering the whole atlas here, unlike
                    // Minecraft, which looks up each texture's stitched sprite.
                    baked.put(id, geometry.bake(context, new ModelBaker() {
                    }, material -> new TextureAtlasSprite(), new ModelState() {
                    }));
                }
            } catch (IOException | RuntimeException e) {
                failed.put(id, e);
            }
        }
        return failed;
    }
}
