// Stand-in for Superb Warfare's IVehicleInteract: marker for items that act on a vehicle instead of boarding it.
package com.atsuishio.superbwarfare.item;

public interface IVehicleInteract {
}
