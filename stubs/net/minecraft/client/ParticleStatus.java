// Stand-in for Minecraft's ParticleStatus: the particle quality option values with their ids.
package net.minecraft.client;

public enum ParticleStatus {
    ALL(0),
    DECREASED(1),
    MINIMAL(2);

    private final int id;

    ParticleStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
