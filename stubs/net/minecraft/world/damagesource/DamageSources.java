// Stand-in for Minecraft's DamageSources: builds vanilla damage sources from the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    // Vanilla types missing from the registry are added on first use, so the sources always resolve.
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // Minecraft's DamageSources never registers a type here; its getHolderOrThrow fails for
        // any key absent from the registry.
        if (!damageTypes.containsKey(key.location())) {
            Registry.register(damageTypes, key.location(), new DamageType(key.location().getPath()));
        }
        return damageTypes.getHolderOrThrow(key);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        return new DamageSource(holder(key), directEntity, causingEntity);
    }

    public DamageSource lightningBolt() {
        // Each call builds a new DamageSource, whereas Minecraft's DamageSources builds this
        // source once in its constructor and returns that instance.
        return new DamageSource(holder(DamageTypes.LIGHTNING_BOLT));
    }

    public DamageSource genericKill() {
        return new DamageSource(holder(DamageTypes.GENERIC_KILL));
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource explosion(Entity directEntity, Entity causingEntity) {
        return source(causingEntity != null && directEntity != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                directEntity, causingEntity);
    }
}
