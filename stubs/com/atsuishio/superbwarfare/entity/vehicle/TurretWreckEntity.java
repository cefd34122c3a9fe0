// Stand-in for Superb Warfare's TurretWreckEntity: the detached wreck of a destroyed turret.
package com.atsuishio.superbwarfare.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class TurretWreckEntity extends Entity {
    private final List<ItemStack> loot = new ArrayList<>();

    public TurretWreckEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The wreck falls and lies where it lands. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
    }

    /** Drops the wreck's loot and removes it. */
    public void generateWreckageLoot() {
        if (level().isClientSide) return;
        for (ItemStack stack : loot) spawnAtLocation(stack);
        loot.clear();
        discard();
    }
}
