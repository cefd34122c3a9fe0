// Stand-in for Superb Warfare's EntityResult: one entity hit along a path (entity, hit point, head/leg shot).
package com.atsuishio.superbwarfare.world.phys;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityResult {
    private final Entity entity;
    private final Vec3 hitPos;

    public EntityResult(Entity entity, Vec3 hitPos, boolean headshot, boolean legShot) {
        this.entity = entity;
        this.hitPos = hitPos;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getHitPos() {
        return hitPos;
    }
}
