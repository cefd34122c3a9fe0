/*
 * Steps SuperbWarfare's fast projectiles under NativeShells limits and carries tracer data in
 * their spawn packets. Each tick, limitStep runs before the native trace and again after onHit. A
 * result of 1 ends the tick with the shell discarded, while a result of 2 sets terminalStep so the
 * shell is discarded right after projectileMove. For managed shells, onHit is refused when the hit
 * lies outside the allowed segment or in a position that is not entity-ticking. Explosions are
 * skipped whenever NativeShells reports the blast area is not ready.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.telrelin.libertad.compat.sbw.NativeShells;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FastThrowableProjectile.class, remap = false)
abstract class ShellStepMixin {

    /**
     * Reset at the start of each tick and only ever set true within it, so a 2 from either
     * limitStep call lasts until the move.
     */
    @Unique private boolean libertad$terminalStep;

    @Inject(method = "writeSpawnData",
            at = @At("RETURN"))
    private void libertad$writeTracer(RegistryFriendlyByteBuf buffer, CallbackInfo callback) {
        // Both hooks run after the native spawn data, so readTracerSpawn must consume exactly the
        // bytes writeTracerSpawn appends, in the same order.
        NativeShells.writeTracerSpawn((FastThrowableProjectile) (Object) this, buffer);
    }

    @Inject(method = "readSpawnData",
            at = @At("RETURN"))
    private void libertad$readTracer(RegistryFriendlyByteBuf buffer, CallbackInfo callback) {
        NativeShells.readTracerSpawn((FastThrowableProjectile) (Object) this, buffer);
    }

    @Inject(method = "tick",
            at = @At("HEAD"), cancellable = true)
    private void libertad$clipBeforeNativeTrace(CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        libertad$terminalStep = false;
        libertad$clipStep(shell, callback);
    }

    @Inject(method = "onHit",
            at = @At("HEAD"), cancellable = true)
    private void libertad$admitNativeHit(HitResult hit, CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (!(shell.level() instanceof ServerLevel level) || !NativeShells.managed(shell)) return;
        // Because && binds tighter than ||, each position check applies only to its own hit type:
        // a block hit is judged by its block, and an entity hit by the entity's current block
        // position.
        boolean invalid = !NativeShells.containsSegment(shell, shell.position(), hit.getLocation())
                || hit instanceof BlockHitResult block
                && !level.isPositionEntityTicking(block.getBlockPos())
                || hit instanceof EntityHitResult entity
                && !level.isPositionEntityTicking(entity.getEntity().blockPosition());
        if (invalid) {
            shell.discard();
            callback.cancel();
        }
    }

    @Inject(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/projectile/FastThrowableProjectile;onHit(Lnet/minecraft/world/phys/HitResult;)V",
                    shift = At.Shift.AFTER), cancellable = true)
    private void libertad$clipAfterNativeHit(CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (!NativeShells.managed(shell) || shell.level().isClientSide) return;
        // A shell discarded during onHit, whether here or by native code, ends the tick so nothing
        // further runs on a removed entity.
        if (shell.isRemoved()) {
            callback.cancel();
            return;
        }
        // The clip is evaluated again after the hit, rather than relying on the result from the
        // start of the tick.
        libertad$clipStep(shell, callback);
    }

    @Unique
    private void libertad$clipStep(FastThrowableProjectile shell, CallbackInfo callback) {
        // 1 discards the shell now, 2 removes it after this tick's move
        int result = NativeShells.limitStep(shell);
        libertad$terminalStep |= result == 2;
        if (result == 1) {
            shell.discard();
            callback.cancel();
        }
    }

    @Inject(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/projectile/FastThrowableProjectile;projectileMove(Lnet/minecraft/world/level/Level;)V",
                    shift = At.Shift.AFTER), cancellable = true)
    private void libertad$removeAtEdge(CallbackInfo callback) {
        if (libertad$terminalStep) {
            ((FastThrowableProjectile) (Object) this).discard();
            callback.cancel();
        }
    }

    @Inject(method = "causeExplode", at = @At("HEAD"), cancellable = true)
    private void libertad$blastInsideActiveChunks(Vec3 position, CallbackInfo callback) {
        if (!NativeShells.blastAreaReady((FastThrowableProjectile) (Object) this, position)) callback.cancel();
    }
}
