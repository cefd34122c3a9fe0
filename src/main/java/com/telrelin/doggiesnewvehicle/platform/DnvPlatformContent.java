/*
 * Registers the hover route platform entity type and gives it an attribute set. register must run
 * with the mod event bus: it first initializes the two network classes and installs
 * DnvHoverRoutePlatformServices::validation as the platform validation hook, then attaches the
 * deferred register so the entity type exists before EntityAttributeCreationEvent fires.
 * ModEvents, subscribed on the mod bus, resolves the same holder in that event.
 */
package com.telrelin.doggiesnewvehicle.platform;

import com.telrelin.doggiesnewvehicle.compat.DnvHoverPlatformGunNetwork;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverRoutePlatformServices;
import com.telrelin.doggiesnewvehicle.compat.DnvTacticalRouteNetwork;
import com.telrelin.doggiesnewvehicle.compat.DnvTacticalRouteServices;
import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DnvPlatformContent {

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    /**
     * A 4 by 1.5 block entity that clients track within 192 blocks and that gets position updates
     * every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvHoverRoutePlatformEntity>> HOVER_ROUTE_PLATFORM = ENTITY_TYPES.register("hover_route_platform", () -> EntityType.Builder.of(DnvHoverRoutePlatformEntity::new, MobCategory.MISC).clientTrackingRange(192).updateInterval(1).sized(4F, 1.5F).build("doggievehicle:hover_route_platform"));

    private DnvPlatformContent() {
    }

    public static void register(IEventBus modBus) {
        DnvTacticalRouteNetwork.initialize();
        DnvHoverPlatformGunNetwork.initialize();
        DnvTacticalRouteServices.installPlatformValidation(DnvHoverRoutePlatformServices::validation);
        ENTITY_TYPES.register(modBus);
    }

    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {

        private ModEvents() {
        }

        @SubscribeEvent
        public static void createAttributes(EntityAttributeCreationEvent event) {
            // The holder resolves only after registration has run; 200 max health, and a movement
            // speed of 0 so speed-scaled mob movement stays at zero.
            event.put(HOVER_ROUTE_PLATFORM.get(), Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200D).add(Attributes.MOVEMENT_SPEED, 0D).build());
        }
    }
}
