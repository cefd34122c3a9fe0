/*
 * Draws client tracers for shells that NativeShells flags, in place of the native smoke trail. The
 * start position is recorded at the head of projectileMove and paired with the position at its
 * return, so each move call yields one tracer segment handed to ShellTracer. Shells that are in
 * water at either end of the move produce no segment.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.telrelin.libertad.client.ShellTracer;
import com.telrelin.libertad.compat.sbw.NativeShells;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FastThrowableProjectile.class, remap = false)
abstract class ClientShellTrailMixin {

    /**
     * Set only between the head and the return of one projectileMove call on the client; null
     * means no segment should be drawn.
     */
    @Unique private Vec3 libertad$tracerStart;

    @Inject(method = "projectileMove", at = @At("HEAD"))
    private void libertad$beforeTracerMove(Level level, CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (level instanceof ClientLevel && NativeShells.hasClientTracer(shell) && !shell.isInWater()) {
            libertad$tracerStart = shell.position();
        }
    }

    @Inject(method = "projectileMove", at = @At("RETURN"))
    private void libertad$afterTracerMove(Level level, CallbackInfo callback) {
        Vec3 from = libertad$tracerStart;
        // Cleared before any check, so a start recorded for one move is never reused by a later
        // one.
        libertad$tracerStart = null;
        if (from == null || !(level instanceof ClientLevel client)) return;
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (!shell.isRemoved() && !shell.isInWater()) ShellTracer.accept(client, from, shell.position());
    }

    @Inject(method = "shellTrail", at = @At("HEAD"), cancellable = true)
    private void libertad$replaceShellSmoke(CallbackInfo callback) {
        if (NativeShells.hasClientTracer((FastThrowableProjectile) (Object) this)) callback.cancel();
    }
}
