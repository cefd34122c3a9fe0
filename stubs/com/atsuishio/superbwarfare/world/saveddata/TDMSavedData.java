// Stand-in for Superb Warfare's TDMSavedData: team-deathmatch mode flag (off here).
package com.atsuishio.superbwarfare.world.saveddata;

import net.minecraft.world.entity.Entity;

public class TDMSavedData {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean enabledTDM(Entity entity) {
            return false;
        }
    }
}
