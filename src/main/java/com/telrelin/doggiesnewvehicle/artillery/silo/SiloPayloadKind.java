/*
 * Names the silo payloads. read turns an unknown or null name into IllegalArgumentException
 * carrying the value.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

public enum SiloPayloadKind {
    NUCLEAR,
    DOGEGG;

    public static SiloPayloadKind read(String value) {
        try {
            return valueOf(value);
        } catch (RuntimeException unknown) {
            throw new IllegalArgumentException("Unknown silo payload: " + value, unknown);
        }
    }
}
