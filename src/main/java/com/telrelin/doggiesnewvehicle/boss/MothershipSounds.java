/*
 * Registers eleven mothership sound events through a DeferredRegister, each with a fixed audible
 * range chosen from its path. It also exports volumes, ranges and a pitch for the code that plays
 * them. stopDoomsday sends stop packets to every player in the ship's level for five of the
 * Doomsday phase cues.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registered mothership sound events with fixed ranges, and a Doomsday phase stopper. */
public final class MothershipSounds {
    /** Range of every Doomsday phase cue, including the blast. */
    public static final int DOOMSDAY_RANGE = 256;
    /**
     * The Doomsday volume is nearly double the lock volume.
     */
    public static final float LOCK_VOLUME = 1.6F;
    public static final float DOOMSDAY_VOLUME = 3.0F;
    /**
     * The abort cue plays at the lock cue's volume.
     */
    public static final float ABORT_VOLUME = LOCK_VOLUME;
    /** Range of the weapon firing cues. */
    public static final int WEAPON_RANGE = 192;
    /**
     * The weapon cues are quieter than the Doomsday cues but keep the full weapon range.
     */
    public static final float AUTOCANNON_VOLUME = 0.4F;
    public static final float ROCKET_VOLUME = 0.7F;
    public static final float LASER_VOLUME = 0.65F;
    /** Half the weapon range, for the idle and propulsion cues. */
    public static final int IDLE_RANGE = WEAPON_RANGE / 2;
    /**
     * Pitch applied to the lock cue.
     */
    public static final float LOCK_PITCH = 0.82F;

    /**
     * Ids use the dnv_mothership namespace, and the same literal must appear in stopDoomsday and
     * register for the stop packets to match.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "dnv_mothership");

    /**
     * Each holder resolves to its event only after SOUNDS has been registered.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LOCK = register("lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = register("charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE = register("fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> COOL = register("cool");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABORT = register("abort");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST = register("blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> IDLE = register("idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROPULSION = register("propulsion");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOCANNON_FIRE = register("autocannon_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_FIRE = register("rocket_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_FIRE = register("laser_fire");

    private MothershipSounds() {}

    /** Stops the Doomsday phase cues for every player in the ship's level. */
    public static void stopDoomsday(Entity source) {
        // Off a server level, nothing is sent.
        if (!(source.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            // Blast isn't in this list, so a playing blast keeps sounding. The stop targets only
            // sounds played in the HOSTILE source.
            for (String phase : List.of("lock", "charge", "fire", "cool", "abort")) {
                player.connection.send(new ClientboundStopSoundPacket(
                        ResourceLocation.fromNamespaceAndPath("dnv_mothership", phase), SoundSource.HOSTILE));
            }
        }
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        return SOUNDS.register(path, () -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dnv_mothership", path);
            // Phase cues and the blast get 256, idle and propulsion 96; every other path,
            // currently the three weapon cues, gets 192.
            float range = switch (path) {
                case "lock", "charge", "fire", "cool", "abort", "blast" -> DOOMSDAY_RANGE;
                case "idle", "propulsion" -> IDLE_RANGE;
                default -> WEAPON_RANGE;
            };
            // A fixed-range event takes its hearing distance from this range rather than from the
            // playing volume.
            return SoundEvent.createFixedRangeEvent(id, range);
        });
    }
}
