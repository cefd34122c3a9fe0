// Stand-in for Superb Warfare's GPWSOverlay: ground-proximity warning for aircraft (draws nothing here).
package com.atsuishio.superbwarfare.client.overlay;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class GPWSOverlay {
    public boolean isAircraft(VehicleEntity vehicle) {
        EngineType type = vehicle.computed().getEngineType();
        return type == EngineType.AIRCRAFT || type == EngineType.HELICOPTER;
    }
}
