// Stand-in for NeoForge's FMLClientSetupEvent: client mod-bus setup event; queued work runs at once.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {
    }

    public void enqueueWork(Runnable work) {
        work.run();
    }
}
