// Stand-in for Minecraft's ClientLevel: the client-side copy of a dimension (the flat stand-in level, client flag set).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** An entity the server announced joins (EntityJoinLevelEvent first, as for any level). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** An entity the server removed leaves: EntityLeaveLevelEvent, then onRemovedFromLevel. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.setRemoved(reason);
            takeOut(entity);
        }
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One client tick of the entities: each that is not riding ticks, then its passengers. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities.stored())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickWithPassengers(entity);
            }
        }
        dropRemovedEntities();
        entities.refreshSections();
    }

    private void tickWithPassengers(Entity entity) {
        entity.tick();
        for (Entity passenger : List.copyOf(entity.getPassengers())) {
            if (!passenger.isRemoved()) {
                tickWithPassengers(passenger);
            }
        }
    }
}
