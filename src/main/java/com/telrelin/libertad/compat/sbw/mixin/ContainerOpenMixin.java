/*
 * Hooks the container's canOpen check for the Libertad ship type on the server and replaces its
 * answer with ShipDeployment.canOpen for that position. Client calls and all other entity types
 * keep the native result.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.telrelin.libertad.Libertad;
import com.telrelin.libertad.ship.ShipDeployment;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the ship deployment rules decide whether a container holding the hull can be opened.
 * 由舰船部署规则决定装有舰体的容器能否打开。
 */
@Mixin(value = ContainerBlock.Companion.class, remap = false)
abstract class ContainerOpenMixin {

    @Inject(method = "canOpen", at = @At("HEAD"), cancellable = true)
    private void libertad$checkHull(Level level, BlockPos pos, EntityType<?> type, CompoundTag tag,
                                    CallbackInfoReturnable<Boolean> callback) {
        // Both the ship type and a server level are required, because ShipDeployment.canOpen takes
        // a ServerLevel.
        if (type == Libertad.SHIP.get() && level instanceof ServerLevel server) {
            callback.setReturnValue(ShipDeployment.canOpen(server, pos));
        }
    }
}
