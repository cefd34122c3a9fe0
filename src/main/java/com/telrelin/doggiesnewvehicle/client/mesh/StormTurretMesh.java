/*
 * Reads a little-endian binary mesh resource made of named parts, each carrying a main and an
 * emissive stream of eight-float vertices. get() loads it once on first use through the client
 * resource manager and caches it in a volatile static field, and install() lets a reload overwrite
 * that cache. parse checks the "ETM1" tag and version 1, accepts up to 64 parts, and requires
 * whole triangles and no trailing bytes. Any failure during loading is logged and yields an empty
 * mesh, so part() then returns the empty fallback for every name.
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

public final class StormTurretMesh {
    /**
     * Eight floats per vertex, so each vertex is 32 bytes in the file.
     */
    public static final int FLOATS_PER_VERTEX = 8;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "meshes/storm_turret.etm");
    /**
     * Fallback for missing names: a part with no vertices in either stream.
     */
    private static final MeshPart EMPTY = new MeshPart(new float[0], new float[0]);
    /**
     * Volatile gives the unsynchronized read in get() a safely published reference.
     */
    private static volatile StormTurretMesh cached;

    private final Map<String, MeshPart> parts;

    private StormTurretMesh(Map<String, MeshPart> parts) {
        this.parts = Collections.unmodifiableMap(parts);
    }

    /**
     * Reads the field into a local on the fast path. Only when it is null does the method lock the
     * class and recheck, so a single load happens.
     */
    public static StormTurretMesh get() {
        StormTurretMesh result = cached;
        if (result != null) {
            return result;
        }
        synchronized (StormTurretMesh.class) {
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
     * Both checked I/O errors and runtime parse errors, including buffer underflow on short input,
     * are caught and turned into a logged empty mesh.
     */
    static StormTurretMesh load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.open(RESOURCE)) {
            return parse(input.readAllBytes());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load Storm turret mesh {}", RESOURCE, exception);
            return new StormTurretMesh(Map.of());
        }
    }

    /**
     * Replaces the cache outright; no lock is taken, and visibility comes from the volatile field.
     */
    static void install(StormTurretMesh mesh) {
        cached = mesh;
    }

    static StormTurretMesh parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"ETM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid Storm turret mesh magic");
        }
        int version = buffer.getInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported Storm turret mesh version: " + version);
        }
        // At most 64 parts; a count of zero gives a mesh with no parts.
        int partCount = checkedCount(buffer.getInt(), 64, "part");
        Map<String, MeshPart> parts = new HashMap<>();
        for (int index = 0; index < partCount; index++) {
            // The length is an unsigned short, bounded to 1..128 bytes and to the bytes still
            // unread.
            int nameLength = Short.toUnsignedInt(buffer.getShort());
            if (nameLength == 0 || nameLength > 128 || nameLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid mesh part name length: " + nameLength);
            }
            byte[] encodedName = new byte[nameLength];
            buffer.get(encodedName);
            String name = new String(encodedName, StandardCharsets.UTF_8);
            int mainVertexCount = checkedCount(buffer.getInt(), 2_000_000, "main vertex");
            int emissiveVertexCount = checkedCount(buffer.getInt(), 2_000_000, "emissive vertex");
            // Vertex counts must be multiples of three: 12 passes, and 13 throws.
            if (mainVertexCount % 3 != 0 || emissiveVertexCount % 3 != 0) {
                throw new IllegalArgumentException("Mesh streams must contain complete triangles");
            }
            // The main stream is read before the emissive one because arguments run left to right.
            // A duplicate name replaces the earlier part.
            parts.put(name, new MeshPart(readStream(buffer, mainVertexCount), readStream(buffer, emissiveVertexCount)));
        }
        // The data must end right after the last part.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected bytes at the end of the mesh");
        }
        return new StormTurretMesh(parts);
    }

    private static int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    private static float[] readStream(ByteBuffer buffer, int vertexCount) {
        // Overflow is checked. At the cap of 2,000,000 vertices a stream is 64,000,000 bytes. For
        // example, 3 vertices give 24 floats and 96 bytes.
        int floatCount = Math.multiplyExact(vertexCount, FLOATS_PER_VERTEX);
        int byteCount = Math.multiplyExact(floatCount, Float.BYTES);
        // Fails before allocating when the declared stream is longer than the remaining data.
        if (byteCount > buffer.remaining()) {
            throw new IllegalArgumentException("Truncated Storm turret mesh stream");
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
