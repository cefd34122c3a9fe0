// Stand-in for Superb Warfare's gun sound info: first-person fire sound and vehicle reload cue.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.sounds.SoundEvent;

public class SoundInfo {
    private final SoundEvent fire1P;
    private final int vehicleReloadSoundTime;

    public SoundInfo(SoundEvent fire1P, int vehicleReloadSoundTime) {
        this.fire1P = fire1P;
        this.vehicleReloadSoundTime = vehicleReloadSoundTime;
    }

    public SoundEvent getFire1P() {
        return fire1P;
    }

    public int getVehicleReloadSoundTime() {
        return vehicleReloadSoundTime;
    }
}
