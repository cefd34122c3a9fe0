/*
 * Loads a binary mesh resource into named parts, each with a material id and a flat float stream,
 * and caches the result for the whole client. get loads the mesh on first use with double-checked
 * locking, and install lets the reload listener replace it. load reads the resource and hands the
 * bytes to parse; any read or format failure is logged and gives an empty mesh instead of an
 * exception. parse reads a little-endian header, then each part, and then rejects trailing bytes
 * and any missing required part.
 */
package com.telrelin.noise.client.mesh;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class NoiseDropRigMesh {
    /**
     * Three vertices make one triangle, so each triangle takes 24 floats of a part's stream.
     */
    public static final int FLOATS_PER_VERTEX = 8;
    private static final int MAX_PART_COUNT = 256;
    private static final int MAX_VERTEX_COUNT_PER_PART = 2_000_000;
    /**
     * parse throws if any of these names is absent, so load gives an empty mesh unless all of them
     * are present.
     */
    private static final Set<String> REQUIRED_PARTS = Set.of(
        "drop_rig_core/body",
        "drop_rig_thruster_fl/body",
        "drop_rig_thruster_fr/body",
        "drop_rig_thruster_rl/body",
        "drop_rig_thruster_rr/body"
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath("noise", "meshes/noise_drop_rig.shm");
    /**
     * Returned by part for unknown names; its zero-length stream adds 0 to triangleCount.
     */
    private static final MeshPart EMPTY_PART = new MeshPart(-1, new float[0]);

    /**
     * Volatile so that the unlocked read in get sees a mesh fully built by another thread's get or
     * install.
     */
    private static volatile NoiseDropRigMesh cached;

    private final Map<String, MeshPart> parts;

    private NoiseDropRigMesh(Map<String, MeshPart> parts) {
        this.parts = Collections.unmodifiableMap(parts);
    }

    /**
     * A failed load stores the empty mesh, which is not null, so later calls do not retry; only
     * install replaces it.
     */
    public static NoiseDropRigMesh get() {
        NoiseDropRigMesh result = cached;
        if (result != null) return result;

        synchronized (NoiseDropRigMesh.class) {
            if (cached == null) {
                cached = load(Minecraft.getInstance().getResourceManager());
            }
            return cached;
        }
    }

    /**
     * 返回指定名称的材质部件；不存在时返回空部件。
     */
    public MeshPart part(String name) {
        return parts.getOrDefault(name, EMPTY_PART);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public int partCount() {
        return parts.size();
    }

    public int triangleCount() {
        // Integer division by 24 floats per triangle: a part of 48 vertices holds 384 floats and
        // adds 16 triangles.
        return parts.values().stream().mapToInt(part -> part.stream().length / (FLOATS_PER_VERTEX * 3)).sum();
    }

    static NoiseDropRigMesh load(ResourceManager resourceManager) {
        // Catching RuntimeException also covers a BufferUnderflowException from a short file and
        // an ArithmeticException from multiplyExact, as well as parse's own
        // IllegalArgumentException.
        try (InputStream input = resourceManager.open(RESOURCE)) {
            NoiseDropRigMesh mesh = parse(input.readAllBytes());
            LOGGER.info("Loaded Silent Heaven mesh: {} material parts, {} triangles", mesh.partCount(), mesh.triangleCount());
            return mesh;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load Silent Heaven mesh {}", RESOURCE, exception);
            return new NoiseDropRigMesh(Map.of());
        }
    }

    static void install(NoiseDropRigMesh mesh) {
        cached = mesh;
    }

    static NoiseDropRigMesh parse(byte[] bytes) {
        // Every multi-byte field after the four magic bytes is read little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"SHM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid Silent Heaven mesh magic");
        }
        int version = buffer.getInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported Silent Heaven mesh version: " + version);
        }

        int partCount = checkedCount(buffer.getInt(), MAX_PART_COUNT, "part");
        Map<String, MeshPart> parts = new HashMap<>();
        for (int index = 0; index < partCount; index++) {
            // The length is read as an unsigned 16-bit value, then capped at 128 bytes and at the
            // bytes left, and zero is rejected.
            int nameLength = Short.toUnsignedInt(buffer.getShort());
            if (nameLength == 0 || nameLength > 128 || nameLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid mesh part name length: " + nameLength);
            }

            byte[] nameBytes = new byte[nameLength];
            buffer.get(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);
            int material = buffer.getInt();
            if (material < 0 || material > 3) {
                throw new IllegalArgumentException("Invalid material id: " + material);
            }

            // Vertex counts range from 0 to 2,000,000 and must be a multiple of 3.
            int vertexCount = checkedCount(buffer.getInt(), MAX_VERTEX_COUNT_PER_PART, "vertex");
            if (vertexCount % 3 != 0) {
                throw new IllegalArgumentException("Mesh stream has incomplete triangles: " + name);
            }

            // Sizes are checked against the remaining bytes before the array is allocated. For
            // example, 3 vertices give 24 floats and 96 bytes.
            int floatCount = Math.multiplyExact(vertexCount, FLOATS_PER_VERTEX);
            int byteCount = Math.multiplyExact(floatCount, Float.BYTES);
            if (byteCount > buffer.remaining()) {
                throw new IllegalArgumentException("Truncated mesh stream: " + name);
            }

            float[] stream = new float[floatCount];
            for (int value = 0; value < floatCount; value++) {
                stream[value] = buffer.getFloat();
            }
            // put returns the previous entry, so a repeated name fails instead of silently
            // overwriting the first part.
            if (parts.put(name, new MeshPart(material, stream)) != null) {
                throw new IllegalArgumentException("Duplicate Silent Heaven mesh part: " + name);
            }
        }

        // The file must end exactly after the last part.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected bytes at end of Silent Heaven mesh");
        }
        for (String required : REQUIRED_PARTS) {
            if (!parts.containsKey(required)) {
                throw new IllegalArgumentException("Missing required Silent Heaven mesh part: " + required);
            }
        }
        return new NoiseDropRigMesh(parts);
    }

    /**
     * Negative values, such as a count whose high bit is set, are rejected along with values above
     * the maximum.
     */
    private static int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    /**
     * Record equality compares the stream array by reference, not by contents.
     */
    public record MeshPart(int material, float[] stream) {
    }
}
