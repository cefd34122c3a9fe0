/*
 * Renders the remote weapon seat entity with no model, no shadow and no name tag, returning the
 * block atlas only because a texture must be given. It is registered for that entity type on the
 * client mod bus.
 */
package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DnvRemoteWeaponSeatRenderer extends EntityRenderer<Entity> {
    public DnvRemoteWeaponSeatRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    protected boolean shouldShowName(Entity entity) {
        return false;
    }

    /**
     * Looks the type up by id; orElseThrow fails renderer registration when no such entity type is
     * registered.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                ResourceLocation.parse(
                        "doggiesnewvehicle:remote_weapon_seat")).orElseThrow();
        event.registerEntityRenderer(type, DnvRemoteWeaponSeatRenderer::new);
    }
}
