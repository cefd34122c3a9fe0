// Stand-in for NeoForge's EntityAttributeCreationEvent: mod-bus event where mods give their living entity types default attributes.
package net.neoforged.neoforge.event.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Set<EntityType<?>> added = new HashSet<>();

    public EntityAttributeCreationEvent() {
    }

    /** Stores the attributes as the type's defaults in DefaultAttributes; one entry per type. */
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (!added.add(entity)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        }
        DefaultAttributes.put(entity, map);
    }
}
