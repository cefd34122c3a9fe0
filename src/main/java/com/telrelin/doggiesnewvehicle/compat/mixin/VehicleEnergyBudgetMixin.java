/*
 * Gives every VehicleEntity a per-vehicle energy input budget, resolved lazily, and applies it in
 * baseTick. The vehicle's registry id selects a budget from DnvEnergyInputPolicy once, and
 * implementing DnvEnergyInput lets other code read it. When a budget exists, each extractEnergy
 * call that baseTick makes on the inventory is capped by the budget's allowance for the current
 * game time. On the server, non-autonomous vehicles with a budget also charge from the inventory
 * every tick. Vehicles without a budget keep native behaviour.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvAutonomousEnergy;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvEnergyInput;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvEnergyInputBudget;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvEnergyInputPolicy;

import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleEnergyBudgetMixin implements DnvEnergyInput {

    /**
     * A separate flag is needed because null is a valid resolved result meaning no budget, so the
     * field alone cannot tell whether the lookup already ran.
     */
    @Unique
    private boolean dnv$energyPolicyResolved;

    @Unique
    private DnvEnergyInputBudget dnv$energyBudget;

    /**
     * The slice limits the replacement to a constant 20 between the hasEnergyStorage and setEnergy
     * calls, leaving any other 20 in baseTick alone.
     */
    @ModifyConstant(
            method = "baseTick",
            constant = @Constant(intValue = 20),
            slice = @Slice(
                    from = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;hasEnergyStorage()Z"),
                    to = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;setEnergy(I)V")
            ),
            remap = false
    )
    private int dnv$inventoryInterval(int nativeInterval) {
        VehicleEntity vehicle = (VehicleEntity) (Object) this;
        // Example: a server-side vehicle that has a budget and is not DnvAutonomousEnergy gets 1
        // instead of 20, so that step runs each tick. Because the budget lookup is the last test,
        // client and autonomous vehicles never trigger resolution here.
        return !vehicle.level().isClientSide && !(vehicle instanceof DnvAutonomousEnergy) && dnv$energyInputBudget() != null
                ? 1
                : nativeInterval;
    }

    @Override
    public DnvEnergyInputBudget dnv$energyInputBudget() {
        // Resolved on the first call from either side and cached in the instance. A later policy
        // change is not seen by an already resolved vehicle.
        if (!this.dnv$energyPolicyResolved) {
            VehicleEntity vehicle = (VehicleEntity) (Object) this;
            this.dnv$energyBudget = DnvEnergyInputPolicy.forVehicle(EntityType.getKey(vehicle.getType()).toString());
            this.dnv$energyPolicyResolved = true;
        }
        return this.dnv$energyBudget;
    }

    @Redirect(
            method = "baseTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/energy/IEnergyStorage;extractEnergy(IZ)I"
            ),
            remap = false
    )
    private int dnv$chargeInventory(IEnergyStorage inventory, int receive, boolean simulate) {
        VehicleEntity vehicle = (VehicleEntity) (Object) this;
        DnvEnergyInputBudget budget = dnv$energyInputBudget();
        if (budget == null) {
            return inventory.extractEnergy(receive, simulate);
        }

        // With a budget, the client always gets 0 whatever was requested, so only the server moves
        // energy.
        if (vehicle.level().isClientSide) {
            return 0;
        }
        long gameTime = vehicle.level().getGameTime();
        // The requested amount is replaced by the budget's allowance for this game time; the
        // simulate flag passes through unchanged.
        return inventory.extractEnergy(budget.allowance(gameTime, receive), simulate);
    }
}
