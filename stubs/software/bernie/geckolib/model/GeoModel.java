// Stand-in for GeckoLib's GeoModel: owns the animation processor, the model read from its geo file and the per-frame animation hooks.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private ResourceLocation loaded;
    private BakedGeoModel bakedModel;

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /** The geo file the model's bones come from; a model that is drawn names it. */
    public ResourceLocation getModelResource(T animatable) {
        return null;
    }

    public ResourceLocation getTextureResource(T animatable) {
        return null;
    }

    /**
     * The model read from its geo file (the first geometry's bones: name, parent and pivot; parents come
     * first), once; its bones are registered with the processor then.
     */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        if (location.equals(loaded)) {
            return bakedModel;
        }
        try (Reader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).openAsReader()) {
            JsonObject geometry = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            List<GeoBone> top = new ArrayList<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject json = element.getAsJsonObject();
                JsonArray pivot = json.getAsJsonArray("pivot");
                GeoBone parent = json.has("parent") ? bones.get(json.get("parent").getAsString()) : null;
                GeoBone bone = new GeoBone(parent, json.get("name").getAsString(),
                        pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat());
                bones.put(bone.getName(), bone);
                if (parent == null) {
                    top.add(bone);
                }
            }
            bones.values().forEach(processor::registerBone);
            bakedModel = new BakedGeoModel(top);
            loaded = location;
            return bakedModel;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
