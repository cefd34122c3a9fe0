/*
 * Intercepts the server tick of container block entities, which is declared on their Kotlin
 * companion object, so DnvContainerTickBoundary can take over a tick. If it returns true, the
 * original tick is cancelled; otherwise the tick runs as usual.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvContainerTickBoundary;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives DnvContainerTickBoundary the first look at each container server tick;
 * when it handles the tick, the native tick is skipped.
 */
@Mixin(
        targets = "com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity$Companion",
        remap = false
)
public abstract class NuclearContainerTickMixin {

    /**
     * Injecting at HEAD means the boundary runs before any native tick logic, so a true result
     * leaves the container untouched by the native tick for that round.
     */
    @Inject(
            method = "serverTick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dnv$nuclearUnfold(
            Level level,
            BlockPos pos,
            BlockState state,
            ContainerBlockEntity box,
            CallbackInfo callback
    ) {
        if (DnvContainerTickBoundary.tick(level, pos, state, box)) {
            callback.cancel();
        }
    }
}
