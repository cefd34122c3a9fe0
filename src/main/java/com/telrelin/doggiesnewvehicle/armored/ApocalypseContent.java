/*
 * Registers three entity types through one deferred register under the doggievehicle namespace:
 * the tank, its missile and the allied tank.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ApocalypseContent {
  /**
   * Entries are created only when this register runs during registry setup; the holders below
   * resolve after that.
   */
  public static final DeferredRegister<EntityType<?>> TYPES =
      DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE,
          "doggievehicle");

  /**
   * Both tank types share the 5.6 by 4.3 box and send position updates every second tick.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<DnvApocalypseEntity>> TANK = TYPES.register("apocalypse",
      () -> EntityType.Builder
          .of(DnvApocalypseEntity::new, MobCategory.MISC)
          .sized(5.6f, 4.3f)
          .clientTrackingRange(16)
          .updateInterval(2)
          .build("doggievehicle:apocalypse"));

  /**
   * The missile uses a quarter-block box and updates every tick.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<DnvApocalypseMissile>> MISSILE = TYPES.register(
      "apocalypse_missile", () -> EntityType.Builder
          .of(DnvApocalypseMissile::new, MobCategory.MISC)
          .sized(.25f, .25f)
          .clientTrackingRange(16)
          .updateInterval(1)
          .build("doggievehicle:apocalypse_missile"));

  /**
   * Has its own id, apocalypse_ai, but the same size and tracking values as the other tank.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<DnvAlliedApocalypseEntity>> ALLIED_TANK = TYPES.register("apocalypse_ai",
      () -> EntityType.Builder
          .of(DnvAlliedApocalypseEntity::new, MobCategory.MISC)
          .sized(5.6f, 4.3f)
          .clientTrackingRange(16)
          .updateInterval(2)
          .build("doggievehicle:apocalypse_ai"));

  /**
   * Holds only static registrations, so it is never instantiated.
   */
  private ApocalypseContent() {
  }


}
