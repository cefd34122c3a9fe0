package com.telrelin.doggiesnewvehicle.api.lifecycle;

import net.minecraft.world.entity.Entity;

/** Runtime policies with external handles must drop them on removal. */
public interface DnvRemovalLifecycle {
    /**
     * Called on removal so the policy drops any external handle it still holds.
     */
    void releaseExternalState(Entity.RemovalReason reason);
}
