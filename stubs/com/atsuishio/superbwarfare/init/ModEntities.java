// Stand-in for Superb Warfare's ModEntities: the projectile entity types it registers.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.projectile.Agm65Entity;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MediumRocketEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.projectile.RpgRocketStandardEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallRocketEntity;
import com.atsuishio.superbwarfare.entity.projectile.SwarmDroneEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "superbwarfare");

    public static final DeferredHolder<EntityType<?>, EntityType<ProjectileEntity>> PROJECTILE =
            register("projectile", ProjectileEntity::new, 0.25F);
    public static final DeferredHolder<EntityType<?>, EntityType<CannonShellEntity>> CANNON_SHELL =
            register("cannon_shell", CannonShellEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<SmallCannonShellEntity>> SMALL_CANNON_SHELL =
            register("small_cannon_shell", SmallCannonShellEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<RpgRocketStandardEntity>> RPG_ROCKET_STANDARD =
            register("rpg_rocket_standard", RpgRocketStandardEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<SmallRocketEntity>> SMALL_ROCKET =
            register("small_rocket", SmallRocketEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<MediumRocketEntity>> MEDIUM_ROCKET =
            register("medium_rocket", MediumRocketEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<JavelinMissileEntity>> JAVELIN_MISSILE =
            register("javelin_missile", JavelinMissileEntity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Agm65Entity>> AGM_65 =
            register("agm_65", Agm65Entity::new, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<SwarmDroneEntity>> SWARM_DRONE =
            register("swarm_drone", SwarmDroneEntity::new, 0.5F);

    private ModEntities() {
    }

    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(
            String name, EntityType.EntityFactory<T> factory, float size) {
        return REGISTRY.register(name, () -> EntityType.Builder.of(factory, MobCategory.MISC).sized(size, size).build(name));
    }
}
