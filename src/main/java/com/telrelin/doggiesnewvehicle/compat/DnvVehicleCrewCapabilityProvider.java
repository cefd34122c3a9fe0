/*
 * Gives each vehicle one crew attachment and exposes it only under the crew capability, answering
 * every other capability with an empty optional.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public final class DnvVehicleCrewCapabilityProvider implements ICapabilityProvider {
    private final DnvVehicleCrewAttachment attachment;
    private final LazyOptional<DnvVehicleCrewAttachment> optional;

    public DnvVehicleCrewCapabilityProvider(VehicleEntity vehicle) {
        this.attachment = new DnvVehicleCrewAttachment(vehicle);
        // The optional wraps the single attachment built above, so every lookup yields that same
        // instance.
        this.optional = LazyOptional.of(() -> this.attachment);
    }

    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        // The capability is matched by reference; cast() only retypes the shared optional.
        return capability == DnvVehicleCrewCapability.CAPABILITY ? this.optional.cast() : LazyOptional.empty();
    }

    /**
     * Clears the attachment first, then invalidates the optional so it no longer holds a value.
     */
    public void invalidate() {
        this.attachment.clearOnUnload();
        this.optional.invalidate();
    }
}
