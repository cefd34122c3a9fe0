/*
 * Registers fixed-range sound events in the "silent_heaven" namespace: one autocannon firing sound
 * and a set of voice lines. A fixed-range event keeps the same audible distance whatever volume it
 * is played at. Every voice line goes through voice(), which adds a "voice_" prefix and the shared
 * voice range, and all events go through registerFixedRange. Each SoundEvent is built only when
 * the deferred register fires.
 */
package com.telrelin.silentheaven.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Audible distance in blocks shared by every voice line.
     */
    private static final float VOICE_RANGE = 48.0F;

    /**
     * Must stay above the holders: static fields initialize in text order, and each holder below
     * calls SOUNDS.register during initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "silent_heaven");

    /**
     * Firing sound carries 25 blocks, about half the range of the voice lines.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_AUTOCANNON_FIRE = registerFixedRange("storm_autocannon_fire", 25.0F);

    // SilentHeaven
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

    /**
     * For example, voice("attack") registers "voice_attack", giving the event location
     * silent_heaven:voice_attack with a range of 48.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> voice(String name) {
        return registerFixedRange("voice_" + name, VOICE_RANGE);
    }

    /**
     * The same name serves as the registry key and as the path of the event's own location. Both
     * use the "silent_heaven" namespace, so the two identifiers agree. The lambda captures name
     * and range and builds the event only when registration runs.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerFixedRange(String name, float range) {
        return SOUNDS.register(name, () -> SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath("silent_heaven", name),
                range
        ));
    }

    private ModSounds() {
    }
}
