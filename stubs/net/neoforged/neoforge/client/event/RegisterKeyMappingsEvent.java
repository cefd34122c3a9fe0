// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod-bus event where key bindings are registered.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
    }
}
