/*
 * Each hook changes SuperbWarfare's vehicle HUD render only when the vehicle is a
 * DnvBlizzardEntity; other vehicles keep the original values. There are three hooks into render: a
 * redirect on the energy read, an argument change on the speed-row call, and an injection after
 * the third preciseBlit call that draws the jump gauge from render's captured locals. require = 1
 * makes mixin application fail if a target call is not found.
 */
package com.telrelin.doggiesnewvehicle.client.mixin;

import com.atsuishio.superbwarfare.client.overlay.RenderContext;
import com.atsuishio.superbwarfare.client.overlay.VehicleHudOverlay;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * Blizzard-only tweaks to SuperbWarfare's vehicle HUD: the displayed energy is
 * clamped to the battery range, the speed row is moved up one row, and a jump
 * cooldown bar is drawn in the freed space.
 */
@Mixin(value = VehicleHudOverlay.class, remap = false)
public abstract class BlizzardEnergyHudMixin {
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;getEnergy()I"), require = 1)
    private int dnv$hudEnergy(VehicleEntity vehicle) {
        // For a Blizzard, the value is clamped into 0 to max energy: energy 120 with max 100 shows
        // 100, and -5 shows 0.
        int energy = vehicle.getEnergy();
        return vehicle instanceof DnvBlizzardEntity
                ? Math.max(0, Math.min(energy, vehicle.getMaxEnergy()))
                : energy;
    }

    @ModifyArg(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/client/overlay/VehicleHudOverlay;renderSpeedInfo(Lnet/minecraft/client/gui/GuiGraphics;Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;IIFI)V"),
            index = 5, require = 1)
    private int dnv$jumpSpeedRow(GuiGraphics graphics, VehicleEntity vehicle, int mouseX, int mouseY,
                                 float partialTick, int offset) {
        // Shifts the speed row's offset argument by 9 pixels to make room for the jump row.
        return vehicle instanceof DnvBlizzardEntity ? offset - 9 : offset;
    }

    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/client/RenderHelper;preciseBlit(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/resources/ResourceLocation;FFFFFFFFF)V",
            ordinal = 2, shift = At.Shift.AFTER),
            locals = LocalCapture.CAPTURE_FAILHARD, require = 1)
    private void dnv$jumpCharge(RenderContext context, CallbackInfo callback, Entity entity,
                                PoseStack pose, int offset) {
        if (!(entity instanceof DnvBlizzardEntity vehicle)) return;
        // The cooldown is clamped to 0 to 1200 ticks so the bar width stays within 0 to 36. For
        // example, remaining 300 gives 36 * 900 / 1200 = 27 pixels of the 36-pixel interior.
        int remaining = Math.max(0, Math.min(1200, vehicle.jumpCooldownTicks()));
        int width = 36 * (1200 - remaining) / 1200;
        // The bar uses the grey colours when any of these conditions holds or energy is under
        // 100000. Otherwise it uses one colour while cooling down and another once remaining
        // reaches 0.
        boolean unavailable = !vehicle.isAlive() || vehicle.isWreck() || !vehicle.hovering() || vehicle.hasTv()
                || vehicle.getEnergy() < 100000;
        int color = unavailable ? 0xFF74828B : remaining == 0 ? 0xFF8EEAFF : 0xFF409CB5;
        int y = context.getScreenHeight() - 21 - offset;
        GuiGraphics graphics = context.getGuiGraphics();
        // These four fills stack rows 1, 3 and 5 pixels wide over a 1-pixel stem, drawing a small
        // up-arrow icon to the left of the bar.
        graphics.fill(88, y, 89, y + 1, 100, color);
        graphics.fill(87, y + 1, 90, y + 2, 100, color);
        graphics.fill(86, y + 2, 91, y + 3, 100, color);
        graphics.fill(88, y + 3, 89, y + 6, 100, color);
        // Draws a 38-pixel outer frame, then a dark interior inset by one pixel. The progress fill
        // then covers the interior from its left edge.
        graphics.fill(94, y, 132, y + 6, 100, unavailable ? 0xFF46525A : 0xFF86A4AF);
        graphics.fill(95, y + 1, 131, y + 5, 100, 0xD0101B23);
        if (width > 0) graphics.fill(95, y + 1, 95 + width, y + 5, 100, color);
    }
}
