/*
 * Connects three client-side projections to screens: some callbacks open a screen, the others hand
 * incoming data to the screen now shown. Each forwarder checks the open screen's type, so data
 * arriving while another screen, or none, is open is dropped.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewClientProjection;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatIntentView;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUiClientProjection;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleClientProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class DnvClientNetworkBindings {
    private DnvClientNetworkBindings() {
    }

    static void install() {
        // The first callback opens the operations screen; the second passes the vehicle directory
        // to any open screen implementing DnvCombatIntentView.
        DnvManagedVehicleClientProjection.install(
                () -> Minecraft.getInstance().setScreen(new DnvVehicleOperationsScreen()),
                view -> {
                    Screen current = Minecraft.getInstance().screen;
                    if (current instanceof DnvCombatIntentView screen) {
                        screen.dnv$acceptVehicleDirectory(view);
                    }
                });
        // Opens the crew core screen on the given view; responses reach only an open crew screen,
        // unpacked field by field into handleResponse.
        DnvVehicleCrewClientProjection.install(
                view -> Minecraft.getInstance().setScreen(new DnvVehicleCrewCoreScreen(view)),
                response -> {
                    Screen current = Minecraft.getInstance().screen;
                    if (current instanceof DnvVehicleCrewCoreScreen screen) {
                        screen.handleResponse(response.token(), response.accepted(),
                                response.issue(), response.savedFlightModeName(),
                                response.savedStationIds(), response.savedStationModeNames());
                    }
                });
        // Combat data goes to any open DnvCombatIntentView screen.
        DnvCombatUiClientProjection.install(view -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof DnvCombatIntentView screen) {
                screen.dnv$acceptCombat(view);
            }
        });
    }
}
