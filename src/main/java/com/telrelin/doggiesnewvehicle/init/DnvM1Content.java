package com.telrelin.doggiesnewvehicle.init;

import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The M1 Yunlong entity type, doggievehicle:m1_yunlong. Its size comes from the M1 turret profile
 * when the supplier runs at registration; it is tracked and updated like the dragon turrets.
 */
public final class DnvM1Content {
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    public static final DeferredHolder<EntityType<?>, EntityType<DnvM1YunlongEntity>> M1 =
            TYPES.register("m1_yunlong", () -> EntityType.Builder.of(DnvM1YunlongEntity::new, MobCategory.MISC)
                    .sized(DnvDragonTurretProfile.M1.width(), DnvDragonTurretProfile.M1.height())
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(DnvM1YunlongEntity.TYPE_ID));

    private DnvM1Content() {
    }
}
