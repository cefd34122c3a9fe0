// Stand-in for Superb Warfare's RegisterContainersEvent: collects the vehicle types offered as container crates.
package com.atsuishio.superbwarfare.api.event;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class RegisterContainersEvent extends Event {
    private final List<Supplier<? extends EntityType<?>>> containers = new ArrayList<>();

    public void add(Supplier<? extends EntityType<?>> type) {
        containers.add(type);
    }

}
