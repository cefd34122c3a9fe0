// Stand-in for Superb Warfare's GunEventHandler: per-tick gun state update (reload countdown).
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.init.ModSounds;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class GunEventHandler {
    public static final GunEventHandler INSTANCE = new GunEventHandler();

    private GunEventHandler() {
    }

    /** A reload that reaches the gun's vehicle reload cue plays the reload sound; then the reload counts on. */
    public void gunTick(Entity entity, GunData data, boolean player, double movementTracker) {
        if (data.reloading() && data.reload.time() == data.get(GunProp.SOUND_INFO).getVehicleReloadSoundTime()) {
            entity.level().playSound(null, entity.blockPosition(), ModSounds.VEHICLE_RELOAD.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        data.tick(entity);
    }
}
