package com.telrelin.doggiesnewvehicle.api.combat;

/** Marks sources that may drive camera shake. */
public interface DnvCameraShakeSource {
    /**
     * Whether this source may currently drive camera shake.
     */
    boolean dnvCameraShakeAllowed();
}
