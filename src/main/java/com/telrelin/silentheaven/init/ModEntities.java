/*
 * Registers two entity types in the "doggievehicle" namespace through one deferred register: a
 * large vehicle and a small projectile used as its autocannon round. The register only takes
 * effect once it is attached to a mod event bus, and each builder lambda runs then, not when this
 * class loads.
 */
package com.telrelin.silentheaven.init;

import com.telrelin.doggiesnewvehicle.entity.DnvInvisibleProjectileEntity;
import com.telrelin.silentheaven.entity.SilentHeavenVehicleEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * Declared before the holders because static fields initialize in text order, and the holders
     * below call ENTITY_TYPES.register while initializing.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    /**
     * Vehicle hitbox is 6.0 wide and 5.6 tall. Its tracking range is 192 in the builder's chunk
     * units. Position updates go out every tick, and the entity takes no fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SilentHeavenVehicleEntity>> SILENT_HEAVEN =
            ENTITY_TYPES.register(
                    "silent_heaven",
                    () -> EntityType.Builder.of(SilentHeavenVehicleEntity::new, MobCategory.MISC)
                            .sized(6.0F, 5.6F)
                            .clientTrackingRange(192)
                            .updateInterval(1)
                            .fireImmune()
                            .build("doggievehicle:silent_heaven")
            );
    /**
     * Tiny 0.1 by 0.1 hitbox with a tracking range of 1 chunk, synced every tick; unlike the
     * vehicle it is not fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvInvisibleProjectileEntity>> AUTOCANNON_ROUND =
            ENTITY_TYPES.register(
                    "silent_heaven_autocannon_round",
                    () -> EntityType.Builder.of(DnvInvisibleProjectileEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F)
                            .clientTrackingRange(1)
                            .updateInterval(1)
                            .build("doggievehicle:silent_heaven_autocannon_round")
            );

    private ModEntities() {
    }
}
