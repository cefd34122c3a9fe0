// Stand-in for NeoForge's IEnergyStorage: a store of energy units that can be extracted from.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Takes up to maxExtract units out (only reports the amount when simulating); returns the amount taken. */
    int extractEnergy(int maxExtract, boolean simulate);
}
