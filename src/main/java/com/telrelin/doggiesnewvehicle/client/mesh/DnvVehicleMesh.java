/*
 * Loads, validates and caches a vehicle mesh bundle, plus up to two lower-detail variants chosen
 * by viewer distance. get loads lazily from the client resource manager on first use, and
 * ReloadListener reloads and swaps the cache on resource reloads. load parses the base file and
 * checks the required part names. It then tries each variant and keeps it only if it passes
 * DnvRenderDetail.matches, has the same part names and has no more triangles. A failed base load
 * is logged and yields an empty MeshData, which is cached like any other result.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.telrelin.doggiesnewvehicle.boss.mesh.DnvMeshCodec;
import com.telrelin.doggiesnewvehicle.client.DnvRenderDetail;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** SHM model bundle that must contain every part required by the vehicle scene. */
public final class DnvVehicleMesh {
    /**
     * Floats per vertex, used to turn a part's stream length into a triangle count.
     */
    public static final int FLOATS_PER_VERTEX = 8;

    /**
     * parse also requires each instance's extra parts, plus four road wheels and 58 track shoes
     * per side.
     */
    private static final Set<String> BASE_REQUIRED_PARTS = Set.of(
            "chassis/body",
            "chassis/track_inner",
            "core/body",
            "main_gun_l/body",
            "main_gun_r/body",
            "autocannon_l_yaw/body",
            "autocannon_l_pitch/body",
            "autocannon_r_yaw/body",
            "autocannon_r_pitch/body",
            "missile_pod_l_yaw/body",
            "missile_pod_l_pitch/body",
            "missile_pod_r_yaw/body",
            "missile_pod_r_pitch/body");

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final DnvVehicleMesh NOISE = new DnvVehicleMesh(
            "Noise", ResourceLocation.fromNamespaceAndPath("noise", "meshes/noise.shm"), Set.of());
    public static final DnvVehicleMesh SILENT_HEAVEN = new DnvVehicleMesh(
            "Silent Heaven",
            ResourceLocation.fromNamespaceAndPath("silent_heaven", "meshes/silent_heaven.shm"),
            Set.of("halo_ring/light"));

    private final String displayName;
    private final ResourceLocation resource;
    private final Set<String> additionalRequiredParts;
    /**
     * Volatile so the unlocked read in get sees a fully built MeshData, including one installed by
     * the reload listener.
     */
    private volatile MeshData cached;

    private DnvVehicleMesh(
            String displayName, ResourceLocation resource, Set<String> additionalRequiredParts) {
        this.displayName = displayName;
        this.resource = resource;
        this.additionalRequiredParts = Set.copyOf(additionalRequiredParts);
    }

    public MeshData get() {
        MeshData result = cached;
        if (result != null) {
            return result;
        }
        synchronized (this) {
            // Double-checked under this instance's lock so that concurrent first calls load only
            // once. Any cached result, even the empty one from a failed load, stops further loads
            // until a reload installs a new one.
            if (cached == null) {
                cached = load(Minecraft.getInstance().getResourceManager());
            }
            return cached;
        }
    }

    public ReloadListener reloadListener() {
        return new ReloadListener(this);
    }

    /** Selects the level of detail loaded for the given squared viewer distance. */
    public MeshData get(double distanceSquared) {
        return get().detail(DnvRenderDetail.level(distanceSquared));
    }

    MeshData parse(byte[] bytes) {
        Map<String, MeshPart> parts = new HashMap<>();
        try {
            // Codec failures are rewrapped with the display name, and missing parts get the same
            // prefix through invalid.
            DnvMeshCodec.parse(bytes).forEach((name, part) -> parts.put(name, new MeshPart(part.material(), part.stream())));
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException("Invalid " + displayName + " mesh: " + failure.getMessage(), failure);
        }
        for (String required : BASE_REQUIRED_PARTS) requirePart(parts, required);
        for (String required : additionalRequiredParts) requirePart(parts, required);
        for (String side : new String[] {"l", "r"}) {
            for (int index = 0; index < 4; index++) requirePart(parts, "road_wheel_" + side + "_" + index + "/body");
            for (int index = 0; index < 58; index++) requirePart(parts, "track_shoe_" + side + "_" + index + "/track");
        }
        return new MeshData(parts);
    }

