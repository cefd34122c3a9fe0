/*
 * Hooks the container block entity's server tick for carrier crates. Before each tick it may stop
 * the whole tick to keep a crate sealed, and CubePrototype sees the unpacked entity when the tick
 * stores it.
 */
package com.telrelin.carriercube.mixin;

import com.telrelin.carriercube.CubePrototype;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity.Companion.class, remap = false)
public abstract class CarrierContainerMixin {
    /**
     * Fires at the store of the first Entity local; with require and allow both 1, loading fails
     * unless exactly one such store matches.
     */
    @ModifyVariable(method = "serverTick", at = @At("STORE"), ordinal = 0, require = 1, allow = 1)
    private Entity carrier$unpack(Entity entity) {
        CubePrototype.beginUnpacking(entity);
        return entity;
    }

    /**
     * When holdCarrierBox returns true, the original tick body is skipped for this tick.
     */
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private void carrier$keepFullFleetCrate(
        Level level, BlockPos pos, BlockState state,
        com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity container,
        CallbackInfo callback
    ) {
        if (CubePrototype.holdCarrierBox(level, pos, state, container)) {
            callback.cancel();
        }
    }
}
