// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in the owner's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldownEnds = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = cooldownEnds.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        cooldownEnds.put(item, tickCount + ticks);
    }

    /** Advances one tick and drops cooldowns that are over. */
    public void tick() {
        tickCount++;
        cooldownEnds.values().removeIf(end -> end <= tickCount);
    }
}
