/*
 * Runs a launch as a guarded sequence over a Port: check resources, spawn an unarmed candidate,
 * check resources again, and only then debit and arm. A false answer or runtime exception in the
 * first three steps calls discardCandidate, even before anything spawned, and exceptions are
 * rethrown.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

/** Checks resources before and after spawning the unarmed candidate, then debits and arms it. */
public final class SiloLaunchTransaction {
    private SiloLaunchTransaction() {}

    public static boolean execute(Port port) {
        try {
            if (!port.resourcesAvailable()) {
                port.discardCandidate();
                return false;
            }
            if (!port.spawnUnarmed()) {
                port.discardCandidate();
                return false;
            }
            if (!port.resourcesAvailable()) {
                port.discardCandidate();
                return false;
            }
        } catch (RuntimeException spawnFailure) {
            port.discardCandidate();
            throw spawnFailure;
        }
        port.debitAndArm();
        return true;
    }

    public interface Port {
        boolean resourcesAvailable();
        boolean spawnUnarmed();
        void discardCandidate();
        void debitAndArm();
    }
}
