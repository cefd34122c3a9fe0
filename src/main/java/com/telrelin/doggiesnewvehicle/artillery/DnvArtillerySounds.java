/*
 * Registers the mod's artillery sound events in the game's sound-event registry under the
 * "doggiesnewvehicle" namespace. Each sound is exposed as a holder that resolves once registration
 * has run. Most sounds use a fixed hearing range in blocks, so they reach the same distance at any
 * volume. A few use the variable form, whose reach grows with the volume they are played at. Every
 * holder comes from the one SOUND_EVENTS register, which other classes also add entries to.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DnvArtillerySounds {

    /**
     * Declared before every holder because static fields initialize from top to bottom, and the
     * helper calls below read SOUND_EVENTS; moved lower, it would still be null when they run.
     * Entries exist only after this register is attached to the mod event bus and registration
     * runs, so calling get() on a holder before then fails.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "doggiesnewvehicle");

    /**
     * Built inline with the same variable-range factory that register uses, so its id path equals
     * its registry name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_FIRE_01 = SOUND_EVENTS.register(
            "cannon_fire_01",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "cannon_fire_01"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> M1_CANNON_FIRE = register("m1_cannon_fire");
    /**
     * The float is the fixed hearing distance in blocks: this sound is heard up to 48 blocks away
     * at whatever volume it is played.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD_FIRE = registerFixed("blizzard_fire", 48.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD_HOVER = registerFixed("blizzard_hover", 24.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD_IDLE = registerFixed("blizzard_idle", 24.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD_LASER = registerFixed("blizzard_laser", 80.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD_CHARGE = registerFixed("blizzard_charge", 32.0F);

    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_READY = registerFixed("nuclear_ready", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_READY_VOICE = register("nuclear_ready_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_SIREN = registerFixed("nuclear_siren", 128.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_LAUNCH = registerFixed("nuclear_launch", 256.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_EXPLOSION = registerFixed("nuclear_explosion", 256.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_TURNTABLE = registerFixed("nuclear_turntable", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_COVER = registerFixed("nuclear_cover", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_LIFT = registerFixed("nuclear_lift", 64.0F);

    public static final DeferredHolder<SoundEvent, SoundEvent> DOGEGG_EXTEND = registerFixed("dogegg_extend", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> DOGEGG_READY = registerFixed("dogegg_ready", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> DOGEGG_LAUNCH = registerFixed("dogegg_launch", 128.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> DOGEGG_IMPACT = registerFixed("dogegg_impact", 128.0F);

    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_ACTIVATE = register("jingzhe_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_ATTACK = registerFixed("jingzhe_attack", 48.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_IDLE = registerFixed("jingzhe_idle", 16.0F);

    /**
     * Variable-range sound whose id path is taken from the registry name, so the sound key and the
     * registry key always match.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", name)));
    }

    /**
     * Same as register but fixed-range; range is passed through as given, with no check that it is
     * positive.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerFixed(String name, float range) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", name), range));
    }

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private DnvArtillerySounds() {
    }
}
