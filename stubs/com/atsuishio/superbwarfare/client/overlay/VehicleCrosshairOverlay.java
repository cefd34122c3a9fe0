// Stand-in for Superb Warfare's VehicleCrosshairOverlay: the vehicle crosshair (draws nothing here).
package com.atsuishio.superbwarfare.client.overlay;

public class VehicleCrosshairOverlay {
    public void render(RenderContext context) {
    }
}
