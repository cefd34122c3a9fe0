package com.telrelin.doggiesnewvehicle.init;

import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.telrelin.doggiesnewvehicle.entity.JingzheTurretEntity;
import com.telrelin.doggiesnewvehicle.entity.StormBulletEntity;
import com.telrelin.doggiesnewvehicle.entity.StormTurretEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    /**
     * This register uses the namespace "doggievehicle", unlike the other registers'
     * "doggiesnewvehicle", so entity ids differ from item and sound ids.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "doggievehicle");

    /**
     * The id starts with a digit, which resource paths allow. Tracking range 512 with an update
     * every tick keeps the large vehicle in step for distant clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChangfengCannonEntity>> TYPE_50_CHANGFENG_CANNON =
            ENTITY_TYPES.register("50_changfeng_cannon", () -> EntityType.Builder.of(ChangfengCannonEntity::new, MobCategory.MISC)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .fireImmune()
                    .sized(2.0F, 2.5F)
                    .build("doggievehicle:50_changfeng_cannon"));

    public static final DeferredHolder<EntityType<?>, EntityType<StormTurretEntity>> STORM_TURRET =
            ENTITY_TYPES.register("storm_turret", () -> EntityType.Builder.of(StormTurretEntity::new, MobCategory.MISC)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .fireImmune()
                    .sized(1.95F, 2.6F)
                    .build("doggievehicle:storm_turret"));

    public static final DeferredHolder<EntityType<?>, EntityType<JingzheTurretEntity>> JINGZHE_TURRET =
            ENTITY_TYPES.register("jingzhe_turret", () -> EntityType.Builder.of(JingzheTurretEntity::new, MobCategory.MISC)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .fireImmune()
                    .sized(1.95F, 2.9F)
                    .build("doggievehicle:jingzhe_turret"));

    /**
     * The bullet is tracked at 128 rather than 512, is not fire immune, and uses a 0.1 by 0.1 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormBulletEntity>> STORM_BULLET =
            ENTITY_TYPES.register("storm_bullet", () -> EntityType.Builder.of(StormBulletEntity::new, MobCategory.MISC)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .sized(0.1F, 0.1F)
                    .build("doggievehicle:storm_bullet"));

    private ModEntities() {
    }
}
