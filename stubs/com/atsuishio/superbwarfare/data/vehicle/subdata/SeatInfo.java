// Stand-in for Superb Warfare's SeatInfo: one seat's position, orientation, aim limits and weapons.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public class SeatInfo {
    private Vec3 position = Vec3.ZERO;
    private float orientation = 0;
    private float minYaw = -180;
    private float maxYaw = 180;
    private float minPitch = -90;
    private float maxPitch = 90;
    private final List<String> weapons = new ArrayList<>();

    public SeatInfo() {
    }

    public SeatInfo(JsonObject json) {
        if (json.has("Position")) {
            JsonArray p = json.getAsJsonArray("Position");
            position = new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
        }
        if (json.has("Orientation")) orientation = json.get("Orientation").getAsFloat();
        if (json.has("MinYaw")) minYaw = json.get("MinYaw").getAsFloat();
        if (json.has("MaxYaw")) maxYaw = json.get("MaxYaw").getAsFloat();
        if (json.has("MinPitch")) minPitch = json.get("MinPitch").getAsFloat();
        if (json.has("MaxPitch")) maxPitch = json.get("MaxPitch").getAsFloat();
        if (json.has("Weapons")) {
            for (JsonElement weapon : json.getAsJsonArray("Weapons")) weapons.add(weapon.getAsString());
        }
    }

    public List<String> weapons() {
        return weapons;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getOrientation() {
        return orientation;
    }

    public float getMinYaw() {
        return minYaw;
    }

    public float getMaxYaw() {
        return maxYaw;
    }

    public float getMinPitch() {
        return minPitch;
    }

    public float getMaxPitch() {
        return maxPitch;
    }
}
