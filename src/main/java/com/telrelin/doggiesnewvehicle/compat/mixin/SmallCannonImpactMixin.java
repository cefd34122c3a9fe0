/*
 * Hooks the small cannon shell's impact handling into DnvTurretShells and DnvBlockDamagePolicy.
 * Explosions the shell classifies as empty AP blasts are skipped. Every entity hit first goes
 * through DnvTurretShells.directHe. The random chance used in block impacts can be forced to a
 * fixed value.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SmallCannonShellEntity.class, remap = false)
public abstract class SmallCannonImpactMixin {
    /**
     * Cancelling at HEAD means no part of causeExplode runs when emptyApBlast is true, whether the
     * hit was on an entity or a block.
     */
    @Inject(method = "causeExplode(Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At("HEAD"), cancellable = true,
            require = 1, remap = false)
    private void dnv$skipEmptyApBlast(Vec3 point, boolean entityHit,
            CallbackInfo callback) {
        if (DnvTurretShells.emptyApBlast(
                (SmallCannonShellEntity) (Object) this)) {
            callback.cancel();
        }
    }

    /**
     * This runs before the native entity-hit logic and does not cancel it.
     */
    @Inject(method = "afterHitEntity", at = @At("HEAD"), require = 1,
            remap = false)
    private void dnv$directHe(EntityHitResult hit, CallbackInfo callback) {
        DnvTurretShells.directHe(
                (SmallCannonShellEntity) (Object) this, hit);
    }

    /**
     * allow = 1 limits this to a single Math.random call in afterHitBlock. When
     * deterministicApImpact is true, it returns 1.0, a value that Math.random, whose range is [0,
     * 1), can never produce. This makes that roll's outcome fixed instead of random.
     */
    @Redirect(method = "afterHitBlock", at = @At(value = "INVOKE",
            target = "Ljava/lang/Math;random()D"), require = 1, allow = 1,
            remap = false)
    private double dnv$apImpactChance() {
        return DnvBlockDamagePolicy.deterministicApImpact(
            (Entity) (Object) this) ? 1.0D : Math.random();
    }
}
