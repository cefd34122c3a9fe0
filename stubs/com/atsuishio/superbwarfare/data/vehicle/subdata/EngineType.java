// Stand-in for Superb Warfare's EngineType: the kind of drive a vehicle has.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public enum EngineType {
    EMPTY, WHEEL, TRACK, HELICOPTER, AIRCRAFT, AIRSHIP, SHIP, WALKER
}
