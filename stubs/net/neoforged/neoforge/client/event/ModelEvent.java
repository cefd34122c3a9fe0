// Stand-in for NeoForge's ModelEvent: mod-bus model hooks (geometry loaders, extra models); kept by the client's ModelManager.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

/**
 * Model-registration events that write geometry loaders and extra models straight into the client
 * ModelManager's collections.
 */
public class ModelEvent extends Event {
    public ModelEvent() {
    }

    public static class RegisterGeometryLoaders extends ModelEvent {
        public RegisterGeometryLoaders() {
        }

        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            Minecraft.getInstance().getModelManager().loaders.put(key, loader);
        }
    }

    public static class RegisterAdditional extends ModelEvent {
        public RegisterAdditional() {
        }

        public void register(ModelResourceLocation model) {
            Minecraft.getInstance().getModelManager().additional.add(model);
        }
    }
}
