// Stand-in for Superb Warfare's DestroyInfo: how a destroyed vehicle explodes.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public class DestroyInfo {
    public float explodeDamage = 0;
    public float explodeRadius = 0;
    public boolean explodeBlocks = false;

    public DestroyInfo() {
    }

    public DestroyInfo(float explodeDamage, float explodeRadius, boolean explodeBlocks) {
        this.explodeDamage = explodeDamage;
        this.explodeRadius = explodeRadius;
        this.explodeBlocks = explodeBlocks;
    }
}
