// Stand-in for Superb Warfare's TargetEntity: the shooting-range target dummy.
package com.atsuishio.superbwarfare.entity.living;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class TargetEntity extends LivingEntity {
    public TargetEntity(EntityType<? extends TargetEntity> type, Level level) {
        super(type, level);
    }
}
