// Stand-in for GeckoLib's AnimatableManager: collects an animatable's controllers by name.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Controllers added here are only stored by name; unlike GeckoLib, nothing ever runs them.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    public static class ControllerRegistrar {
        private final Map<String, AnimationController<? extends GeoAnimatable>> controllers = new LinkedHashMap<>();

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) {
                this.controllers.put(controller.getName(), controller);
            }
            return this;
        }
    }
}
