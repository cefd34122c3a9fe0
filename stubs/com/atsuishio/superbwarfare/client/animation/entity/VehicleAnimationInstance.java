// Stand-in for Superb Warfare's VehicleAnimationInstance: client animation state of a vehicle (fire animations are recorded, not drawn).
package com.atsuishio.superbwarfare.client.animation.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class VehicleAnimationInstance<T extends VehicleEntity> {
    private final T vehicle;
    private String lastFired;
    private int lastFireIndex;

    public VehicleAnimationInstance(T vehicle) {
        this.vehicle = vehicle;
    }

    public T getVehicle() {
        return vehicle;
    }

    public void fire(String animation, int index) {
        this.lastFired = animation;
        this.lastFireIndex = index;
    }
}
