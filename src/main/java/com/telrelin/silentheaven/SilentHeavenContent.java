/*
 * Attaches the silent heaven entity, item and sound deferred registers to the given mod event bus
 * so their entries are registered when the game builds its registries.
 */
package com.telrelin.silentheaven;

import com.telrelin.silentheaven.init.ModEntities;
import com.telrelin.silentheaven.init.ModItems;
import com.telrelin.silentheaven.init.ModSounds;

import net.neoforged.bus.api.IEventBus;

public final class SilentHeavenContent {
    public static final String ASSET_NAMESPACE = "silent_heaven";

    public static void register(IEventBus modBus) {
        ModEntities.ENTITY_TYPES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
    }

    private SilentHeavenContent() {
    }
}
