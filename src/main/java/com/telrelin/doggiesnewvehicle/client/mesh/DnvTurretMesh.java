/*
 * Loads binary turret geometry from the mod's resources the first time it is requested and parses
 * it into named parts, each with a main and an emissive float stream. It also attaches up to two
 * optional reduced-detail versions. Each static constant is one model with its own cap on part
 * count, and DRAGON adds one model per dragon turret profile. get() parses once and keeps the
 * result in a volatile field, and get(distanceSquared) picks a detail level from that cached
 * result. Any read or format failure of the master file gives an empty model, so part() then
 * returns empty streams instead of throwing.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.telrelin.doggiesnewvehicle.client.DnvRenderDetail;
import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Lazily parsed {@code ETM1} geometry with separate main and emissive vertex streams.
 * Each vertex in a stream holds {@link #FLOATS_PER_VERTEX} floats.
 */
public final class DnvTurretMesh {
    /**
     * The third argument caps the part count declared in the file header: for example a dog egg
     * file declaring 3 parts fails checkedCount and loads as an empty model.
     */
    public static final DnvTurretMesh NUCLEAR_SILO = new DnvTurretMesh("Nuclear silo", "nuclear_silo.etm", 512);
    public static final DnvTurretMesh NUCLEAR_MISSILE = new DnvTurretMesh("Nuclear missile", "nuclear_missile.etm", 32);
    public static final DnvTurretMesh DOGEGG = new DnvTurretMesh("Dog egg", "dogegg.etm", 2);
    public static final int FLOATS_PER_VERTEX = 8;
    public static final DnvTurretMesh BLIZZARD_MISSILE = new DnvTurretMesh(
            "Blizzard cryo missile", "blizzard_missile.etm", 1);
    public static final DnvTurretMesh BLIZZARD = new DnvTurretMesh(
            "Blizzard hover tank", "blizzard.etm", 5);

    public static final DnvTurretMesh APOCALYPSE = new DnvTurretMesh(
            "Apocalypse tank", "apocalypse.etm", 32);
    public static final DnvTurretMesh PROJECT612 = new DnvTurretMesh(
            "Project 612 tank destroyer", "project612.etm", 5);

    public static final DnvTurretMesh ENDFIELD = new DnvTurretMesh(
            "Endfield turret", "endfield_sniper_turret.etm", 64);
    public static final DnvTurretMesh JINGZHE = new DnvTurretMesh(
            "Jingzhe turret", "jingzhe_turret.etm", 128);
    public static final DnvTurretMesh STORM = new DnvTurretMesh(
            "Storm turret", "storm_turret.etm", 64);
    public static final DnvTurretMesh M1 = new DnvTurretMesh(
            "M1 Yunlong Remote Heavy Cannon", "m1_yunlong.etm", 32);
    /** One mesh per dragon turret profile, keyed by the profile's entity name. */
    public static final Map<String, DnvTurretMesh> DRAGON = dragonMeshes();

    /**
     * M1 is declared above DRAGON, so it is already set when this runs during static
     * initialization; LOGGER and EMPTY are still null here, which is harmless only because the
     * constructor uses neither.
     */
    private static Map<String, DnvTurretMesh> dragonMeshes() {
        var meshes = new LinkedHashMap<String, DnvTurretMesh>();
        for (var profile : DnvDragonTurretProfile.ALL.values()) {
            // Reusing M1 for "m1_yunlong" means both lookups share one cached parse; every other
            // profile gets its own instance with a default cap of 32 parts.
            meshes.put(profile.entity, profile.entity.equals("m1_yunlong") ? M1
                    : new DnvTurretMesh(profile.entity, profile.entity + ".etm", 32));
        }
        return Collections.unmodifiableMap(meshes);
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Returned for every unknown part name by every mesh, so its arrays are shared by all callers.
     */
    private static final MeshPart EMPTY = new MeshPart(new float[0], new float[0]);

    private final String displayName;
    private final ResourceLocation resource;
    private final int maximumPartCount;
    /**
     * Written once under the lock, or through install(); volatile lets get() read it without
     * locking.
     */
    private volatile MeshData cached;

    private DnvTurretMesh(String displayName, String resourceName, int maximumPartCount) {
        this.displayName = displayName;
        this.resource = ResourceLocation.fromNamespaceAndPath(
                "doggiesnewvehicle", "meshes/" + resourceName);
        this.maximumPartCount = maximumPartCount;
    }

    /** Parses at most once. Missing or invalid geometry becomes an empty model. */
    public MeshData get() {
        // Reading the volatile field once into a local avoids a second read racing with install().
        MeshData result = cached;
        if (result != null) return result;
        synchronized (this) {
            // This is rechecked inside the lock because another thread may have finished loading
            // while this one waited. A failed load is cached too, so it is not retried.
            if (cached == null) cached = load(Minecraft.getInstance().getResourceManager());
            return cached;
        }
    }

    /** Returns the level of detail chosen for the given squared distance. */
    public MeshData get(double distanceSquared) {
        return get().detail(DnvRenderDetail.level(distanceSquared));
    }

    /**
     * The master must parse or the whole model is empty. Each detail level is optional and is
     * dropped silently on any error.
     */
    MeshData load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.open(resource)) {
            byte[] bytes = input.readAllBytes();
            MeshData mesh = parse(bytes);
            for (int level = 1; level <= 2; level++) {
                // For example "meshes/apocalypse.etm" becomes "meshes/apocalypse_lod1.etm", with
                // its companion resource at "meshes/apocalypse_lod1.etm.sha256".
                String path = resource.getPath().replace(".etm", "_lod" + level + ".etm");
                var lodResource = ResourceLocation.fromNamespaceAndPath(
                        resource.getNamespace(), path);
                try (InputStream lodInput = resourceManager.open(lodResource);
                     InputStream proof = resourceManager.open(ResourceLocation.fromNamespaceAndPath(
                         resource.getNamespace(), path + ".sha256"))) {
                    byte[] lodBytes = lodInput.readAllBytes();
                    // The master bytes, the LOD bytes and the companion file's contents go to
                    // DnvRenderDetail.matches; a false result skips this level and leaves its slot
                    // null.
                    if (!DnvRenderDetail.matches(bytes, lodBytes, proof.readAllBytes())) {
                        continue;
                    }
                    MeshData lod = parse(lodBytes);
                    // The LOD is kept only if it has the same part names and no more triangles
                    // than the master, so part() lookups give the same set of names at every
                    // level. For example a 900-triangle LOD of a 600-triangle master is discarded.
                    if (lod.parts.keySet().equals(mesh.parts.keySet())
                            && lod.triangleCount() <= mesh.triangleCount()) {
                        mesh.lods[level - 1] = lod;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Missing or stale optional LODs fall back to the accepted master.
                }
            }
            return mesh;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load {} mesh {}", displayName, resource, exception);
            // An empty map makes every part() return EMPTY.
            return new MeshData(Map.of());
        }
    }

