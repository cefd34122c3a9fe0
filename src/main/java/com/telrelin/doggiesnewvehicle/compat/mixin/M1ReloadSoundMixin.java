package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.subdata.Reload;
import com.atsuishio.superbwarfare.event.GunEventHandler;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Targets the reload-sound comparison inside GunEventHandler.gunTick.
 */
@Mixin(value = GunEventHandler.class, remap = false)
public abstract class M1ReloadSoundMixin {

    /**
     * Replaces the reload time used by the first reload-sound comparison in gunTick
     * for the M1 Yunlong; other entities keep the plain reload time.
     */
    @Redirect(
            method = "gunTick(Lnet/minecraft/world/entity/Entity;Lcom/atsuishio/superbwarfare/data/gun/GunData;ZD)V",
            at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/data/gun/subdata/Reload;time()I", ordinal = 0),
            require = 1, allow = 1, remap = false
    )
    private int dnv$reloadSoundComparisonTime(
            Reload reload,
            Entity entity,
            GunData data,
            boolean player,
            double movementTracker
    ) {
        // For every other entity the original reload time is passed through unchanged.
        int elapsed = reload.time();
        if (!(entity instanceof DnvM1YunlongEntity)) {
            return elapsed;
        }

        // The cue is measured against the empty-reload length.
        int fullReload = data.get(GunProp.EMPTY_RELOAD_TIME);
        int absoluteCue = data.get(GunProp.SOUND_INFO).getVehicleReloadSoundTime();

        // A cue of 0 means the last frame before the end of the empty reload;
        // any other cue is kept within 1..(full - 1).
        int vehicleAbsoluteCue = absoluteCue == 0
                ? fullReload - 1
                : Mth.clamp(absoluteCue, 1, fullReload - 1);

        // Returning the complement of the cue makes the comparison fail, so no sound plays while
        // not reloading, at elapsed 0 or 1, or with no reload length.
        if (!data.reloading() || elapsed <= 1 || fullReload <= 0) {
            // The bitwise complement of the cue never equals the cue itself.
            return ~vehicleAbsoluteCue;
        }

        // Very short reloads play the cue on the frame where two ticks remain.
        if (fullReload <= 2 && elapsed == 2) {
            // With a full reload of 2 or less, the clamped cue is returned at elapsed 2 so the
            // comparison matches.
            return vehicleAbsoluteCue;
        }
        return elapsed;
    }
}
