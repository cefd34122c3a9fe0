/*
 * Declares the entity types for the artillery turrets, their projectile, the silos, the missiles
 * and a vacuum effect, all as deferred entries under the "doggievehicle" namespace. Each supplier
 * builds its EntityType only when the registry event fires on the bus passed to
 * DnvArtilleryContent.register. Every factory passes the type and level to a two-argument
 * constructor, and the type itself is what tells apart entries that share a class. All use
 * MobCategory.MISC, and all except the bullet are fire immune.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMissileEntity;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearModelData;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearSiloEntity;
import com.telrelin.doggiesnewvehicle.artillery.silo.VacuumEffectEntity;
import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.telrelin.doggiesnewvehicle.entity.JingzheTurretEntity;
import com.telrelin.doggiesnewvehicle.entity.StormBulletEntity;
import com.telrelin.doggiesnewvehicle.entity.StormTurretEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DnvArtilleryEntities {
    /**
     * Must stay declared above every TYPES.register call. Static fields initialise in source
     * order, so moving it lower would leave it null when those calls run.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");

    /**
     * clientTrackingRange is counted in chunks, updateInterval(1) sends position updates every
     * tick, and sized gives the hitbox width and height in blocks. The id passed to build repeats
     * the namespace and path used to register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChangfengCannonEntity>> CHANGFENG =
            TYPES.register("50_changfeng_cannon", () -> EntityType.Builder.of(
                            (EntityType<ChangfengCannonEntity> type, Level level) -> new ChangfengCannonEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune().sized(2.0F, 2.5F)
                    .build("doggievehicle:50_changfeng_cannon"));

    public static final DeferredHolder<EntityType<?>, EntityType<StormTurretEntity>> STORM =
            TYPES.register("storm_turret", () -> EntityType.Builder.of(
                            (EntityType<StormTurretEntity> type, Level level) -> new StormTurretEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune().sized(1.95F, 2.6F)
                    .build("doggievehicle:storm_turret"));

    public static final DeferredHolder<EntityType<?>, EntityType<JingzheTurretEntity>> JINGZHE =
            TYPES.register("jingzhe_turret", () -> EntityType.Builder.of(
                            (EntityType<JingzheTurretEntity> type, Level level) -> new JingzheTurretEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune().sized(1.95F, 2.9F)
                    .build("doggievehicle:jingzhe_turret"));

    /**
     * The projectile has a shorter tracking range, a 0.1 block box and no fire immunity, unlike
     * the turrets.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormBulletEntity>> STORM_BULLET =
            TYPES.register("storm_bullet", () -> EntityType.Builder.of(
                            (EntityType<StormBulletEntity> type, Level level) -> new StormBulletEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(128).updateInterval(1).sized(0.1F, 0.1F)
                    .build("doggievehicle:storm_bullet"));

    /**
     * Private so the class holds only static holders.
     */
    private DnvArtilleryEntities() {
    }

    /**
     * A hitbox 14 blocks wide and 9 tall, the same as DOGEGG_SILO.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NuclearSiloEntity>> NUCLEAR_SILO =
            TYPES.register("nuclear_silo", () -> EntityType.Builder.of(
                            (EntityType<NuclearSiloEntity> type, Level level) -> new NuclearSiloEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune()
                    .sized(14.0F, 9.0F)
                    .build("doggievehicle:nuclear_silo"));

    /**
     * The size is read from NuclearModelData.DEFAULT only when this supplier runs at registration,
     * and the doubles are narrowed to float.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NuclearMissileEntity>> NUCLEAR_MISSILE =
            TYPES.register("nuclear_missile", () -> EntityType.Builder.of(
                            (EntityType<NuclearMissileEntity> type, Level level) -> new NuclearMissileEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune()
                    .sized((float) NuclearModelData.DEFAULT.rocketWidth(),
                            (float) NuclearModelData.DEFAULT.rocketHeight())
                    .build("doggievehicle:nuclear_missile"));

    /**
     * Uses the same NuclearSiloEntity class and size as NUCLEAR_SILO; only the registered type
     * differs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NuclearSiloEntity>> DOGEGG_SILO =
            TYPES.register("dogegg_silo", () -> EntityType.Builder.of(
                            (EntityType<NuclearSiloEntity> type, Level level) -> new NuclearSiloEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune()
                    .sized(14.0F, 9.0F)
                    .build("doggievehicle:dogegg_silo"));

    /**
     * Shares the NuclearMissileEntity class with NUCLEAR_MISSILE, but has a fixed 2.98 by 5.2 size
     * instead of one from NuclearModelData.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NuclearMissileEntity>> DOGEGG_MISSILE =
            TYPES.register("dogegg_missile", () -> EntityType.Builder.of(
                            (EntityType<NuclearMissileEntity> type, Level level) -> new NuclearMissileEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(512).updateInterval(1).fireImmune()
                    .sized(2.98F, 5.2F)
                    .build("doggievehicle:dogegg_missile"));

    /**
     * A 4 by 4 block box with a 256 tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VacuumEffectEntity>> VACUUM_EFFECT =
            TYPES.register("vacuum_effect", () -> EntityType.Builder.of(
                            (EntityType<VacuumEffectEntity> type, Level level) -> new VacuumEffectEntity(type, level),
                            MobCategory.MISC)
                    .clientTrackingRange(256).updateInterval(1).fireImmune()
                    .sized(4.0F, 4.0F)
                    .build("doggievehicle:vacuum_effect"));
}
