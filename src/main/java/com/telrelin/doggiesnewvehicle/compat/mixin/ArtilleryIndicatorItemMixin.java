/*
 * Routes artillery indicator use to DnvM1IndicatorOrders. This covers binding to vehicles that
 * accept player artillery targets and setting targets for M1 indicator stacks; everything else
 * keeps its native behaviour.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.misc.ArtilleryIndicatorItem;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPlayerArtilleryTarget;
import com.telrelin.doggiesnewvehicle.compat.DnvM1IndicatorOrders;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArtilleryIndicatorItem.class, remap = false)
public abstract class ArtilleryIndicatorItemMixin {
    @Inject(method = "onInteractVehicle", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$bindM1(VehicleEntity vehicle, ItemStack stack, Player player, InteractionHand hand,
                                CallbackInfoReturnable<InteractionResult> cir) {
        // setReturnValue on a cancellable callback also cancels the method, so for these vehicles
        // bind's result replaces the native interaction. Other vehicles fall through to the native
        // code.
        if (vehicle instanceof DnvPlayerArtilleryTarget selection) {
            cir.setReturnValue(DnvM1IndicatorOrders.bind((ArtilleryIndicatorItem) (Object) this, vehicle,
                    selection, stack, player, hand));
        }
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$targetM1(ItemStack stack, Player player, CallbackInfo ci) {
        // Only M1 indicator stacks skip the native setTarget; isM1Indicator decides which stacks
        // count as M1.
        if (!DnvM1IndicatorOrders.isM1Indicator(stack)) return;
        DnvM1IndicatorOrders.setTarget(stack, player);
        ci.cancel();
    }
}
