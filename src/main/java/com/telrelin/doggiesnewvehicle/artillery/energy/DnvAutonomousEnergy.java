/*
 * Declares one boolean query, nativeEnergyMutation, for implementing types to answer.
 */
package com.telrelin.doggiesnewvehicle.artillery.energy;

public interface DnvAutonomousEnergy
{
    boolean nativeEnergyMutation();
}
