/*
 * Adds Apocalypse and vehicle lock-filter rules to the native SeekTool target builder when its
 * entity is a player riding such a vehicle. After baseFilter returns, an extra custom predicate is
 * added, so a target must pass both the native filters and the vehicle's own test. For the
 * Apocalypse's weapon 2, withinAngle is also replaced by an angle test aimed at each target's
 * bounding-box centre.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.atsuishio.superbwarfare.tools.VectorToolKt;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeLockTargetFilter;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseTargeting;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SeekTool.Builder.class, remap = false)
public abstract class ApocalypseSeekFilterMixin {
    /**
     * The entity the builder was created for; both hooks act only when it is a riding player.
     */
    @Shadow @Final private Entity entity;

    // Restricts native lock targets while weapon 2 of the Apocalypse or a vehicle lock filter is active.
    @Inject(method = "baseFilter", at = @At("RETURN"), remap = false)
    private void dnv$apocalypseTargets(CallbackInfoReturnable<SeekTool.Builder> callback) {
        // The Apocalypse check comes first, so the generic lock-filter branch is used only when
        // the player is not in an Apocalypse whose getWeaponIndex(0) is 2.
        if (entity instanceof Player player && player.getVehicle() instanceof DnvApocalypseEntity tank
                && tank.getWeaponIndex(0) == 2) {
            callback.getReturnValue().custom(target -> ApocalypseTargeting.eligible(tank, player, target));
        } else if (entity instanceof Player player && player.getVehicle() instanceof DnvNativeLockTargetFilter vehicle
                && vehicle.nativeLockFilterActive()) {
            callback.getReturnValue().custom(target -> vehicle.admitsNativeLockTarget(player, target));
        }
    }

    /**
     * Runs at HEAD and sets the return value, so for weapon 2 the native cone test is skipped and
     * the builder is returned with a custom filter in its place.
     */
    @Inject(method = "withinAngle(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;D)Lcom/atsuishio/superbwarfare/tools/SeekTool$Builder;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$airframeAim(Vec3 origin, Vec3 direction, double degrees,
            CallbackInfoReturnable<SeekTool.Builder> callback) {
        // Null vectors fall through to the native method untouched.
        if (origin == null || direction == null) return;
        if (!(entity instanceof Player player) || !(player.getVehicle() instanceof DnvApocalypseEntity tank)
                || tank.getWeaponIndex(0) != 2) return;

        var self = (SeekTool.Builder) (Object) this;
        // The angle is measured from direction to the vector from origin to the target's
        // interpolated box centre at partial tick 1; a target exactly at the limit passes.
        callback.setReturnValue(self.custom(target -> VectorToolKt.angleTo(direction,
                origin.vectorTo(VectorTool.lerpGetEntityBoundingBoxCenter(target, 1)))
                        <= degrees));
    }
}
