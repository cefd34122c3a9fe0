// Stand-in for Superb Warfare's IVehicleInteract: items that act on a vehicle instead of boarding it.
package com.atsuishio.superbwarfare.item;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IVehicleInteract {
    /** What using the item on the vehicle does; the vehicle's interact hands it over. */
    InteractionResult onInteractVehicle(VehicleEntity vehicle, ItemStack stack, Player player, InteractionHand hand);
}
