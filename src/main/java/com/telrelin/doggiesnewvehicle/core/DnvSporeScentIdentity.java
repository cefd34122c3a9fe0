/*
 * Identifies one specific entity by requiring both its exact class name and its registry id to
 * match, compared as plain strings.
 */
package com.telrelin.doggiesnewvehicle.core;

public final class DnvSporeScentIdentity {
    private DnvSporeScentIdentity() {}

    public static boolean matches(String className, String registryId) {
        return "com.Harbinger.Spore.Sentities.Utility.ScentEntity".equals(className)
                && "spore:scent".equals(registryId);
    }
}
