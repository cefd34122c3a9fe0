/*
 * Lets an allied apocalypse run the native tracked-engine logic with no driver aboard.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;
import com.telrelin.doggiesnewvehicle.armored.DnvAlliedApocalypseEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = VehicleEngineUtils.class, remap = false)
public abstract class ApocalypseAutonomousDriveMixin {
    /**
     * require and allow both set to 1 pin the injection to exactly one matching store.
     */
    @ModifyVariable(method = "trackEngine", at = @At("STORE"), ordinal = 0,
            require = 1, allow = 1, remap = false)
    private static Entity dnv$autonomousTrackedControl(Entity driver, VehicleEntity vehicle,
                                                          EngineInfo.Track trackEngine) {
        // When the stored driver is null and the vehicle authorises native driving, the vehicle
        // itself stands in as the driver; otherwise the driver is left unchanged.
        return driver == null && vehicle instanceof DnvAlliedApocalypseEntity v && v.nativeDriveAuthorized()
                ? v : driver;
    }
}
