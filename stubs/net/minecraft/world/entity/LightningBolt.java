// Stand-in for Minecraft's LightningBolt: a short-lived bolt entity, optionally only visual.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.noCulling = true;
    }

    /**
     * Only stored here; Minecraft then skips fire and damage.
     */
    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        life--;
        if (life < 0 && !level().isClientSide) {
            discard();
        }
    }
}
