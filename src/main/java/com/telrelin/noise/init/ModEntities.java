/*
 * Declares the vehicle's entity types and its two projectile types in a deferred register under
 * the doggievehicle namespace. Each builder lambda runs only once ENTITY_TYPES is attached to a
 * mod event bus and the registry is built, so the holders stay empty until then.
 */
package com.telrelin.noise.init;

import com.telrelin.doggiesnewvehicle.entity.DnvInvisibleProjectileEntity;
import com.telrelin.noise.entity.NoiseLaserBoltEntity;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * The ids passed to each build call below repeat this namespace and the registered name, so
     * renaming an entry means changing both strings.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    /**
     * The hull is 6.0 wide and 5.6 tall, sends updates to clients every tick and takes no fire
     * damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NoiseVehicleEntity>> NOISE = ENTITY_TYPES.register("noise",
            () -> EntityType.Builder.of(NoiseVehicleEntity::new, MobCategory.MISC)
                    .sized(6.00f, 5.60f)
                    .clientTrackingRange(192)
                    .updateInterval(1)
                    .fireImmune()
                    .build("doggievehicle:noise"));

    /**
     * Uses the shared invisible projectile class with the smallest tracking range of the three
     * types, so only nearby clients track these rounds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvInvisibleProjectileEntity>> AUTOCANNON_ROUND =
            ENTITY_TYPES.register("noise_autocannon_round",
                    () -> EntityType.Builder.<DnvInvisibleProjectileEntity>of(DnvInvisibleProjectileEntity::new,
                                    MobCategory.MISC)
                            .sized(0.10f, 0.10f)
                            .clientTrackingRange(1)
                            .updateInterval(1)
                            .build("doggievehicle:noise_autocannon_round"));

    public static final DeferredHolder<EntityType<?>, EntityType<NoiseLaserBoltEntity>> LASER_BOLT =
            ENTITY_TYPES.register("noise_laser_bolt",
                    () -> EntityType.Builder.<NoiseLaserBoltEntity>of(NoiseLaserBoltEntity::new, MobCategory.MISC)
                            .sized(0.18f, 0.18f)
                            .clientTrackingRange(192)
                            .updateInterval(1)
                            .build("doggievehicle:noise_laser_bolt"));

    private ModEntities() {
    }
}
