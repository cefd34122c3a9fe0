/*
 * Declares the mod's sound events, but registers only one of them, jingzhe_wreck_warning, itself.
 * The other holders are aliases of holders owned by DnvArtillerySounds, so both classes hand out
 * the same instances. SOUND_EVENTS must be attached to the mod event bus for the warning sound to
 * exist.
 */
package com.telrelin.doggiesnewvehicle.init;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    /**
     * Only jingzhe_wreck_warning is registered here; the other holders below are the ones
     * DnvArtillerySounds registers under the same ids, so no id is registered twice.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "doggiesnewvehicle");

    /**
     * Registered inline by DnvArtillerySounds, equivalent to register("cannon_fire_01").
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_FIRE_01 = DnvArtillerySounds.CANNON_FIRE_01;

    /**
     * Same holder as DnvArtillerySounds, so lookups through either class give one sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_ACTIVATE = DnvArtillerySounds.JINGZHE_ACTIVATE;

    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_ATTACK = DnvArtillerySounds.JINGZHE_ATTACK;

    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_IDLE = DnvArtillerySounds.JINGZHE_IDLE;

    /**
     * A fixed-range event is heard up to 24 blocks away whatever the playback volume, unlike
     * variable-range events, whose reach grows with volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JINGZHE_WRECK_WARNING = registerFixed("jingzhe_wreck_warning", 24.0F);

    private static DeferredHolder<SoundEvent, SoundEvent> register(final String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", name)));
    }

    /**
     * The id is built under the doggiesnewvehicle namespace from name. The lambda defers creation
     * until the register fires.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerFixed(final String name, final float range) {
        return SOUND_EVENTS.register(
                name,
                () -> SoundEvent.createFixedRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", name),
                        range));
    }

    private ModSounds() {
    }
}
