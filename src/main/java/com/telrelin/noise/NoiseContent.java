/*
 * Holds the asset namespace used to build resource paths, and registers the entity, item and sound
 * registers on the mod event bus in a single call.
 */
package com.telrelin.noise;

import com.telrelin.noise.init.ModEntities;
import com.telrelin.noise.init.ModItems;
import com.telrelin.noise.init.ModSounds;

import net.neoforged.bus.api.IEventBus;

public final class NoiseContent {
    public static final String ASSET_NAMESPACE = "noise";

    public static void register(IEventBus modBus) {
        ModEntities.ENTITY_TYPES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
    }

    private NoiseContent() {
    }
}
