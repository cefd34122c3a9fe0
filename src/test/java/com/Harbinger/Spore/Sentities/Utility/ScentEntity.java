package com.Harbinger.Spore.Sentities.Utility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Test fixture: a plain (neither living nor vehicle) entity under the class name that, registered
 * as spore:scent, the mods treat as a spore scent.
 */
public class ScentEntity extends Entity {
    public ScentEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
