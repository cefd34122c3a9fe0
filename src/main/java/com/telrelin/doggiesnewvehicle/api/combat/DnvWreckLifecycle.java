/*
 * Declares the cleanup contract for vehicle wrecks: a readiness check, plus defaults of a
 * 1200-tick lifetime and visible health and marker.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

/** 载具残骸必须暴露的自动清理生命周期。 */
public interface DnvWreckLifecycle {
    boolean dnvWreckReadyForCleanup();
    /** 残骸存活超过该 tick 数后可被清理；默认 60 秒。 */
    default int dnvWreckLifetimeTicks() { return 1200; }
    default boolean dnvShowWreckHealth() { return true; }
    default boolean dnvShowVehicleMarker() { return true; }
}
