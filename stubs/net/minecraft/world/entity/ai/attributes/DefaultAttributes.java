// Stand-in for Minecraft's DefaultAttributes: attribute suppliers per living entity type (filled by the creation event).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    // The vanilla types the host spawns; mods add theirs through EntityAttributeCreationEvent.
    static {
        put(EntityType.ZOMBIE, Mob.createMobAttributes().build());
        put(EntityType.WOLF, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0D).build());
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
