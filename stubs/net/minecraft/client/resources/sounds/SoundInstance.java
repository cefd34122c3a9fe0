// Stand-in for Minecraft's SoundInstance: a playing sound's event, category, position and attenuation.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    default boolean canStartSilent() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
