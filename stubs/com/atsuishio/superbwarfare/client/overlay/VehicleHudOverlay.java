// Stand-in for Superb Warfare's VehicleHudOverlay: the vehicle HUD, health, energy and speed rows (blits draw nothing here).
package com.atsuishio.superbwarfare.client.overlay;

import com.atsuishio.superbwarfare.client.RenderHelper;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class VehicleHudOverlay {
    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/overlay/vehicle/base/frame.png");
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/overlay/vehicle/base/health.png");
    private static final ResourceLocation ENERGY = ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/overlay/vehicle/base/energy.png");

    /** The frame, the health bar and the energy bar of the ridden vehicle, bottom left, then its speed row above them. */
    public void render(RenderContext context) {
        Entity entity = context.getPlayer() == null ? null : context.getPlayer().getVehicle();
        if (!(entity instanceof VehicleEntity)) return;
        PoseStack pose = context.getGuiGraphics().pose();
        int offset = 0;
        VehicleEntity vehicle = (VehicleEntity) entity;
        GuiGraphics graphics = context.getGuiGraphics();
        float y = context.getScreenHeight() - 21 - offset;
        pose.pushPose();
        RenderHelper.preciseBlit(graphics, FRAME, 10, y, 0, 0, 0, 80, 12, 80, 12);
        RenderHelper.preciseBlit(graphics, HEALTH, 12, y + 2, 0, 0, 0, 76 * vehicle.getHealth() / vehicle.getMaxHealth(), 3, 76, 3);
        float energy = vehicle.getMaxEnergy() > 0 ? (float) vehicle.getEnergy() / vehicle.getMaxEnergy() : 0;
        RenderHelper.preciseBlit(graphics, ENERGY, 12, y + 7, 0, 0, 0, 76 * energy, 3, 76, 3);
        pose.popPose();
        offset += 12;
        renderSpeedInfo(graphics, vehicle, 10, context.getScreenHeight() - 21, context.getPartialTick(), offset);
    }

    public void renderSpeedInfo(GuiGraphics graphics, VehicleEntity vehicle, int x, int y, float scale, int offset) {
    }
}
