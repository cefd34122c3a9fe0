/*
 * Plays the mothership's idle and propulsion loops by ticking one shared
 * DnvVehicleLoopSoundManager from the client. It is built on the first tick rather than at class
 * load, so the MothershipSounds entries are read only then.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.boss.MothershipSounds;
import com.telrelin.doggiesnewvehicle.client.DnvVehicleLoopSoundManager;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

public final class MothershipSoundManager {
    private static DnvVehicleLoopSoundManager<DnvMothershipEntity> loops;

    private MothershipSoundManager() {}

    public static void tick() {
        if (loops == null) {
            // Loops play only for ships that are alive, not removed, not wrecked and above zero
            // health, with their loudness driven by renderThrottle.
            loops = new DnvVehicleLoopSoundManager<>(DnvMothershipEntity.class, 13,
                    MothershipSounds.IDLE.get(),
                    MothershipSounds.PROPULSION.get(),
                    null,
                    ship -> ship.isAlive() && !ship.isRemoved()
                            && !ship.isWreck() && ship.getHealth() > 0.0f,
                    DnvMothershipEntity::renderThrottle,
                    96.0D,
                    112.0D,
                    true);
        }
        loops.tick();
    }
}
