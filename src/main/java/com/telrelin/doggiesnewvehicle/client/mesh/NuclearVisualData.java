/*
 * Loads the nuclear silo visuals from two mod resources: a binary motion file parsed by
 * NuclearMotion, and a JSON manifest listing animation groups, nozzle ports, and silo and missile
 * parts. It checks that the manifest agrees with the motion's group count. Parts are then bucketed
 * into draw batches keyed by base texture and by emission texture. get() loads once on first use
 * and caches the result for later callers, while install() replaces the cached value directly. A
 * read or validation failure is logged and produces an instance with null motion and empty lists.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMotion;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public record NuclearVisualData(NuclearMotion motion, List<Part> silo, List<Part> missile, List<Boolean> radar,
                                List<org.joml.Vector3f> nozzles, List<Batch> siloBase, List<Batch> siloGlow,
                                List<Batch> missileBase, List<Batch> missileGlow) {
    public record Part(String name, int group, boolean rocket, ResourceLocation texture, ResourceLocation emission,
                       boolean statusLamp, int tint, float lightX, float lightY, float lightZ) {
        /**
         * Defaults to the same tint that tint() returns when the manifest gives none, and to a
         * light probe at 0, 0, 0.
         */
        public Part(String name, int group, boolean rocket, ResourceLocation texture, ResourceLocation emission, boolean statusLamp) {
            this(name, group, rocket, texture, emission, statusLamp, 0xFFFFFF, 0, 0, 0);
        }
    }
    public record Batch(ResourceLocation material, List<Part> parts) {}
    /**
     * Derives all four batch lists from the part lists, so the batches always match the parts
     * passed in.
     */
    public NuclearVisualData(NuclearMotion motion, List<Part> silo, List<Part> missile,
                             List<Boolean> radar, List<org.joml.Vector3f> nozzles) {
        this(motion, silo, missile, radar, nozzles,
                batches(silo, false), batches(silo, true),
                batches(missile, false), batches(missile, true));
    }
    /**
     * Groups parts by texture, or by emission when glow is set, keeping first-seen order: parts
     * A(t1), B(t2), C(t1) give t1:[A, C] then t2:[B]. A part with a null material, such as one
     * without emission in the glow pass, is left out.
     */
    static List<Batch> batches(List<Part> parts, boolean glow) {
        java.util.LinkedHashMap<ResourceLocation, List<Part>> grouped = new java.util.LinkedHashMap<>();
        for (Part part : parts) {
            ResourceLocation material = glow ? part.emission() : part.texture();
            if (material != null) grouped.computeIfAbsent(material, k -> new ArrayList<>()).add(part);
        }
        return grouped.entrySet().stream().map(e -> new Batch(e.getKey(), List.copyOf(e.getValue()))).toList();
    }
    /**
     * Volatile so that a reader outside the lock sees a fully built instance once the field is
     * set.
     */
    private static volatile NuclearVisualData cached;
    public static NuclearVisualData get() {
        NuclearVisualData result = cached;
        // Double-checked: the first caller to find the cache empty loads under the lock, and later
        // callers reuse the cached value.
        if (result == null) synchronized (NuclearVisualData.class) {
            if (cached == null) cached = load(Minecraft.getInstance().getResourceManager());
            result = cached;
        }
        return result;
    }
    public static void install(NuclearVisualData data) { cached = data; }
    public static NuclearVisualData load(ResourceManager resources) {
        try (var binary = resources.open(id("meshes/nuclear_motion.nsm"));
             var reader = new InputStreamReader(resources.open(id("meshes/nuclear_parts.json")), StandardCharsets.UTF_8)) {
            // Any missing or malformed resource is logged below and yields empty
            // visual data instead of partially validated geometry.
            var motion = NuclearMotion.parse(binary.readAllBytes());
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Boolean> radar = new ArrayList<>();
            // The group count is owned by NuclearMotion; the manifest must agree
            // exactly rather than validating only an arbitrary prefix.
            root.getAsJsonArray("groups").forEach(v -> radar.add(v.getAsJsonObject().get("radar").getAsBoolean()));
            if (radar.size() != motion.groupCount()) throw new IllegalArgumentException("Motion group mismatch");
            List<org.joml.Vector3f> ports = new ArrayList<>();
            // Each nozzle is a JSON array whose first three numbers become x, y, z. Extra entries
            // are ignored, and fewer than three throws, which falls back to empty data.
            root.getAsJsonArray("nozzles").forEach(v -> {
                JsonArray value = v.getAsJsonArray();
                ports.add(new org.joml.Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat()));
            });
            if (ports.size() != 5 || ports.stream().anyMatch(p -> !p.isFinite())) throw new IllegalArgumentException("Invalid five-port layout");
            return new NuclearVisualData(motion, parts(root, "siloParts", motion.groupCount()),
                    parts(root, "missileParts", motion.groupCount()), List.copyOf(radar), List.copyOf(ports));
        } catch (IOException | RuntimeException bad) {
            LogUtils.getLogger().error("Nuclear visual resource load failed", bad);
            return new NuclearVisualData(null, List.of(), List.of(), List.of(), List.of());
        }
    }
    /**
     * Rejects a group outside 0 to groupCount - 1. The size check runs before each add, so the
     * 513th entry throws.
     */
    private static List<Part> parts(JsonObject root, String key, int groupCount) {
        List<Part> result = new ArrayList<>();
        for (var value : root.getAsJsonArray(key)) {
            var part = value.getAsJsonObject();
            int group = part.get("group").getAsInt();
            if (group < 0 || group >= groupCount || result.size() >= 512) throw new IllegalArgumentException("Invalid part group");
            JsonArray p = part.getAsJsonArray("lightProbe");
            // The optional lightProbe must hold exactly three finite numbers; when absent, the
            // probe stays at 0, 0, 0.
            if (p != null && (p.size() != 3 || !Float.isFinite(p.get(0).getAsFloat()) || !Float.isFinite(p.get(1).getAsFloat()) || !Float.isFinite(p.get(2).getAsFloat())))
                throw new IllegalArgumentException("Invalid light probe");
            // The name, rocket, texture and emission keys must be present, and a missing one
            // throws, so the whole load falls back to empty data. Emission may be JSON null, which
            // leaves the part out of the glow batches. statusLamp counts as false when absent.
            result.add(new Part(part.get("name").getAsString(), group, part.get("rocket").getAsBoolean(),
                    ResourceLocation.parse(part.get("texture").getAsString()),
                    part.get("emission").isJsonNull() ? null : ResourceLocation.parse(part.get("emission").getAsString()),
                    part.has("statusLamp") && part.get("statusLamp").getAsBoolean(),
                    tint(part), p == null ? 0 : p.get(0).getAsFloat(), p == null ? 0 : p.get(1).getAsFloat(), p == null ? 0 : p.get(2).getAsFloat()));
        }
        return List.copyOf(result);
    }
    private static int tint(JsonObject part) {
        if (!part.has("tint")) return 0xFFFFFF;
        String hex = part.get("tint").getAsString();
        // Requires exactly six hex digits with no prefix; for example, "FF8000" parses to
        // 0xFF8000, that is 16744448.
        if (!hex.matches("[0-9A-Fa-f]{6}")) throw new IllegalArgumentException("Invalid nuclear paint");
        return Integer.parseInt(hex, 16);
    }
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", path); }
}
