/*
 * Redirects both SeekTool angle calculations for DnvHullTarget entities so they measure against
 * the DnvTargetPoint center at partial tick 1. Each injection builds the vector from seeker to
 * center and passes it with the look vector to VectorTool.calculateAngle. Any other target runs
 * the original code.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.SeekTool;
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
 * SeekTool's angle checks measure hull targets against their DnvTargetPoint center.
 */
@Mixin(value = SeekTool.class, remap = false)
public abstract class HullTargetSeekMixin {

    @Inject(method = "calculateAngle(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;)D",
            at = @At("HEAD"), cancellable = true)
    private static void dnv$seekCenter(
            Vec3 seeker,
            Vec3 look,
            Entity target,
            CallbackInfoReturnable<Double> callback
    ) {
        // With a null seeker or look vector the original method runs unchanged, since subtract
        // here needs a non-null seeker.
        if (target instanceof DnvHullTarget && seeker != null && look != null) {
            callback.setReturnValue(VectorTool.calculateAngle(
                    DnvTargetPoint.center(target, 1f).subtract(seeker),
                    look
            ));
        }
    }

    /**
     * Entity overload, in which the seeker's position and look angle stand in for the explicit
     * vectors. Note the parameter order: target first, then seeker.
     */
    @Inject(method = "calculateAngle(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)D",
            at = @At("HEAD"), cancellable = true)
    private static void dnv$entitySeekCenter(
            Entity target,
            Entity seeker,
            CallbackInfoReturnable<Double> callback
    ) {
        // The fixed partial tick of 1f matches the vector overload, so both overloads aim at the
        // same point.
        if (target instanceof DnvHullTarget) {
            callback.setReturnValue(VectorTool.calculateAngle(
                    DnvTargetPoint.center(target, 1f).subtract(seeker.position()),
                    seeker.getLookAngle()
            ));
        }
    }
}
