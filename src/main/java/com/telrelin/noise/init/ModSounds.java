/*
 * Registers fixed-range sound events for the vehicle's weapons, engine and voice lines in a
 * deferred register under the noise namespace. Every entry goes through registerFixedRange. Voice
 * lines go through voice first, which prefixes the name and applies the shared voice range.
 */
package com.telrelin.noise.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * One audible range for every voice line, so changing it moves all of them at once while the
     * weapon and engine ranges stay as set below.
     */
    private static final float VOICE_RANGE = 48.0f;
    /**
     * Must stay declared above the holder fields: static fields initialize in text order, and each
     * holder calls SOUNDS.register, which would hit a null SOUNDS if this field came later.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "noise");

    /**
     * A fixed-range event reaches a set distance instead of one scaled by playback volume, so
     * these ranges, from 25 for the autocannon up to 96 for the engine, are the hearing limits.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_AUTOCANNON_FIRE =
            registerFixedRange("storm_autocannon_fire", 25.0f);

    public static final DeferredHolder<SoundEvent, SoundEvent> MAIN_FIRE =
            registerFixedRange("main_fire", 64.0f);

    public static final DeferredHolder<SoundEvent, SoundEvent> DROP_RIG_ENGINE =
            registerFixedRange("drop_rig_engine", 96.0f);

    /**
     * Each name becomes voice_ plus the name; for example idle_01 registers as noise:voice_idle_01
     * with a range of 48. Names must stay unique across the whole register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_IDLE_01 = voice("idle_01");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_IDLE_02 = voice("idle_02");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_IDLE_03 = voice("idle_03");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_IDLE_04 = voice("idle_04");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_READY_FOR_BATTLE = voice("ready_for_battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_ATTACK = voice("attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_DESTROY = voice("destroy");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_TERMINATE = voice("terminate");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_FOCUS_ON_TARGET = voice("focus_on_target");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_RESETTING = voice("resetting");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_MOVING = voice("moving");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_DESTINATION_SET = voice("destination_set");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_I_MOVE = voice("i_move");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_ENEMY_OUT_OF_RANGE = voice("enemy_out_of_range");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_TARGET_ACQUIRED = voice("target_acquired");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_SET_TO_KILL = voice("set_to_kill");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_ENEMY_ENGAGED = voice("enemy_engaged");

    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_HELLO = voice("hello");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_I_AM_READY = voice("i_am_ready");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_SYSTEMS_ONLINE = voice("systems_online");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_RECEIVING_DAMAGE = voice("receiving_damage");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_UNDER_ATTACK = voice("under_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_SYSTEMS_DAMAGED = voice("systems_damaged");

    private ModSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> voice(String name) {
        return registerFixedRange("voice_" + name, VOICE_RANGE);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> registerFixedRange(String name, float range) {
        // The supplier captures name and range and builds the event only when the register fires.
        // Its resource location uses the same noise namespace as SOUNDS, so the registry id and
        // the event's location agree.
        return SOUNDS.register(name, () -> SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath("noise", name),
                range));
    }
}
