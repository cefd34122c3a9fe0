// Stand-in for Superb Warfare's SeekWeaponInfo: the lock-on range of a guided weapon.
package com.atsuishio.superbwarfare.data.gun;

public class SeekWeaponInfo {
    private final double seekRange;

    public SeekWeaponInfo(double seekRange) {
        this.seekRange = seekRange;
    }

    public double getSeekRange() {
        return seekRange;
    }
}
