// Stand-in for GeckoLib's GeoAnimatable: an object with animation controllers.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    default void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }
}
