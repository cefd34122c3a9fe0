// Stand-in for Minecraft's OwnableEntity: an entity that may have an owner's UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
