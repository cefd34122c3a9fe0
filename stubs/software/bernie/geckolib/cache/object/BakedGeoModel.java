// Stand-in for GeckoLib's BakedGeoModel: the top-level bones of a loaded model.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
