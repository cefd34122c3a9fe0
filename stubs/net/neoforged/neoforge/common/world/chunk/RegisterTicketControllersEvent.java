// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event that enables ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    private static final List<TicketController> CONTROLLERS = new ArrayList<>();

    public RegisterTicketControllersEvent() {
    }

    public void register(TicketController controller) {
        synchronized (CONTROLLERS) {
            if (!controller.registered) {
                controller.registered = true;
                CONTROLLERS.add(controller);
            }
        }
    }

    /** Every controller registered so far, for a host that validates tickets or asks what is forced. */
    public static List<TicketController> getControllers() {
        synchronized (CONTROLLERS) {
            return Collections.unmodifiableList(new ArrayList<>(CONTROLLERS));
        }
    }
}
