/*
 * Parses a binary turret mesh resource into named parts, each with a main and an emissive float
 * stream, and returns them by name. The first get() loads through the client resource manager and
 * caches the result in a volatile static field, and install() lets a reload replace it. The
 * little-endian layout is the tag "ETM1", version 1, a part count of up to 128, then for each part
 * a length-prefixed UTF-8 name, two vertex counts and their float streams. The layout must end
 * exactly there. Loading failures are logged and produce a mesh with no parts.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class JingzheTurretMesh {
    /**
     * Floats per vertex in both streams; a vertex therefore spans 32 bytes.
     */
    public static final int FLOATS_PER_VERTEX = 8;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "meshes/jingzhe_turret.etm");
    /**
     * Returned for unknown names, and for every name when loading failed; it has zero vertices in
     * both streams.
     */
    private static final MeshPart EMPTY = new MeshPart(new float[0], new float[0]);
    /**
     * The volatile field lets get() read it without locking while still seeing a completely
     * constructed mesh.
     */
    private static volatile JingzheTurretMesh cached;

    private final Map<String, MeshPart> parts;

    private JingzheTurretMesh(Map<String, MeshPart> parts) {
        this.parts = Collections.unmodifiableMap(parts);
    }

    /**
     * The fast path returns the cached mesh without locking. The locked recheck keeps two first
     * callers from both loading the file.
     */
    public static JingzheTurretMesh get() {
        JingzheTurretMesh result = cached;
        if (result != null) {
            return result;
        }
        synchronized (JingzheTurretMesh.class) {
            if (cached == null) {
                cached = load(Minecraft.getInstance().getResourceManager());
            }
            return cached;
        }
    }

    public MeshPart part(String name) {
        return parts.getOrDefault(name, EMPTY);
    }

    /**
     * Catches RuntimeException as well as IOException, so underflow from a short file, validation
     * errors and arithmetic overflow all end in the logged empty mesh instead of an exception.
     */
    static JingzheTurretMesh load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.open(RESOURCE)) {
            return parse(input.readAllBytes());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load Jingzhe turret mesh {}", RESOURCE, exception);
            return new JingzheTurretMesh(Map.of());
        }
    }

    /**
     * Unlocked volatile write; later get() calls return this mesh instead of loading.
     */
    static void install(JingzheTurretMesh mesh) {
        cached = mesh;
    }

    static JingzheTurretMesh parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"ETM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid Jingzhe turret mesh magic");
        }
        int version = buffer.getInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported Jingzhe turret mesh version: " + version);
        }
        // This mesh allows up to 128 parts, twice the cap used by the other two loaders.
        int partCount = checkedCount(buffer.getInt(), 128, "part");
        Map<String, MeshPart> parts = new HashMap<>();
        for (int index = 0; index < partCount; index++) {
            // The unsigned 16-bit prefix must be 1..128 and must fit in the bytes that remain.
            int nameLength = Short.toUnsignedInt(buffer.getShort());
            if (nameLength == 0 || nameLength > 128 || nameLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid mesh part name length: " + nameLength);
            }
            byte[] encodedName = new byte[nameLength];
            buffer.get(encodedName);
            String name = new String(encodedName, StandardCharsets.UTF_8);
            int mainVertexCount = checkedCount(buffer.getInt(), 2_000_000, "main vertex");
            int emissiveVertexCount = checkedCount(buffer.getInt(), 2_000_000, "emissive vertex");
            // Both streams must be whole triangles, so the vertex counts must be multiples of
            // three: 9 is accepted and 10 is not.
            if (mainVertexCount % 3 != 0 || emissiveVertexCount % 3 != 0) {
                throw new IllegalArgumentException("Mesh streams must contain complete triangles");
            }
            // The arguments run left to right, so the main stream is read before the emissive one,
            // matching the file order. Duplicate names overwrite, so the last one wins.
            parts.put(name, new MeshPart(readStream(buffer, mainVertexCount), readStream(buffer, emissiveVertexCount)));
        }
        // Leftover bytes after the final part make the whole file invalid.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected bytes at the end of the mesh");
        }
        return new JingzheTurretMesh(parts);
    }

    private static int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    private static float[] readStream(ByteBuffer buffer, int vertexCount) {
        // With at most 2,000,000 vertices, the products peak at 16,000,000 floats and 64,000,000
        // bytes. Example: 6 vertices give 48 floats, or 192 bytes.
        int floatCount = Math.multiplyExact(vertexCount, FLOATS_PER_VERTEX);
        int byteCount = Math.multiplyExact(floatCount, Float.BYTES);
        // Rejecting short data up front avoids allocating the array and failing partway through
        // the read loop.
        if (byteCount > buffer.remaining()) {
            throw new IllegalArgumentException("Truncated Jingzhe turret mesh stream");
        }
        float[] stream = new float[floatCount];
        for (int index = 0; index < floatCount; index++) {
            stream[index] = buffer.getFloat();
        }
        return stream;
    }

    public record MeshPart(float[] main, float[] emissive) {
    }
}
