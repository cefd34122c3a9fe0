// Stand-in for GeckoLib's AnimationProcessor: the model's bones by name.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * registerBone does not register child bones; GeckoLib's registration recurses into them.
 */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new HashMap<>();

    public GeoBone getBone(String name) {
        return bones.get(name);
    }

    public void registerBone(GeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
    }
}
