/*
 * Receives a managed vehicle directory view and a combat view through separate callbacks.
 */
package com.telrelin.doggiesnewvehicle.mission;

public interface DnvCombatIntentView {
    void dnv$acceptVehicleDirectory(DnvManagedVehicleDirectory.View vehicleDirectory);

    void dnv$acceptCombat(DnvCombatUi.View combat);
}
