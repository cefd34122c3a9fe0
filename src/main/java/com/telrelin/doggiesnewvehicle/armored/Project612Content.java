/*
 * Registers the vehicle's entity type in the doggievehicle namespace, with a hitbox sized from the
 * rig scale.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Project612Content {
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");
    public static final DeferredHolder<EntityType<?>, EntityType<DnvProject612Entity>> TANK =
            TYPES.register("project612", () -> EntityType.Builder
                    .of(DnvProject612Entity::new, MobCategory.MISC)
                    .sized((float) (6.125D * Project612Rig.INSTANCE.scale),
                            (float) (5.325D * Project612Rig.INSTANCE.scale))
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build(DnvProject612Entity.TYPE_ID));

    /**
     * A holder for static registry fields that is never instantiated.
     */
    private Project612Content() {
    }
}
