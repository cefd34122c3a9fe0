// Stand-in for Superb Warfare's ClientVehicleFireEvent: posted on a client when a vehicle shot it made is accepted.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class ClientVehicleFireEvent extends Event {
    private final VehicleEntity vehicle;
    private final Entity shooter;
    private final String weaponName;

    public ClientVehicleFireEvent(VehicleEntity vehicle, Entity shooter, String weaponName) {
        this.vehicle = vehicle;
        this.shooter = shooter;
        this.weaponName = weaponName;
    }

    public VehicleEntity getVehicle() {
        return vehicle;
    }

    public Entity getShooter() {
        return shooter;
    }

    public String getWeaponName() {
        return weaponName;
    }
}
