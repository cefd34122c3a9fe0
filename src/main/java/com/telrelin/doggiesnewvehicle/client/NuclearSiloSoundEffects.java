/*
 * Plays the silo's mechanical and idle sounds on the client. Silos joining a client level get an
 * Observer keyed by entity id, up to 64. Each unpaused client tick, each observer reads the silo's
 * phase and animation frame, asks NuclearSoundCues whether a cue start was newly crossed, and then
 * starts or stops sound instances. A mechanical cue sound always replaces the looping idle sound.
 * Both sound instances also stop themselves on tick when their conditions lapse, and the observer
 * recreates the idle one later.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMechanicalTimeline;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearRules;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearSiloEntity;
import com.telrelin.doggiesnewvehicle.artillery.silo.SiloCycle;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class NuclearSiloSoundEffects {
    /**
     * Iterates in insertion order, and ticks remove entries through the iterator.
     */
    private static final Map<Integer, Observer> ACTIVE = new LinkedHashMap<>();

    private NuclearSiloSoundEffects() {
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide
                || !(event.getEntity() instanceof NuclearSiloEntity silo)) return;
        // A silo that joins again replaces its observer, whose sounds are stopped first. Silos
        // beyond 64 get no observer.
        Observer old = ACTIVE.remove(silo.getId());
        if (old != null) old.stop();
        if (ACTIVE.size() < 64) ACTIVE.put(silo.getId(), new Observer(silo));
    }

    public static void reset() {
        ACTIVE.values().forEach(Observer::stop);
        ACTIVE.clear();
    }

    /**
     * Stops all sounds but keeps the observers and their cue memory, so already fired cues do not
     * replay while the idle loop can restart on the next tick.
     */
    public static void reload() {
        ACTIVE.values().forEach(Observer::stop);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player every observer is dropped, e.g. after leaving a world.
        if (minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // While paused, observers are not ticked and sounds are left as they are.
        if (minecraft.isPaused()) {
            return;
        }
        Iterator<Observer> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Observer observer = iterator.next();
            NuclearSiloEntity silo = observer.silo;
            // Observers of removed silos or silos from another level are stopped and dropped
            // together.
            if (silo.isRemoved() || silo.level() != minecraft.level) {
                observer.stop();
                iterator.remove();
            } else {
                observer.tick();
            }
        }
    }

    /**
     * A malformed phase reads as EMPTY, which also clears the cue memory in
     * NuclearSoundCues.observe.
     */
    private static SiloCycle.Phase phase(NuclearSiloEntity silo) {
        try {
            return SiloCycle.Phase.valueOf(
                    silo.visualSnapshot().getString("Phase"));
        } catch (IllegalArgumentException malformed) {
            return SiloCycle.Phase.EMPTY;
        }
    }

    private static float frame(NuclearSiloEntity silo, SiloCycle.Phase phase) {
        CompoundTag state = silo.visualSnapshot();
        // Uses whole game ticks without a partial tick, since this runs once per client tick.
        double remaining = NuclearMechanicalTimeline.remaining(state.getInt("Remaining"),
                state.getLong("Observed"), silo.level().getGameTime(), silo.mechanicsRunning());
        return NuclearMechanicalTimeline.frame(phase, remaining, NuclearRules.DEFAULT);
    }

    /** Per-silo acoustic phase memory. */
    private static final class Observer {
        private final NuclearSiloEntity silo;
        private final NuclearSoundCues cues = new NuclearSoundCues();
        /**
         * The one-shot mechanical sound now playing, or null; idle holds the looping idle sound
         * likewise.
         */
        private MechanicalSound sound;
        private IdleSound idle;

        private Observer(NuclearSiloEntity silo) {
            this.silo = silo;
        }

        private void stopIdle() {
            if (idle != null) {
                // finish marks the instance stopped for its own tick, and the manager stop ends
                // playback at once.
                idle.finish();
                Minecraft.getInstance().getSoundManager().stop(idle);
                idle = null;
            }
        }

        private void stop() {
            stopIdle();
            if (sound != null) {
                sound.finish();
                Minecraft.getInstance().getSoundManager().stop(sound);
                sound = null;
            }
        }

        private void tick() {
            SiloCycle.Phase phase = phase(silo);
            float frame = NuclearSiloSoundEffects.frame(silo, phase);
            // Cues are observed before the range and running checks, so cue memory keeps advancing
            // while the player is away, and a start crossed out of range is not played on return.
            NuclearSoundCues.Cue cue = cues.observe(phase, frame);
            Minecraft minecraft = Minecraft.getInstance();
            if (!silo.mechanicsRunning() || silo.distanceToSqr(minecraft.player) > 64.0D * 64.0D) {
                stop();
                return;
            }
            // Ends the mechanical sound once the frame leaves its cue window.
            if (sound != null && !sound.cue.active(phase, frame)) stop();
            // A newly crossed cue replaces whatever is playing, idle included.
            if (cue != null) {
                stop();
                sound = new MechanicalSound(silo, cue);
                minecraft.getSoundManager().play(sound);
            }
            if (sound == null && shouldIdle(silo, phase)) {
                // The idle loop is started again only if none exists or it has stopped itself.
                if (idle == null || idle.isStopped()) {
                    stopIdle();
                    idle = new IdleSound(silo);
                    minecraft.getSoundManager().play(idle);
                }
            } else {
                stopIdle();
            }
        }
    }

    private static boolean shouldIdle(NuclearSiloEntity silo, SiloCycle.Phase phase) {
        // Idle plays only for a running, powered silo that is EMPTY, RELOADING or READY.
        return !silo.isRemoved() && silo.mechanicsRunning() && silo.getEnergy() > 0
                && (phase == SiloCycle.Phase.EMPTY
                || phase == SiloCycle.Phase.RELOADING
                || phase == SiloCycle.Phase.READY);
    }

    private static final class IdleSound extends AbstractTickableSoundInstance {
        private final NuclearSiloEntity silo;

        private IdleSound(NuclearSiloEntity silo) {
            super(DnvArtillerySounds.JINGZHE_IDLE.get(), SoundSource.BLOCKS, RandomSource.create());
            this.silo = silo;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.65f;
            this.pitch = 1f;
            // Linear attenuation, with the position fixed at the silo's spot when created.
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = silo.getX();
            this.y = silo.getY();
            this.z = silo.getZ();
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            // Stops itself out of range, in another level or once idling no longer applies; the
            // observer makes a new one later.
            if (minecraft.player == null || minecraft.level != silo.level()
                    || silo.distanceToSqr(minecraft.player) > 64.0D * 64.0D
                    || !NuclearSiloSoundEffects.shouldIdle(silo, phase(silo))) stop();
        }

        private void finish() {
            stop();
        }
    }

    private static final class MechanicalSound extends AbstractTickableSoundInstance {
        private final NuclearSiloEntity silo;
        private final NuclearSoundCues.Cue cue;

        private MechanicalSound(NuclearSiloEntity silo, NuclearSoundCues.Cue cue) {
            super(cueEvent(cue), SoundSource.BLOCKS, RandomSource.create());
            this.silo = silo;
            this.cue = cue;
            this.looping = false;
            this.volume = 1f;
            this.pitch = 1f;
            this.x = silo.getX();
            this.y = silo.getY();
            this.z = silo.getZ();
        }

        private static SoundEvent cueEvent(NuclearSoundCues.Cue cue) {
            return switch (cue) {
                case TURNTABLE -> DnvArtillerySounds.NUCLEAR_TURNTABLE.get();
                case COVER -> DnvArtillerySounds.NUCLEAR_COVER.get();
                case LIFT -> DnvArtillerySounds.NUCLEAR_LIFT.get();
            };
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            SiloCycle.Phase phase = NuclearSiloSoundEffects.phase(silo);
            // Stops itself on the same conditions the observer checks, so it ends even between
            // observer ticks.
            if (minecraft.player == null || minecraft.level != silo.level() || silo.isRemoved()
                    || !silo.mechanicsRunning()
                    || silo.distanceToSqr(minecraft.player) > 64.0D * 64.0D
                    || !cue.active(phase, NuclearSiloSoundEffects.frame(silo, phase))) stop();
        }

        private void finish() {
            stop();
        }
    }
}
