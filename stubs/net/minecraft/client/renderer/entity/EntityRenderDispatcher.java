// Stand-in for Minecraft's EntityRenderDispatcher: the registered renderer of each entity type, camera distance and orientation.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> fallback;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera;

    public EntityRenderDispatcher() {
        this.fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this, null));
    }

    /** Whether a renderer was registered for the type. */
    public boolean hasRenderer(EntityType<?> type) {
        return EntityRenderers.PROVIDERS.containsKey(type);
    }

    /** The type's registered renderer, made from its provider on first use; a renderer that draws nothing for other types. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityRendererProvider<T> provider = (EntityRendererProvider<T>) EntityRenderers.PROVIDERS.get(entity.getType());
        if (provider == null) {
            return fallback;
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(),
                type -> provider.create(new EntityRendererProvider.Context(this, Minecraft.getInstance().getBlockRenderer())));
    }

    public double distanceToSqr(Entity entity) {
        if (camera == null) {
            return 0.0D;
        }
        return camera.getPosition().distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public Quaternionf cameraOrientation() {
        return camera == null ? new Quaternionf() : new Quaternionf(camera.rotation());
    }
}
