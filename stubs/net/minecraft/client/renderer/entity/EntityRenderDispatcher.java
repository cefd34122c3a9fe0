// Stand-in for Minecraft's EntityRenderDispatcher: camera distance and orientation, and a no-op renderer for any entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> fallback;
    public Camera camera;

    public EntityRenderDispatcher() {
        this.fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this, null));
    }

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return fallback;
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
