// Stand-in for Superb Warfare's VehicleModel: the GeckoLib model of a vehicle.
package com.atsuishio.superbwarfare.client.model.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class VehicleModel<T extends VehicleEntity & GeoAnimatable> extends GeoModel<T> {
    public VehicleModel() {
    }
}
