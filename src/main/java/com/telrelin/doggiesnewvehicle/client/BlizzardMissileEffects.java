/*
 * Gives each client-side Blizzard missile a looping rocket-flight sound that follows it. Missiles
 * are registered in a shared static map keyed by entity id when they join a client level. Each
 * client tick starts a registered sound once the camera is within 48 blocks, and drops entries
 * whose missile was removed or changed level. A sound that was playing and then leaves range is
 * finished and forgotten. Each FlightSound moves itself to its missile's position on its own sound
 * ticks.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.init.ModSounds;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardMissile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class BlizzardMissileEffects {
    /**
     * Insertion-ordered map from entity id to sound, shared by joined, tick and reset, and capped
     * at 24 entries by joined.
     */
    private static final Map<Integer, FlightSound> ACTIVE = new LinkedHashMap<>();

    private BlizzardMissileEffects() {
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide
                || !(event.getEntity() instanceof DnvBlizzardMissile missile)) {
            return;
        }
        // If this id already has a sound, the old one is finished and replaced, so one id never
        // holds two sounds.
        FlightSound old = ACTIVE.remove(missile.getId());
        if (old != null) {
            old.finish();
        }
        // Once 24 missiles are tracked, a newly joined missile gets no sound at all; it is not
        // queued for later.
        if (ACTIVE.size() < 24) {
            ACTIVE.put(missile.getId(), new FlightSound(missile));
        }
    }

    /**
     * Every sound is stopped before the map is cleared, so none keeps looping untracked.
     */
    public static void reset() {
        ACTIVE.values().forEach(FlightSound::finish);
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            reset();
            return;
        }
        // While paused, sounds are neither started nor culled.
        if (mc.isPaused()) {
            return;
        }
        Iterator<FlightSound> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            FlightSound sound = iterator.next();
            if (sound.missile.isRemoved() || sound.missile.level() != mc.level) {
                sound.finish();
                // Removing through the iterator is required here; removing from the map inside
                // this loop would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            // Comparing squared distance avoids a square root: 40 blocks gives 1600 ≤ 2304
            // (audible), 50 blocks gives 2500 (not).
            boolean audible = mc.gameRenderer.getMainCamera().getPosition()
                    .distanceToSqr(sound.missile.position()) <= 48.0 * 48.0;
            if (audible && !sound.playing) {
                sound.playing = true;
                mc.getSoundManager().play(sound);
            } else if (!audible && sound.playing) {
                sound.finish();
                iterator.remove();
            }
        }
    }

    private static final class FlightSound extends AbstractTickableSoundInstance {
        private final DnvBlizzardMissile missile;
        private boolean playing;

        FlightSound(DnvBlizzardMissile missile) {
            super(ModSounds.ROCKET_FLY.get(), SoundSource.BLOCKS, RandomSource.create());
            this.missile = missile;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.85f;
            this.pitch = 1.0f;
            // Sets the starting coordinates so the sound begins at the missile rather than at the
            // origin.
            position();
        }

        /**
         * Stops the instance through the sound manager and also marks it stopped itself.
         */
        void finish() {
            Minecraft.getInstance().getSoundManager().stop(this);
            stop();
        }

        private void position() {
            x = missile.getX();
            y = missile.getY();
            z = missile.getZ();
        }

        @Override
        public void tick() {
            // The map entry survives this stop until the client tick handler sees the same
            // condition and removes it.
            if (missile.isRemoved() || missile.level() != Minecraft.getInstance().level) {
                stop();
                return;
            }
            position();
        }
    }
}
