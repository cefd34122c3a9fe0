package com.telrelin.doggiesnewvehicle.init;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvCombatProxyEntity;
import com.telrelin.doggiesnewvehicle.entity.JingzheTurretEntity;
import com.telrelin.doggiesnewvehicle.entity.StormBulletEntity;
import com.telrelin.doggiesnewvehicle.entity.StormTurretEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    /**
     * This register uses the namespace "doggievehicle", unlike the other registers'
     * "doggiesnewvehicle", so entity ids differ from item and sound ids. The four turret and bullet
     * types below are registered once, by DnvArtilleryEntities; their holders here are that
     * register's holders, and only the combat proxy is registered here.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "doggievehicle");

    /**
     * The id starts with a digit, which resource paths allow. Tracking range 512 with an update
     * every tick keeps the large vehicle in step for distant clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChangfengCannonEntity>> TYPE_50_CHANGFENG_CANNON =
            DnvArtilleryEntities.CHANGFENG;

    public static final DeferredHolder<EntityType<?>, EntityType<StormTurretEntity>> STORM_TURRET =
            DnvArtilleryEntities.STORM;

    public static final DeferredHolder<EntityType<?>, EntityType<JingzheTurretEntity>> JINGZHE_TURRET =
            DnvArtilleryEntities.JINGZHE;

    /**
     * The bullet is tracked at 128 rather than 512, is not fire immune, and uses a 0.1 by 0.1 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormBulletEntity>> STORM_BULLET =
            DnvArtilleryEntities.STORM_BULLET;

    /**
     * Invisible mob standing in for a non-mob target of vanilla mob retaliation; it copies its
     * target's box every tick, so the size here only matters before the first follow.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvCombatProxyEntity>> COMBAT_PROXY =
            ENTITY_TYPES.register("combat_proxy", () -> EntityType.Builder.of(DnvCombatProxyEntity::new, MobCategory.MISC)
                    .clientTrackingRange(8)
                    .fireImmune()
                    .sized(0.6F, 0.6F)
                    .build("doggievehicle:combat_proxy"));

    private ModEntities() {
    }

    /** The proxy is a Mob, so its type needs attributes; skipped while the register is not attached. */
    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void createAttributes(EntityAttributeCreationEvent event) {
            if (COMBAT_PROXY.isBound()) event.put(COMBAT_PROXY.get(), Mob.createMobAttributes().build());
        }
    }
}
