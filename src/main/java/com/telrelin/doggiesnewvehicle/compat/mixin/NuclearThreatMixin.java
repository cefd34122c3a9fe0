/*
 * Hands the decision on whether an auto-aiming entity treats a nuclear interception target as a
 * threat to NuclearAntiMissile. At the start of isThreateningEntity, targets implementing
 * DnvNuclearInterceptionTarget get the result of NuclearAntiMissile.threatening, called with the
 * aiming entity, the target, cosineAngle and the launch vector. All other entities fall through to
 * the original check.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNuclearInterceptionTarget;
import com.telrelin.doggiesnewvehicle.compat.NuclearAntiMissile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Auto-aiming entities ask NuclearAntiMissile whether a nuclear interception
 * target is a threat. require=1/allow=1 make a missing or repeated match fail.
 */
@Mixin(value = AutoAimableEntity.class, remap = false)
public abstract class NuclearThreatMixin {

    @Inject(method = "isThreateningEntity(Lnet/minecraft/world/entity/Entity;DLnet/minecraft/world/phys/Vec3;)Z",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1, remap = false)
    private void dnv$nuclearThreat(
            Entity entity,
            double cosineAngle,
            Vec3 launch,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // The returned boolean replaces the native answer in both directions, so false here
        // rejects the target even where the native check would have accepted it.
        if (entity instanceof DnvNuclearInterceptionTarget) {
            callback.setReturnValue(NuclearAntiMissile.threatening(
                    (AutoAimableEntity) (Object) this,
                    entity,
                    cosineAngle,
                    launch
            ));
        }
    }
}
