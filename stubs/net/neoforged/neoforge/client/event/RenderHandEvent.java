// Stand-in for NeoForge's RenderHandEvent: a first-person hand is about to render; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    public RenderHandEvent() {
    }
}
