// Stand-in for NeoForge's ModContainer: one loaded mod with its id and its own mod event bus; creating one marks the id loaded in ModList.
package net.neoforged.fml;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(String modId) {
        this.modId = modId;
        ModList.get().mods.put(modId, this);
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
