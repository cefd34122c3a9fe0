// Stand-in for Minecraft's FlyingMob: a mob that flies (used in instanceof checks).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
