/*
 * Sends the artillery indicator's fire message to DnvM1IndicatorOrders when the player who sent it
 * holds an M1 indicator.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.network.message.send.ArtilleryIndicatorFireMessage;
import com.telrelin.doggiesnewvehicle.compat.DnvM1IndicatorOrders;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ArtilleryIndicatorFireMessage.class, remap = false)
public abstract class ArtilleryIndicatorFireMessageMixin {
    @Inject(method = "handler", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$fireM1(IPayloadContext context, CallbackInfo ci) {
        // Contexts without a server player fall through to the native handler.
        ServerPlayer player = context.player() instanceof ServerPlayer p ? p : null;
        if (player == null) return;
        ItemStack stack = DnvM1IndicatorOrders.heldIndicator(player);
        // Any other held item keeps the native handler. An M1 indicator fires through
        // DnvM1IndicatorOrders, and the native handler is then cancelled.
        if (!DnvM1IndicatorOrders.isM1Indicator(stack)) return;
        DnvM1IndicatorOrders.fire(player, stack);
        ci.cancel();
    }
}
