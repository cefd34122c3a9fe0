// Stand-in for Superb Warfare's AmmoConsumer: an ammo item a gun loads, counted in the supplier's inventory.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class AmmoConsumer {
    private final ItemStack stack;

    public AmmoConsumer(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack stack() {
        return stack;
    }

    public int count(GunData data, Entity supplier) {
        if (stack.isEmpty() || !(supplier instanceof VehicleEntity vehicle)) return 0;
        if (vehicle.hasCreativeAmmoBoxCached()) return Integer.MAX_VALUE;
        int total = 0;
        for (int i = 0; i < vehicle.getContainerSize(); i++) {
            ItemStack item = vehicle.getItem(i);
            if (!item.isEmpty() && item.getItem() == stack.getItem()) total += item.getCount();
        }
        return total;
    }

    int take(Entity supplier, int amount) {
        if (stack.isEmpty() || !(supplier instanceof VehicleEntity vehicle)) return 0;
        if (vehicle.hasCreativeAmmoBoxCached()) return amount;
        int taken = 0;
        for (int i = 0; i < vehicle.getContainerSize() && taken < amount; i++) {
            ItemStack item = vehicle.getItem(i);
            if (!item.isEmpty() && item.getItem() == stack.getItem()) {
                taken += vehicle.removeItem(i, amount - taken).getCount();
            }
        }
        return taken;
    }
}
