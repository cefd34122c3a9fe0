// Stand-in for Superb Warfare's SeekInfo: an auto-aiming vehicle's target search settings.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.google.gson.JsonObject;

public class SeekInfo {
    private double minSeekRange = 0;
    private double maxSeekRange = 64;
    private double minTargetSize = 0;
    private int seekEnergyCost = 0;
    private int seekIterative = 1;
    private int changeTargetTime = 100;

    public SeekInfo() {
    }

    public SeekInfo(JsonObject json) {
        if (json.has("MinSeekRange")) minSeekRange = json.get("MinSeekRange").getAsDouble();
        if (json.has("MaxSeekRange")) maxSeekRange = json.get("MaxSeekRange").getAsDouble();
        if (json.has("MinTargetSize")) minTargetSize = json.get("MinTargetSize").getAsDouble();
        if (json.has("SeekEnergyCost")) seekEnergyCost = json.get("SeekEnergyCost").getAsInt();
        if (json.has("SeekIterative")) seekIterative = json.get("SeekIterative").getAsInt();
        if (json.has("ChangeTargetTime")) changeTargetTime = json.get("ChangeTargetTime").getAsInt();
    }

    public double getMinSeekRange() {
        return minSeekRange;
    }

    public double getMaxSeekRange() {
        return maxSeekRange;
    }

    public double getMinTargetSize() {
        return minTargetSize;
    }

    public int getSeekEnergyCost() {
        return seekEnergyCost;
    }

    public int getSeekIterative() {
        return seekIterative;
    }

    public int getChangeTargetTime() {
        return changeTargetTime;
    }
}
