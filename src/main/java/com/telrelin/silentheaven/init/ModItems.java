/*
 * Registers two items in the "doggiesnewvehicle" namespace, each stacking to 1: a deployer for the
 * Silent Heaven entity and a behavior controller for it. The generic deployer and controller
 * classes get their vehicle-specific behavior only through the lambdas passed here. The entity
 * type goes in as the ModEntities holder, not a resolved value, so it is looked up when the
 * deployer uses it rather than while items register.
 */
package com.telrelin.silentheaven.init;

import com.telrelin.doggiesnewvehicle.item.DnvBehaviorControllerItem;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleDeployerItem;
import com.telrelin.silentheaven.entity.SilentHeavenVehicleEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "doggiesnewvehicle");

    public static final DeferredHolder<Item, Item> SILENT_HEAVEN_DEPLOYER = ITEMS.register(
            "silent_heaven_deployer",
            () -> new DnvVehicleDeployerItem<>(
                    new Item.Properties().stacksTo(1),
                    ModEntities.SILENT_HEAVEN,
                    vehicle -> {
                        // Setup callback for a freshly deployed vehicle: the core is aligned to
                        // the hull first, then health is set to 4000.
                        vehicle.alignCoreToHull();
                        vehicle.setHealth(4000.0F);
                    }
            )
    );

    /**
     * Besides the entity class and two name strings, the controller receives a getter and a setter
     * for hold-position, the teleport cooldown getter, and the teleport command.
     */
    public static final DeferredHolder<Item, DnvBehaviorControllerItem<SilentHeavenVehicleEntity>> SILENT_HEAVEN_BEHAVIOR_CONTROLLER = ITEMS.register(
            "silent_heaven_behavior_controller",
            () -> new DnvBehaviorControllerItem<>(
                    new Item.Properties().stacksTo(1),
                    SilentHeavenVehicleEntity.class,
                    "SilentHeaven",
                    "silent_heaven",
                    vehicle -> vehicle.isHoldingPosition(),
                    (vehicle, active) -> {
                        // The flag arrives untyped and is unboxed by this cast, so a null value
                        // fails here instead of reaching the vehicle.
                        boolean holdingPosition = (boolean) active;
                        vehicle.setHoldingPosition(holdingPosition);
                    },
                    SilentHeavenVehicleEntity::getTeleportCooldownTicks,
                    (vehicle, level, target) -> vehicle.commandTeleportTo(level, target)
            )
    );

    private ModItems() {
    }
}
