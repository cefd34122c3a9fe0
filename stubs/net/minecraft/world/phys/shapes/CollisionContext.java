// Stand-in for Minecraft's CollisionContext: which entity (if any) a shape query is made for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext(null);
    private final Entity entity;

    protected CollisionContext(Entity entity) {
        this.entity = entity;
    }

    public static CollisionContext empty() {
        return EMPTY;
    }

    public static CollisionContext of(Entity entity) {
        return entity == null ? EMPTY : new CollisionContext(entity);
    }
}