    private MeshData load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.open(resource)) {
            byte[] bytes = input.readAllBytes();
            MeshData mesh = parse(bytes);
            // Variant paths are formed by replacing .shm in the base path. For example,
            // meshes/noise.shm gives meshes/noise_lod1.shm, with its proof at
            // meshes/noise_lod1.shm.sha256.
            for (int level = 1; level <= 2; level++) {
                ResourceLocation variant = ResourceLocation.fromNamespaceAndPath(resource.getNamespace(), resource.getPath().replace(".shm", "_lod" + level + ".shm"));
                // A missing file, read error or parse failure for a variant is swallowed, so the
                // base mesh still loads and that level falls back to it.
                try (InputStream lodInput = resourceManager.open(variant); var proof = resourceManager.open(ResourceLocation.fromNamespaceAndPath(resource.getNamespace(), variant.getPath() + ".sha256"))) {
                    byte[] lodBytes = lodInput.readAllBytes();
                    if (!DnvRenderDetail.matches(bytes, lodBytes, proof.readAllBytes())) continue;
                    MeshData lod = parse(lodBytes);
                    // If the part names differ or the variant has more triangles than the base,
                    // the level stays unset.
                    if (lod.parts.keySet().equals(mesh.parts.keySet()) && lod.triangleCount() <= mesh.triangleCount()) mesh.lods[level - 1] = lod;
                } catch (IOException | RuntimeException ignored) {}
            }
            LOGGER.info("Loaded {} mesh: {} material parts, {} triangles", displayName, mesh.partCount(), mesh.triangleCount());
            return mesh;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load {} mesh {}", displayName, resource, exception);
            // The empty mesh gets cached, so renderers see no parts instead of an exception.
            return MeshData.EMPTY;
        }
    }

    private void install(MeshData mesh) {
        cached = mesh;
    }

    private void requirePart(Map<String, MeshPart> parts, String name) {
        if (!parts.containsKey(name)) throw invalid("missing required mesh part: " + name);
    }

    private IllegalArgumentException invalid(String detail) {
        return new IllegalArgumentException("Invalid " + displayName + " " + detail);
    }

    public static final class MeshData {
        /**
         * Returned for absent names so callers get an empty stream rather than null.
         */
        private static final MeshPart EMPTY_PART = new MeshPart(-1, new float[0]);
        private static final MeshData EMPTY = new MeshData(Map.of());
        private final Map<String, MeshPart> parts;
        /**
         * Index 0 holds level 1 and index 1 holds level 2. Entries stay null when a variant is
         * missing or rejected.
         */
        private final MeshData[] lods = new MeshData[2];

        private MeshData(Map<String, MeshPart> parts) {
            this.parts = Collections.unmodifiableMap(parts);
        }

        public MeshPart part(String name) {
            return parts.getOrDefault(name, EMPTY_PART);
        }

        public boolean isEmpty() {
            return parts.isEmpty();
        }

        public MeshData detail(int level) {
            // Level 0, out-of-range levels and unset levels all fall back to this mesh. For
            // example, detail(2) with no second variant returns the base.
            return level <= 0 || level > lods.length || lods[level - 1] == null ? this : lods[level - 1];
        }

        public int partCount() {
            return parts.size();
        }

        public int triangleCount() {
            // Each triangle is three vertices, or 24 floats, per part. Integer division drops any
            // remainder.
            return parts.values().stream().mapToInt(part -> part.stream().length / (FLOATS_PER_VERTEX * 3)).sum();
        }
    }

    public static final class ReloadListener extends SimplePreparableReloadListener<MeshData> {
        private final DnvVehicleMesh owner;

        private ReloadListener(DnvVehicleMesh owner) {
            this.owner = owner;
        }

        /**
         * Runs the full load in the reload's prepare step, and apply then publishes the result
         * through install.
         */
        @Override
        protected MeshData prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
            return owner.load(resourceManager);
        }

        @Override
        protected void apply(MeshData mesh, ResourceManager resourceManager, ProfilerFiller profiler) {
            owner.install(mesh);
        }
    }

    public record MeshPart(int material, float[] stream) {}
}
