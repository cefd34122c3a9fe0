/*
 * For any entity implementing DnvHullTarget, replaces VectorTool's interpolated bounding-box
 * center with the point DnvTargetPoint gives for the same partial tick. Callers that aim at that
 * center therefore use the hull point. Other entities fall through to the original method.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.VectorTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetPoint;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hull targets report their DnvTargetPoint center instead of their bounding-box
 * center.
 */
@Mixin(value = VectorTool.class, remap = false)
public abstract class HullTargetProjectionMixin {

    @Inject(method = "lerpGetEntityBoundingBoxCenter", at = @At("HEAD"), cancellable = true)
    private static void dnv$hullCenter(
            Entity target,
            float partialTick,
            CallbackInfoReturnable<Vec3> callback
    ) {
        // Non-hull targets leave the callback untouched, so the original interpolation runs.
        if (target instanceof DnvHullTarget) {
            callback.setReturnValue(DnvTargetPoint.center(target, partialTick));
        }
    }
}