    /**
     * This replaces the cache without parsing; later get() calls return the installed data,
     * including any earlier load result.
     */
    void install(MeshData mesh) {
        cached = mesh;
    }

    /**
     * The layout is little-endian: a 4-byte magic, an int version, and an int part count. Each
     * part then has an unsigned short name length, the UTF-8 name, the main and emissive vertex
     * counts, and then both float streams. A short file throws BufferUnderflowException, which
     * load() catches as a RuntimeException.
     */
    MeshData parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"ETM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid " + displayName + " mesh magic");
        }
        int version = buffer.getInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported " + displayName + " mesh version: " + version);
        }
        int partCount = checkedCount(buffer.getInt(), maximumPartCount, "part");
        Map<String, MeshPart> parts = new HashMap<>();
        for (int index = 0; index < partCount; index++) {
            int nameLength = Short.toUnsignedInt(buffer.getShort());
            // Name length is in bytes and must be 1 to 128.
            if (nameLength == 0 || nameLength > 128 || nameLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid mesh part name length: " + nameLength);
            }
            byte[] encodedName = new byte[nameLength];
            buffer.get(encodedName);
            String name = new String(encodedName, StandardCharsets.UTF_8);
            int mainVertexCount = checkedCount(buffer.getInt(), 2_000_000, "main vertex");
            int emissiveVertexCount = checkedCount(buffer.getInt(), 2_000_000, "emissive vertex");
            // Counts are vertices, not floats, so each stream must hold whole triangles: 6 is
            // accepted and 7 is rejected.
            if (mainVertexCount % 3 != 0 || emissiveVertexCount % 3 != 0) {
                throw new IllegalArgumentException("Mesh streams must contain complete triangles");
            }
            // A duplicate part name replaces the earlier part in the map.
            parts.put(name, new MeshPart(readStream(buffer, mainVertexCount), readStream(buffer, emissiveVertexCount)));
        }
        // Trailing bytes mean the counts disagree with the file size, so the whole file is
        // rejected.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected bytes at the end of the mesh");
        }
        return new MeshData(parts);
    }

    private static int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    private float[] readStream(ByteBuffer buffer, int vertexCount) {
        // For example 3 vertices give 24 floats and 96 bytes. With counts capped at 2,000,000 the
        // largest stream is 64,000,000 bytes, so multiplyExact never overflows here.
        int floatCount = Math.multiplyExact(vertexCount, FLOATS_PER_VERTEX);
        int byteCount = Math.multiplyExact(floatCount, Float.BYTES);
        // The size is checked before allocating, so a false count cannot allocate more than the
        // file actually holds.
        if (byteCount > buffer.remaining()) {
            throw new IllegalArgumentException("Truncated " + displayName + " mesh stream");
        }
        float[] stream = new float[floatCount];
        for (int index = 0; index < floatCount; index++) {
            stream[index] = buffer.getFloat();
        }
        return stream;
    }

    /**
     * Both arrays are exposed as they are, without copying.
     */
    public record MeshPart(float[] main, float[] emissive) {
    }

    public static final class MeshData {
        private final Map<String, MeshPart> parts;
        /**
         * Slot 0 holds level 1 and slot 1 holds level 2; a null slot means that level falls back
         * to this master.
         */
        private final MeshData[] lods = new MeshData[2];

        private MeshData(Map<String, MeshPart> parts) {
            this.parts = Collections.unmodifiableMap(parts);
        }

        public MeshPart part(String name) {
            return parts.getOrDefault(name, EMPTY);
        }

        /** Returns the LOD for levels 1 and 2; invalid or missing levels use the master. */
        public MeshData detail(int level) {
            // For example level 0, level 3 or an empty slot all return this.
            return level > 0 && level <= lods.length && lods[level - 1] != null
                    ? lods[level - 1] : this;
        }

        int partCount() {
            return parts.size();
        }

        /**
         * Each vertex is 8 floats in either stream. For example a part with 24 main floats and 24
         * emissive floats has 6 vertices, which is 2 triangles.
         */
        int triangleCount() {
            int vertexCount = parts.values().stream()
                    .mapToInt(part -> (part.main().length + part.emissive().length)
                            / FLOATS_PER_VERTEX).sum();
            return vertexCount / 3;
        }
    }
}
