package com.telrelin.doggiesnewvehicle.artillery.energy;

/** Supplies the energy input budget of this entity. */
public interface DnvEnergyInput
{
    /**
     * Returns the per-tick cap on energy this entity accepts.
     */
    DnvEnergyInputBudget dnv$energyInputBudget();
}
