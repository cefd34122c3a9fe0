// Stand-in for Superb Warfare's BasicProjectileRenderer: renderer of a model-based projectile (draws nothing here).
package com.atsuishio.superbwarfare.client.renderer.projectile;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

public class BasicProjectileRenderer<T extends Entity> extends EntityRenderer<T> {
    public BasicProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
