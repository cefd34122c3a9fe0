/*
 * Declares a single accessor that returns a partial tick as a float.
 */
package com.telrelin.doggiesnewvehicle.client;

public interface BlizzardCameraFrame {
    float dnv$setupPartialTick();
}
