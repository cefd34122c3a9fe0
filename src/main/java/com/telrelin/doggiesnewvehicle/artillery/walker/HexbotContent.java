/*
 * Registers the hexbot entity type under the doggievehicle namespace with a 1.25 by 0.7 hitbox, a
 * 12-chunk tracking range and position updates every tick. The entry only exists once TYPES is
 * registered to the mod event bus.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HexbotContent {

    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    public static final DeferredHolder<EntityType<?>, EntityType<DnvHexbotEntity>> HEXBOT =
            TYPES.register("hexbot", () -> EntityType.Builder.of(DnvHexbotEntity::new, MobCategory.MISC)
                    .sized(1.25f, 0.7f).clientTrackingRange(12).updateInterval(1)
                    .build("doggievehicle:hexbot"));

    private HexbotContent() {
    }
}
