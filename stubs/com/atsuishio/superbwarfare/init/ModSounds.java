// Stand-in for Superb Warfare's ModSounds: the sound events the mods refer to.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "superbwarfare");

    public static final DeferredHolder<SoundEvent, SoundEvent> OPEN = sound("open");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_FLY = sound("rocket_fly");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_STRIKE = sound("vehicle_strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_RELOAD = sound("vehicle_reload");

    private ModSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return REGISTRY.register(name,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("superbwarfare", name)));
    }
}
