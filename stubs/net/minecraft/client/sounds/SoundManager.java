// Stand-in for Minecraft's SoundManager: tracks which sound instances are playing; plays no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            return;
        }
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** The sounds playing now, for the host to show. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Ticks the playing tickable sounds and drops stopped ones, as the client sound engine does each tick. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            }
        }
    }
}
