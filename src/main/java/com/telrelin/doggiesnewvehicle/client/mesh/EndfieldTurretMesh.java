/*
 * Loads one binary turret mesh resource, splits it into named parts that each hold a main and an
 * emissive float stream, and hands parts out by name. get() loads lazily through the client
 * resource manager and keeps the result in a volatile static field, while install() overwrites
 * that field so a resource reload can swap in a fresh mesh. parse reads a little-endian layout:
 * the tag "ETM1", version 1, a part count, then for each part a length-prefixed UTF-8 name, two
 * vertex counts and the two float streams. Trailing bytes are rejected, and any load failure is
 * logged and becomes an empty mesh.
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

public final class EndfieldTurretMesh {
    /**
     * Each vertex takes eight floats in a stream, so n vertices occupy 8n floats and 32n bytes.
     */
    public static final int FLOATS_PER_VERTEX = 8;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "meshes/endfield_sniper_turret.etm");
    /**
     * Shared fallback for names not in the map; both arrays are zero-length, so it holds no
     * vertices.
     */
    private static final MeshPart EMPTY = new MeshPart(new float[0], new float[0]);
    /**
     * Volatile so the unlocked read in get() sees a fully built mesh, whether get() or install()
     * published it.
     */
    private static volatile EndfieldTurretMesh cached;

    private final Map<String, MeshPart> parts;

    private EndfieldTurretMesh(Map<String, MeshPart> parts) {
        this.parts = Collections.unmodifiableMap(parts);
    }

    /**
     * Double-checked locking: the fast path reads the field once into a local. On a miss it takes
     * the class lock and checks again, so concurrent first callers trigger only one load.
     */
    public static EndfieldTurretMesh get() {
        EndfieldTurretMesh result = cached;
        if (result != null) {
            return result;
        }
        synchronized (EndfieldTurretMesh.class) {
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
     * Never propagates parse or I/O errors. A short file raises BufferUnderflowException,
     * validation raises IllegalArgumentException and oversized products raise ArithmeticException,
     * and all of these are RuntimeExceptions that land in the catch.
     */
    static EndfieldTurretMesh load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.open(RESOURCE)) {
            return parse(input.readAllBytes());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load Endfield turret mesh {}", RESOURCE, exception);
            return new EndfieldTurretMesh(Map.of());
        }
    }

    /**
     * Replaces the cache without taking the lock; the volatile write makes the new mesh visible to
     * later get() calls.
     */
    static void install(EndfieldTurretMesh mesh) {
        cached = mesh;
    }

    static EndfieldTurretMesh parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"ETM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid Endfield turret mesh magic");
        }
        int version = buffer.getInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported Endfield turret mesh version: " + version);
        }
        // Part count must be within 0..64; zero is accepted and gives an empty map.
        int partCount = checkedCount(buffer.getInt(), 64, "part");
        Map<String, MeshPart> parts = new HashMap<>();
        for (int index = 0; index < partCount; index++) {
            // The prefix is read as an unsigned 16-bit value. It is then limited to 128 bytes and
            // to what is left in the buffer.
            int nameLength = Short.toUnsignedInt(buffer.getShort());
            if (nameLength == 0 || nameLength > 128 || nameLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid mesh part name length: " + nameLength);
            }
            byte[] encodedName = new byte[nameLength];
            buffer.get(encodedName);
            String name = new String(encodedName, StandardCharsets.UTF_8);
            int mainVertexCount = checkedCount(buffer.getInt(), 2_000_000, "main vertex");
            int emissiveVertexCount = checkedCount(buffer.getInt(), 2_000_000, "emissive vertex");
            // Counts are vertices, not triangles: 6 passes, but 4 is rejected.
            if (mainVertexCount % 3 != 0 || emissiveVertexCount % 3 != 0) {
                throw new IllegalArgumentException("Mesh streams must contain complete triangles");
            }
            float[] main = readStream(buffer, mainVertexCount);
            float[] emissive = readStream(buffer, emissiveVertexCount);
            // A repeated name overwrites the earlier entry, so the last part with that name in the
            // file wins.
            parts.put(name, new MeshPart(main, emissive));
        }
        // The file must end exactly after the last part's emissive stream.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected bytes at the end of the mesh");
        }
        return new EndfieldTurretMesh(parts);
    }

    private static int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    private static float[] readStream(ByteBuffer buffer, int vertexCount) {
        // multiplyExact guards the products. At the 2,000,000 cap a stream is 16,000,000 floats or
        // 64,000,000 bytes, which fits in an int. For example, 3 vertices give 24 floats and 96
        // bytes.
        int floatCount = Math.multiplyExact(vertexCount, FLOATS_PER_VERTEX);
        int byteCount = Math.multiplyExact(floatCount, Float.BYTES);
        // Checking before allocating reports truncation clearly and avoids creating a large array
        // for data that is not there.
        if (byteCount > buffer.remaining()) {
            throw new IllegalArgumentException("Truncated Endfield turret mesh stream");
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
