// Stand-in for Superb Warfare's VehicleCrosshairOverlay: the vehicle crosshair, placed where the gun aims (blits draw nothing here).
package com.atsuishio.superbwarfare.client.overlay;

import com.atsuishio.superbwarfare.client.RenderHelper;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.VectorToolKt;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class VehicleCrosshairOverlay {
    private static final ResourceLocation CROSS = ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/overlay/vehicle/crosshair/common_cross.png");
    private static final ResourceLocation CANNON = ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/overlay/vehicle/crosshair/common_cannon.png");

    /** The fixed cross at the screen centre, and the gun's reticle over the point its barrel aims at 256 blocks out. */
    public void render(RenderContext context) {
        LocalPlayer player = context.getPlayer();
        if (player == null || !(player.getVehicle() instanceof VehicleEntity)) return;
        VehicleEntity vehicle = (VehicleEntity) player.getVehicle();
        float partialTick = context.getPartialTick();
        Vec3 aim = VectorToolKt.worldToScreen(vehicle.getShootPos(player, partialTick).add(vehicle.getShootVec(player, partialTick).scale(256)));
        float x = context.getScreenWidth() / 2.0F - 8;
        float y = context.getScreenHeight() / 2.0F - 8;
        RenderHelper.preciseBlit(context.getGuiGraphics(), CROSS, x, y, 0, 0, 16, 16, 16, 16);
        if (aim.z > 0) {
            RenderHelper.preciseBlitWithColor(context.getGuiGraphics(), CANNON, (float) aim.x - 8, (float) aim.y - 8, 0, 0, 16, 16, 16, 16, 0xFFFFFFFF);
        }
    }
}
