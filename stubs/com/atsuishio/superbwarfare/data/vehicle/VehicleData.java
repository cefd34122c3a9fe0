// Stand-in for Superb Warfare's vehicle data: the per-type vehicle JSON (resource data/<ns>/sbw/vehicles/<path>.json), after LoadingJsonEvent.
package com.atsuishio.superbwarfare.data.vehicle;

import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.atsuishio.superbwarfare.data.vehicle.subdata.DestroyInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys read: MaxHealth, MaxEnergy, Mass, Gravity, EngineType, ContainerSize, TurretControllerIndex,
 * PassengerWeaponStationControllerIndex, TurretTurnSpeed [pitch, yaw] (degrees per tick), TurretMinPitch,
 * TurretMaxPitch, TurretMinYaw, TurretMaxYaw, Seats [SeatInfo], Weapons {name: gun JSON}, SeekInfo {..},
 * OBB [{Part, Position [x,y,z], Size [half x,y,z]}], TerrainCompat [[x,y,z]], DestroyInfo {ExplodeDamage, ExplodeRadius}.
 */
public class VehicleData {
    private static final Map<String, VehicleData> CACHE = new ConcurrentHashMap<>();
    public static final VehicleData EMPTY = new VehicleData("", new JsonObject());

    private final String id;
    private final JsonObject json;
    private final Computed computed;
    private SeekInfo seekInfo;

    public VehicleData(String id, JsonObject json) {
        this.id = id;
        this.json = json;
        this.computed = new Computed();
    }

    public static VehicleData of(String id) {
        if (id == null || id.isEmpty()) return EMPTY;
        return CACHE.computeIfAbsent(id, VehicleData::load);
    }

    private static VehicleData load(String id) {
        int colon = id.indexOf(':');
        String path = "/data/" + id.substring(0, colon) + "/sbw/vehicles/" + id.substring(colon + 1) + ".json";
        String text = "{}";
        try (InputStream in = VehicleData.class.getResourceAsStream(path)) {
            if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        LoadingJsonEvent event = new LoadingJsonEvent(id, text);
        NeoForge.EVENT_BUS.post(event);
        JsonElement parsed = JsonParser.parseString(event.getJsonStr());
        return new VehicleData(id, parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
    }

    public Computed compute() {
        return computed;
    }

    private double number(String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    private static Vec3 vec(JsonArray array) {
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    public class Computed {
        public float getMaxHealth() {
            return (float) number("MaxHealth", 50);
        }

        public int getMaxEnergy() {
            return (int) number("MaxEnergy", 0);
        }

        public double getMass() {
            return number("Mass", 1);
        }

        public double getGravity() {
            return number("Gravity", 0.08);
        }

        public int getContainerSize() {
            return (int) number("ContainerSize", 0);
        }

        public int getTurretControllerIndex() {
            return (int) number("TurretControllerIndex", 0);
        }

        public int getPassengerWeaponStationControllerIndex() {
            return (int) number("PassengerWeaponStationControllerIndex", -1);
        }

        public float getTurretTurnXSpeed() {
            return json.has("TurretTurnSpeed") ? json.getAsJsonArray("TurretTurnSpeed").get(0).getAsFloat() : 10;
        }

        public float getTurretTurnYSpeed() {
            return json.has("TurretTurnSpeed") ? json.getAsJsonArray("TurretTurnSpeed").get(1).getAsFloat() : 10;
        }

        public float getTurretMinPitch() {
            return (float) number("TurretMinPitch", -90);
        }

        public float getTurretMaxPitch() {
            return (float) number("TurretMaxPitch", 90);
        }

        public float getTurretMinYaw() {
            return (float) number("TurretMinYaw", -180);
        }

        public float getTurretMaxYaw() {
            return (float) number("TurretMaxYaw", 180);
        }

        public EngineType getEngineType() {
            return json.has("EngineType") ? EngineType.valueOf(json.get("EngineType").getAsString()) : EngineType.EMPTY;
        }

        public List<SeatInfo> seats() {
            List<SeatInfo> seats = new ArrayList<>();
            if (json.has("Seats")) {
                for (JsonElement element : json.getAsJsonArray("Seats")) {
                    seats.add(element.isJsonObject() ? new SeatInfo(element.getAsJsonObject()) : null);
                }
            }
            return seats;
        }

        public Map<String, JsonObject> weapons() {
            Map<String, JsonObject> weapons = new LinkedHashMap<>();
            if (json.has("Weapons")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("Weapons").entrySet()) {
                    weapons.put(entry.getKey(), entry.getValue().getAsJsonObject());
                }
            }
            return weapons;
        }

        /** The same instance on every call, null when the data has none. */
        public SeekInfo getSeekInfo() {
            if (seekInfo == null && json.has("SeekInfo")) seekInfo = new SeekInfo(json.getAsJsonObject("SeekInfo"));
            return seekInfo;
        }

        public List<OBBInfo> getOBBInfo() {
            List<OBBInfo> boxes = new ArrayList<>();
            if (json.has("OBB")) {
                for (JsonElement element : json.getAsJsonArray("OBB")) {
                    JsonObject box = element.getAsJsonObject();
                    OBBInfo info = new OBBInfo();
                    if (box.has("Part")) info.setPart(OBB.Part.valueOf(box.get("Part").getAsString()));
                    if (box.has("Position")) info.setPosition(vec(box.getAsJsonArray("Position")));
                    if (box.has("Size")) info.setSize(vec(box.getAsJsonArray("Size")));
                    boxes.add(info);
                }
            }
            return boxes;
        }

        public List<Vec3> getTerrainCompat() {
            List<Vec3> points = new ArrayList<>();
            if (json.has("TerrainCompat")) {
                for (JsonElement element : json.getAsJsonArray("TerrainCompat")) points.add(vec(element.getAsJsonArray()));
            }
            return points;
        }

        public DestroyInfo getDestroyInfo() {
            if (!json.has("DestroyInfo")) return new DestroyInfo();
            JsonObject info = json.getAsJsonObject("DestroyInfo");
            return new DestroyInfo(info.has("ExplodeDamage") ? info.get("ExplodeDamage").getAsFloat() : 0,
                    info.has("ExplodeRadius") ? info.get("ExplodeRadius").getAsFloat() : 0,
                    info.has("ExplodeBlocks") && info.get("ExplodeBlocks").getAsBoolean());
        }
    }
}
