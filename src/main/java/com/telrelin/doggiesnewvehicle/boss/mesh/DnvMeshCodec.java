/*
 * Decodes a mesh byte array into an insertion-ordered, read-only map from part name to material
 * and flat float stream. Every count and length is range-checked against the bytes left before
 * allocating, and any malformed input, including a read past the end, ends in
 * IllegalArgumentException.
 */
package com.telrelin.doggiesnewvehicle.boss.mesh;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SHM1 little-endian:
 * int magic 0x314D4853 ("SHM1"), int version 1, int partCount; repeated
 * UInt16 length, UTF-8 name, int material, int vertexCount, vertexCount*8 floats.
 */
public final class DnvMeshCodec {
    /**
     * Floats per vertex, so a part's stream length is its vertex count times this.
     */
    public static final int STRIDE = 8;
    public record Part(int material, float[] stream) {}

    private DnvMeshCodec() {}

    public static Map<String, Part> parse(byte[] bytes) {
        // Fewer than 12 bytes cannot hold the three header ints; the upper bound is 128 MiB.
        if (bytes == null || bytes.length < 12 || bytes.length > 128 << 20) throw invalid("size");
        try {
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt() != 0x314D4853 || b.getInt() != 1) throw invalid("header");
            int parts = b.getInt();
            if (parts < 1 || parts > 256) throw invalid("part count");
            LinkedHashMap<String, Part> result = new LinkedHashMap<>();
            for (int part = 0; part < parts; part++) {
                // The length is read as unsigned 16-bit, then limited to 1 to 128 bytes.
                int nameLen = Short.toUnsignedInt(b.getShort());
                if (nameLen < 1 || nameLen > 128 || nameLen > b.remaining()) throw invalid("name");
                byte[] name = new byte[nameLen]; b.get(name);
                String partName = new String(name, StandardCharsets.UTF_8);
                int material = b.getInt(), vertices = b.getInt();
                // Vertex counts must form whole triangles and stay at most 2,000,000, and 32 bytes
                // per vertex must remain, checked in long arithmetic.
                if (material < 0 || material > 3 || vertices < 0 || vertices > 2_000_000 || vertices % 3 != 0
                        || (long) vertices * STRIDE * 4 > b.remaining()) throw invalid("part stream");
                float[] stream = new float[vertices * STRIDE];
                for (int i = 0; i < stream.length; i++) {
                    stream[i] = b.getFloat();
                    if (!Float.isFinite(stream[i])) throw invalid("non-finite vertex");
                }
                // put returns the earlier value for a repeated name, so a duplicate is rejected
                // after its data has been read.
                if (result.put(partName, new Part(material, stream)) != null) throw invalid("duplicate part");
            }
            // The input must be consumed exactly.
            if (b.hasRemaining()) throw invalid("trailing bytes");
            return Collections.unmodifiableMap(result);
        } catch (BufferUnderflowException exception) { throw invalid("truncated stream"); }
    }

    private static IllegalArgumentException invalid(String detail) {
        return new IllegalArgumentException("Invalid SHM1 " + detail);
    }
}
