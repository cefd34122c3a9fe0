// Stand-in for NeoForge's FMLCommonSetupEvent: mod-bus setup event; fired once after registration.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {
    }
}
