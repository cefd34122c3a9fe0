/*
 * Declares a deferred entity-type register under the doggievehicle namespace holding the tank,
 * missile and cold bolt types; the holders resolve only after TYPES is attached to the mod event
 * bus.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the Blizzard entity types. */
public final class BlizzardContent {
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "doggievehicle");
    /**
     * All three types are MISC, tracked to clients within 16 chunks and synced every tick; the
     * tank's box is 4.20 wide and 3.02 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvBlizzardEntity>> TANK = TYPES.register("blizzard",
            () -> EntityType.Builder.of(DnvBlizzardEntity::new, MobCategory.MISC).sized(4.20f, 3.02f).clientTrackingRange(16).updateInterval(1).build("doggievehicle:blizzard"));
    /**
     * Missile and bolt use small boxes, 0.25 and 0.12 across.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DnvBlizzardMissile>> MISSILE = TYPES.register("blizzard_missile",
            () -> EntityType.Builder.of(DnvBlizzardMissile::new, MobCategory.MISC).sized(.25f, .25f).clientTrackingRange(16).updateInterval(1).build("doggievehicle:blizzard_missile"));
    public static final DeferredHolder<EntityType<?>, EntityType<DnvBlizzardColdBolt>> BOLT = TYPES.register("blizzard_cold_bolt",
            () -> EntityType.Builder.of(DnvBlizzardColdBolt::new, MobCategory.MISC).sized(.12f, .12f).clientTrackingRange(16).updateInterval(1).build("doggievehicle:blizzard_cold_bolt"));

    private BlizzardContent() {}
}
