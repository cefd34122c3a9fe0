/*
 * Keeps managed cannon shells within the segment NativeShells allows while they penetrate blocks
 * and entities. Block penetration is checked at two points in afterHitBlock: before the durability
 * probe and before the shell is moved onward. The shell is discarded if the path from the hit to
 * the next point leaves the allowed segment. Entity penetration uses a two-step handoff: the hit
 * location is captured early in afterHitEntity, then consumed when the entity trace predicate is
 * built, wrapping it in a PenetrationFilter.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.telrelin.libertad.compat.sbw.NativeShells;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(value = CannonShellEntity.class, remap = false)
abstract class CannonPenetrationMixin {

    /**
     * Holds the entity hit location only between the capture and the trace inside one
     * afterHitEntity call. A null value means the trace keeps its own predicate.
     */
    @Unique private Vec3 libertad$penetrationHit;

    @Inject(method = "forceLoadChunk", at = @At("HEAD"), cancellable = true)
    private void libertad$noChunkTickets(CallbackInfoReturnable<Boolean> callback) {
        if (NativeShells.managed((CannonShellEntity) (Object) this)) callback.setReturnValue(false);
    }

    /**
     * CAPTURE_FAILHARD makes the mixin fail loudly if afterHitBlock's locals stop matching level,
     * velocity and the probe vector, instead of silently reading other values.
     */
    @Inject(method = "afterHitBlock", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/CannonShellEntity;getDurability()I", ordinal = 0),
            locals = LocalCapture.CAPTURE_FAILHARD, cancellable = true)
    private void libertad$beforeBlockProbe(BlockHitResult hit, CallbackInfo callback, Level level, Vec3 velocity, Vec3 probe) {
        libertad$stopAtBoundary(hit, callback, probe);
    }

    @Inject(method = "afterHitBlock", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/CannonShellEntity;setPos(DDD)V"),
            locals = LocalCapture.CAPTURE_FAILHARD, cancellable = true)
    private void libertad$beforePenetrationMove(BlockHitResult hit, CallbackInfo callback, Level level, Vec3 velocity, Vec3 next) {
        libertad$stopAtBoundary(hit, callback, next);
    }

    @Unique private void libertad$stopAtBoundary(BlockHitResult hit, CallbackInfo callback, Vec3 target) {
        CannonShellEntity shell = (CannonShellEntity) (Object) this;
        // Cancelling afterHitBlock after the discard keeps the remaining penetration steps from
        // running on a removed shell.
        if (NativeShells.managed(shell) && !NativeShells.containsSegment(shell, hit.getLocation(), target)) {
            shell.discard();
            callback.cancel();
        }
    }

    @Inject(method = "afterHitEntity", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/CannonShellEntity;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;", ordinal = 0))
    private void libertad$capturePenetrationHit(EntityHitResult entityHit, CallbackInfo callback) {
        CannonShellEntity shell = (CannonShellEntity) (Object) this;
        // Unmanaged shells store null, so a location left from an earlier managed hit cannot leak
        // into this trace.
        libertad$penetrationHit = NativeShells.managed(shell) ? entityHit.getLocation() : null;
    }

    @ModifyArg(method = "afterHitEntity", index = 3, at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/tools/TraceTool;getEntitiesAlongVector(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Ljava/util/function/Predicate;)Ljava/util/List;"))
    private Predicate<Entity> libertad$markEntityTrace(Predicate<Entity> predicate) {
        Vec3 hit = libertad$penetrationHit;
        // The field is cleared on read, so each captured hit wraps at most one trace call.
        libertad$penetrationHit = null;
        return hit == null ? predicate : new NativeShells.PenetrationFilter((CannonShellEntity) (Object) this, hit, predicate);
    }
}
