// Stand-in for Minecraft's entity-section Visibility: whether a section's entities are reachable and ticking.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN,
    TRACKED,
    TICKING;

    public boolean isAccessible() {
        return this != HIDDEN;
    }
}
