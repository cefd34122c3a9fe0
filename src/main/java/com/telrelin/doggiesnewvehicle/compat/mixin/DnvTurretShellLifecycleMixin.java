/*
 * Lets DnvTurretShells govern each tick of a fast projectile. At the head of tick it may cancel
 * the whole tick, or it trims the velocity so that this step stops short. After a native onHit the
 * same trimming runs again if the shell survived. A trimmed step sets dnv$terminalStep, and the
 * shell is discarded right after projectileMove. Shells that are removed and managed skip movement
 * and tick-ticket updates. The flag is per instance and is reset at the head of every tick, so it
 * never carries over to the next tick.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.telrelin.doggiesnewvehicle.api.combat.DnvUpperAirspaceProjectile;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FastThrowableProjectile.class, remap = false)
public abstract class DnvTurretShellLifecycleMixin {
    /**
     * Set only by dnv$clipStep when the velocity was scaled below one full step; it is read after
     * projectileMove to end the shell there.
     */
    @Unique
    private boolean dnv$terminalStep;

    /**
     * With require = 1, applying fails if tick makes no getMaxBuildHeight call. For shells that
     * admit upper-airspace collision, the reported ceiling is raised to the shell's truncated Y.
     * For example, with ceiling 320 and y 400.7 the tick sees 400 instead of 320. Every other
     * shell sees the real ceiling.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"),
            require = 1)
    private int dnv$airspaceHitHeight(Level level) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        int ceiling = level.getMaxBuildHeight();
        return shell instanceof DnvUpperAirspaceProjectile guided
                && guided.admitsUpperAirspaceCollision()
                ? Math.max(ceiling, (int) shell.getY()) : ceiling;
    }

    /**
     * The flag is cleared before anything else, so a cancelled or untrimmed tick cannot leave a
     * stale terminal mark. The clip runs only when beforeTick did not consume the tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void dnv$boundedStep(CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        dnv$terminalStep = false;
        if (DnvTurretShells.beforeTick(shell)) {
            callback.cancel();
            return;
        }
        dnv$clipStep(shell, callback);
    }

    /**
     * Native onHit can leave a penetrating shell alive with new motion. Re-clipping here applies
     * the step limit to the rest of the tick. A shell that onHit removed is left alone.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "FastThrowableProjectile;onHit"
                    + "(Lnet/minecraft/world/phys/HitResult;)V",
            shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void dnv$clipAfterNativePenetration(CallbackInfo callback) {
        FastThrowableProjectile shell =
                (FastThrowableProjectile) (Object) this;
        if (!shell.isRemoved()) {
            dnv$clipStep(shell, callback);
        }
    }

    @Unique
    private void dnv$clipStep(FastThrowableProjectile shell,
            CallbackInfo callback) {
        // A limit of zero ends the shell at once and cancels the tick. Values at or above 1.0
        // leave the motion untouched. For example, a limit of 0.25 with delta (4, 0, 0) moves the
        // shell by (1, 0, 0) this step, and it is then discarded after the move.
        double limit = DnvTurretShells.stepLimit(shell);
        if (limit == 0.0D) {
            shell.discard();
            callback.cancel();
        } else if (limit < 1.0D) {
            shell.setDeltaMovement(shell.getDeltaMovement().scale(limit));
            dnv$terminalStep = true;
        }
    }

    /**
     * Stops a shell that was removed during this tick, for example by a hit, from still being
     * moved by projectileMove. Only shells that DnvTurretShells manages are affected.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "FastThrowableProjectile;"
                    + "projectileMove(Lnet/minecraft/world/level/Level;)V"),
            cancellable = true, require = 1)
    private void dnv$noMovementAfterHit(CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (shell.isRemoved() && DnvTurretShells.managed(shell)) {
            callback.cancel();
        }
    }

    /**
     * Runs after the scaled move, so the shell reaches the clipped point before it is discarded,
     * and nothing later in tick runs.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "FastThrowableProjectile;"
                    + "projectileMove(Lnet/minecraft/world/level/Level;)V",
            shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void dnv$finishAtLoadedEdge(CallbackInfo callback) {
        if (dnv$terminalStep) {
            ((FastThrowableProjectile) (Object) this).discard();
            callback.cancel();
        }
    }

    /**
     * Keeps removed managed shells from updating their manual tick registration after discard.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "FastThrowableProjectile;"
                    + "updateManualTickRegistration()V"),
            cancellable = true, require = 1)
    private void dnv$noRemovedTickets(CallbackInfo callback) {
        FastThrowableProjectile shell = (FastThrowableProjectile) (Object) this;
        if (shell.isRemoved() && DnvTurretShells.managed(shell)) {
            callback.cancel();
        }
    }
}
