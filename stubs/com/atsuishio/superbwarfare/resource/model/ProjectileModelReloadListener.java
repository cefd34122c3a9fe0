// Stand-in for Superb Warfare's ProjectileModelReloadListener: loaded projectile models by id (none are loaded here).
package com.atsuishio.superbwarfare.resource.model;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class ProjectileModelReloadListener {
    public static final ProjectileModelReloadListener INSTANCE = new ProjectileModelReloadListener();

    private final Map<ResourceLocation, Object> models = new HashMap<>();

    public Object getModel(ResourceLocation id) {
        return models.get(id);
    }
}
