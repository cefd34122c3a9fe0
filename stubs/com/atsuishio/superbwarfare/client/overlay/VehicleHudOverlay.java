// Stand-in for Superb Warfare's VehicleHudOverlay: the vehicle HUD (draws nothing here).
package com.atsuishio.superbwarfare.client.overlay;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.client.gui.GuiGraphics;

public class VehicleHudOverlay {
    public void render(RenderContext context) {
    }

    public void renderSpeedInfo(GuiGraphics graphics, VehicleEntity vehicle, int x, int y, float scale, int offset) {
    }
}
