/*
 * Registers a NeoForge attachment type under the "doggiesnewvehicle" namespace that gives each
 * vehicle entity its own DnvVehicleCrewAttachment, built by the holder factory on first access.
 * register must be called with the mod event bus for the deferred entry to exist, and only after
 * that can find read the attachment.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DnvVehicleCrewCapability {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
            "doggiesnewvehicle"
    );
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<DnvVehicleCrewAttachment>> CREW =
            TYPES.register("vehicle_crew_runtime", () -> AttachmentType.builder(holder -> {
                // Only vehicle entities can hold this attachment; any other holder makes the
                // factory throw.
                if (holder instanceof VehicleEntity vehicle) {
                    return new DnvVehicleCrewAttachment(vehicle);
                }
                throw new IllegalArgumentException("Crew runtime requires a vehicle");
            }).build());

    private DnvVehicleCrewCapability() {
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static Optional<DnvVehicleCrewAttachment> find(VehicleEntity vehicle) {
        // getData creates and stores the attachment on first use, so the result is never empty for
        // a vehicle.
        return Optional.of(vehicle.getData(CREW));
    }
}
