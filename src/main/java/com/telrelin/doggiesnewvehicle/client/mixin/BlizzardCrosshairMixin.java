/*
 * Hooks the vehicle crosshair overlay's render call so that, for a Blizzard in its second mode,
 * the aim point comes from DnvArtilleryAimPoint and a charge column is drawn there. At HEAD it
 * clears dnv$screenAim. The redirect of the first worldToScreen call then fills it, the blit
 * redirects read it to move four crosshair textures, and the RETURN hook reads it to place the
 * charge HUD. All of these share that one field within a single render call.
 */
package com.telrelin.doggiesnewvehicle.client.mixin;

import com.atsuishio.superbwarfare.client.RenderHelper;
import com.atsuishio.superbwarfare.client.overlay.RenderContext;
import com.atsuishio.superbwarfare.client.overlay.VehicleCrosshairOverlay;
import com.atsuishio.superbwarfare.tools.VectorToolKt;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.telrelin.doggiesnewvehicle.client.BlizzardChargeHud;
import com.telrelin.doggiesnewvehicle.client.DnvArtilleryAimPoint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleCrosshairOverlay.class, remap = false)
public abstract class BlizzardCrosshairMixin {
    /**
     * This is the screen position of the substituted aim point for the current render; it is null
     * when there is none.
     */
    @Unique private Vec3 dnv$screenAim;

    @Inject(method = "render", at = @At("HEAD"), require = 1)
    private void dnv$beginReticle(RenderContext context, CallbackInfo ci) {
        // Clearing at the start keeps a previous frame's position from being used when this
        // frame's render never reaches worldToScreen.
        dnv$screenAim = null;
    }

    @Inject(method = "render", at = @At("RETURN"), require = 1)
    private void dnv$chargeColumn(RenderContext context, CallbackInfo ci) {
        var mc = Minecraft.getInstance();
        // The column is drawn only when the player is the tank's first passenger, the tank is
        // alive, not a wreck, has no TV view, is in mode2 and has weapon 0 selected. It is also
        // skipped when the GUI is hidden.
        if (mc.player == null || mc.options.hideGui
                || !(mc.player.getVehicle() instanceof DnvBlizzardEntity tank)
                || !tank.mode2() || !tank.isAlive() || tank.isWreck() || tank.hasTv()
                || tank.getWeaponIndex(0) != 0 || tank.getFirstPassenger() != mc.player) {
            return;
        }
        int x = context.getScreenWidth() / 2;
        int y = context.getScreenHeight() / 2;
        // With no aim point, or a non-finite one, the column stays at the screen center; otherwise
        // the rounded aim position is used, so for example 412.6 becomes 413.
        if (dnv$screenAim != null && Double.isFinite(dnv$screenAim.x)
                && Double.isFinite(dnv$screenAim.y)) {
            x = (int) Math.round(dnv$screenAim.x);
            y = (int) Math.round(dnv$screenAim.y);
        }
        BlizzardChargeHud.draw(context.getGuiGraphics(), x, y,
                tank.coldPhase(), tank.coldProgress());
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/tools/VectorToolKt;worldToScreen(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            ordinal = 0), require = 1)
    private Vec3 dnv$beamCrosshair(Vec3 original, RenderContext context) {
        // When there is no substitute point, the original is converted and dnv$screenAim stays
        // null, so the blits below are left unshifted.
        Vec3 point = DnvArtilleryAimPoint.point(context, original);
        dnv$screenAim = point == null ? null : VectorToolKt.worldToScreen(point);
        return point == null ? VectorToolKt.worldToScreen(original) : dnv$screenAim;
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/client/RenderHelper;preciseBlitWithColor(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/resources/ResourceLocation;FFFFFFFFI)V"),
            require = 1)
    private void dnv$placePlainReticle(GuiGraphics stack, ResourceLocation texture,
                                       float x, float y, float u, float v, float width, float height,
                                       float textureWidth, float textureHeight, int color,
                                       RenderContext context) {
        if (dnv$fixed(texture)) {
            // The shift is the aim point's offset from the center. For example on an 854×480
            // screen with the aim at (500, 200), x moves by 73 and y by −40.
            x += (float) dnv$screenAim.x - context.getScreenWidth() / 2.0F;
            y += (float) dnv$screenAim.y - context.getScreenHeight() / 2.0F;
        }
        RenderHelper.preciseBlitWithColor(stack, texture, x, y, u, v,
                width, height, textureWidth, textureHeight, color);
    }

    @Unique
    private boolean dnv$fixed(ResourceLocation texture) {
        // Only these four texture paths are moved, and only when a finite aim point exists; all
        // other overlay textures stay where the overlay placed them.
        if (dnv$screenAim == null || !Double.isFinite(dnv$screenAim.x)
                || !Double.isFinite(dnv$screenAim.y)) {
            return false;
        }
        String path = texture.getPath();
        return path.equals("textures/overlay/vehicle/crosshair/common_cannon_zooming.png")
                || path.equals("textures/overlay/vehicle/crosshair/common_cannon.png")
                || path.equals("textures/overlay/vehicle/crosshair/ru_apc.png")
                || path.equals("textures/overlay/vehicle/crosshair/common_cross.png");
    }

    /**
     * This applies the same center-to-aim shift as the colored blit above, for blits drawn without
     * a color.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/client/RenderHelper;preciseBlit(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/resources/ResourceLocation;FFFFFFFF)V"),
            require = 1)
    private void dnv$placeFixedReticle(GuiGraphics graphics, ResourceLocation texture, float x, float y,
                                       float u, float v, float width, float height,
                                       float textureWidth, float textureHeight,
                                       RenderContext context) {
        if (dnv$fixed(texture)) {
            x += (float) dnv$screenAim.x - context.getScreenWidth() / 2.0F;
            y += (float) dnv$screenAim.y - context.getScreenHeight() / 2.0F;
        }
        RenderHelper.preciseBlit(graphics, texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }
}
