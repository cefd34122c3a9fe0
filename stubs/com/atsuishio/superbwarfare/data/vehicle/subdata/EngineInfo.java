// Stand-in for Superb Warfare's EngineInfo: engine settings; Track is the tracked-drive variant.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public class EngineInfo {
    public EngineType type = EngineType.EMPTY;

    public static class Track extends EngineInfo {
        public float maxSpeed = 0.5F;
        public float turnSpeed = 2.0F;

        public Track() {
            this.type = EngineType.TRACK;
        }
    }
}
