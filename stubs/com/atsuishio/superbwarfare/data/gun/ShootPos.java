// Stand-in for Superb Warfare's ShootPos: a gun's muzzle (store) positions.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;

public class ShootPos {
    private final ArrayList<Vec3> positions;
    private final boolean boundUpWithAmmoAmount;

    public ShootPos(ArrayList<Vec3> positions, boolean boundUpWithAmmoAmount) {
        this.positions = positions;
        this.boundUpWithAmmoAmount = boundUpWithAmmoAmount;
    }

    public ArrayList<Vec3> getPositions() {
        return positions;
    }

    public boolean getBoundUpWithAmmoAmount() {
        return boundUpWithAmmoAmount;
    }
}
