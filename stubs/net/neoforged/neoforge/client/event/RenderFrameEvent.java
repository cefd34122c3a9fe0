// Stand-in for NeoForge's RenderFrameEvent: posted around each rendered frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderFrameEvent extends Event {
    public RenderFrameEvent() {
    }

    public static class Pre extends RenderFrameEvent {
        public Pre() {
        }
    }
}
