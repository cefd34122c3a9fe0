// Stand-in for Superb Warfare's VehicleEnergyStorage: the energy capability view of a vehicle's energy.
package com.atsuishio.superbwarfare.capability.energy;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class VehicleEnergyStorage {
    private final VehicleEntity vehicle;

    public VehicleEnergyStorage(VehicleEntity vehicle) {
        this.vehicle = vehicle;
    }

    protected VehicleEntity getVehicle() {
        return vehicle;
    }

    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (!canReceive()) return 0;
        int received = Math.max(0, Math.min(maxReceive, vehicle.getMaxEnergy() - vehicle.getEnergy()));
        if (!simulate && received > 0) vehicle.setEnergy(vehicle.getEnergy() + received);
        return received;
    }

    public int extractEnergy(int maxExtract, boolean simulate) {
        if (!canExtract()) return 0;
        int extracted = Math.max(0, Math.min(maxExtract, vehicle.getEnergy()));
        if (!simulate && extracted > 0) vehicle.setEnergy(vehicle.getEnergy() - extracted);
        return extracted;
    }

    public boolean canExtract() {
        return vehicle.hasEnergyStorage();
    }

    public boolean canReceive() {
        return vehicle.hasEnergyStorage();
    }
}
