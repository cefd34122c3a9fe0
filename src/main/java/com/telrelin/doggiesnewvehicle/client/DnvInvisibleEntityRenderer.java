package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Draws nothing for entities that are tracked but never shown, such as the autocannon rounds: no
 * model, no shadow and no name tag.
 */
public final class DnvInvisibleEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    public DnvInvisibleEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return false;
    }
}
