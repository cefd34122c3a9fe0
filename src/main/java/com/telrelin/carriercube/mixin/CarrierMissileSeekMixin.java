/*
 * Changes client-side vehicle missile seeking so that fighter pilots can lock only targets
 * CubePrototype allows. The height-range and friendly-filter calls inside vehicleWeaponSeeking are
 * redirected, and each run first drops a current lock that no longer passes the same filter.
 */
package com.telrelin.carriercube.mixin;

import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.carriercube.CubePrototype;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientEventHandler.class, remap = false)
public abstract class CarrierMissileSeekMixin {
    @Redirect(method = "vehicleWeaponSeeking", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/tools/SeekTool$Builder;heightRange(DD)Lcom/atsuishio/superbwarfare/tools/SeekTool$Builder;"))
    private SeekTool.Builder carrier$targetHeight(SeekTool.Builder query, double behind, double ahead, Player player) {
        return CubePrototype.targetHeight(query, behind, ahead, player);
    }

    @Redirect(method = "vehicleWeaponSeeking", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/tools/SeekTool$Builder;notFriendly()Lcom/atsuishio/superbwarfare/tools/SeekTool$Builder;"))
    private SeekTool.Builder carrier$filterCandidates(SeekTool.Builder query, Player player) {
        // The original friendly filter still applies; the custom predicate only narrows candidates
        // further, and only for fighter pilots.
        query.notFriendly();
        if (CubePrototype.fliesFighter(player)) {
            return query.custom(candidate -> CubePrototype.selectedMissileTarget(player, candidate));
        }
        return query;
    }

    @Inject(method = "vehicleWeaponSeeking", at = @At("HEAD"))
    private void carrier$releaseIneligibleTarget(Player player, CallbackInfo callback) {
        Entity current = ClientEventHandler.lockingEntityVehicle;
        if (CubePrototype.fliesFighter(player) && current != null
            && !CubePrototype.selectedMissileTarget(player, current)) {
            // The cast goes through Object because the mixin class is unrelated to
            // ClientEventHandler at compile time, while at runtime this is the target instance.
            ClientEventHandler handler = (ClientEventHandler) (Object) this;
            handler.seekFailure(player);
        }
    }
}
