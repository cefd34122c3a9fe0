// Stand-in for Superb Warfare's VehicleEngineUtils: engine helpers (the track engine drives a tracked vehicle from its driver's inputs).
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.Entity;

public final class VehicleEngineUtils {
    private VehicleEngineUtils() {
    }

    public static void trackEngine(VehicleEntity vehicle, EngineInfo.Track engine) {
        Entity driver = vehicle.getFirstPassenger();
        if (driver == null) return;
        float power = vehicle.getPower();
        if (vehicle.forwardInputDown()) power = Math.min(1, power + 0.05F);
        else if (vehicle.backInputDown()) power = Math.max(-1, power - 0.05F);
        else power *= 0.9F;
        vehicle.setPower(power);
    }
}
