/*
 * Registers the vehicle's deployer and behavior controller items, each stacking to one, and links
 * both to the NOISE entity type from ModEntities.
 */
package com.telrelin.noise.init;

import com.telrelin.doggiesnewvehicle.item.DnvBehaviorControllerItem;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleDeployerItem;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "doggiesnewvehicle");

    /**
     * The lambda is the per-vehicle setup handed to the deployer: it aligns the core to the hull
     * first, then sets health to 4000.
     */
    public static final DeferredHolder<Item, Item> NOISE_DEPLOYER = ITEMS.register("noise_deployer",
            () -> new DnvVehicleDeployerItem<>(new Item.Properties().stacksTo(1), ModEntities.NOISE,
                    vehicle -> {
                        vehicle.alignCoreToHull();
                        vehicle.setHealth(4000.0f);
                    }));

    /**
     * Wires the controller to hold-position state and teleport commands.
     */
    public static final DeferredHolder<Item, DnvBehaviorControllerItem<NoiseVehicleEntity>> NOISE_BEHAVIOR_CONTROLLER =
            ITEMS.register("noise_behavior_controller",
                    () -> new DnvBehaviorControllerItem<>(new Item.Properties().stacksTo(1), NoiseVehicleEntity.class,
                            "Noise", "noise", vehicle -> vehicle.isHoldingPosition(),
                            (vehicle, value) -> vehicle.setHoldingPosition(value),
                            NoiseVehicleEntity::getTeleportCooldownTicks,
                            (vehicle, level, target) -> vehicle.commandTeleportTo(level, target)));

    private ModItems() {
    }
}
