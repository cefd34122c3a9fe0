// Stand-in for Minecraft's SoundSource: the sound categories the mods play sounds in.
package net.minecraft.sounds;

public enum SoundSource {
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE
}
