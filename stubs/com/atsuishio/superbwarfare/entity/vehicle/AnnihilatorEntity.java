// Stand-in for Superb Warfare's AnnihilatorEntity: the Annihilator energy cannon vehicle.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AnnihilatorEntity extends VehicleEntity {
    public AnnihilatorEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
