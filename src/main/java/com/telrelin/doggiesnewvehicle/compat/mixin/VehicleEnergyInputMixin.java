/*
 * Enforces the vehicle's energy input budget inside VehicleEnergyStorage. When a budget exists,
 * receiveEnergy is refused outright on the client, without storage, or when the vehicle is full.
 * Otherwise its amount is capped at HEAD by the budget's allowance, and the amount actually
 * accepted is reported back through budget.received on return. Writes made while a
 * DnvAutonomousEnergy vehicle reports nativeEnergyMutation bypass the cap and the reporting. For
 * autonomous vehicles, extraction by anything else is blocked in both extractEnergy and
 * canExtract.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.capability.energy.VehicleEnergyStorage;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvAutonomousEnergy;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvEnergyInput;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvEnergyInputBudget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleEnergyStorage.class, remap = false)
public abstract class VehicleEnergyInputMixin {

    @Unique
    private DnvEnergyInputBudget dnv$budget() {
        // The cast relies on every VehicleEntity implementing DnvEnergyInput, which
        // VehicleEnergyBudgetMixin adds.
        return ((DnvEnergyInput) this.getVehicle()).dnv$energyInputBudget();
    }

    @Unique
    private boolean dnv$autonomousInternalWrite() {
        // True only for an autonomous vehicle that currently flags a native mutation, marking the
        // vehicle's own writes.
        return this.getVehicle() instanceof DnvAutonomousEnergy owner && owner.nativeEnergyMutation();
    }

    @Shadow
    protected abstract VehicleEntity getVehicle();

    @Inject(method = "receiveEnergy", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$rejectUnavailableInput(int maxReceive, boolean simulate, CallbackInfoReturnable<Integer> cir) {
        // This refusal does not check for autonomous internal writes, so even those get 0 when the
        // vehicle is on the client, lacks storage or is full.
        if (dnv$budget() != null && (this.getVehicle().level().isClientSide
                || !this.getVehicle().hasEnergyStorage()
                || this.getVehicle().getEnergy() >= this.getVehicle().getMaxEnergy())) {
            cir.setReturnValue(0);
        }
    }

    /**
     * The returned value replaces maxReceive before the native body reads it. Client-side calls
     * with a budget are reduced to 0.
     */
    @ModifyVariable(method = "receiveEnergy", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private int dnv$limitReceive(int maxReceive) {
        DnvEnergyInputBudget budget = dnv$budget();
        if (budget == null || dnv$autonomousInternalWrite()) {
            return maxReceive;
        }
        return this.getVehicle().level().isClientSide
                ? 0
                : budget.allowance(this.getVehicle().level().getGameTime(), maxReceive);
    }

    @Inject(method = "receiveEnergy", at = @At("RETURN"), remap = false)
    private void dnv$received(int maxReceive, boolean simulate, CallbackInfoReturnable<Integer> cir) {
        DnvEnergyInputBudget budget = dnv$budget();
        if (budget == null || dnv$autonomousInternalWrite()) {
            return;
        }
        // Reports the amount the native method actually returned, together with simulate, at the
        // same game time the allowance used.
        budget.received(this.getVehicle().level().getGameTime(), cir.getReturnValueI(), simulate);
    }

    @Inject(method = "extractEnergy", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$excludeAutonomousExport(int maxExtract, boolean simulate, CallbackInfoReturnable<Integer> cir) {
        // Any extraction not flagged as the vehicle's own mutation returns 0 for autonomous
        // vehicles.
        if (this.getVehicle() instanceof DnvAutonomousEnergy && !dnv$autonomousInternalWrite()) {
            cir.setReturnValue(0);
        }
    }

    @Inject(method = "canExtract", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$excludeAutonomousExportCapability(CallbackInfoReturnable<Boolean> cir) {
        // Also reports no extract capability, so callers that check canExtract first see the
        // vehicle as closed.
        if (this.getVehicle() instanceof DnvAutonomousEnergy && !dnv$autonomousInternalWrite()) {
            cir.setReturnValue(false);
        }
    }
}
