package com.telrelin.doggiesnewvehicle.api;

import net.minecraft.world.entity.player.Player;

/** Vehicle mode switch requested by a player; returns whether the mode change was applied. */
public interface DnvVehicleModeSwitch {
    /**
     * Returns true only when the mode change was applied.
     */
    boolean requestMode(Player player);
}
