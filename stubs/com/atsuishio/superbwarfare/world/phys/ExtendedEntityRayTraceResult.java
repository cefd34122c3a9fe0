// Stand-in for Superb Warfare's ExtendedEntityRayTraceResult: an entity hit result built from an EntityResult.
package com.atsuishio.superbwarfare.world.phys;

import net.minecraft.world.phys.EntityHitResult;

public class ExtendedEntityRayTraceResult extends EntityHitResult {
    public ExtendedEntityRayTraceResult(EntityResult result) {
        super(result.getEntity(), result.getHitPos());
    }
}
