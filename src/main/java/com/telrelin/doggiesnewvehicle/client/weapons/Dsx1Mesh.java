/*
 * Parses the DSX1 binary mesh: a little-endian stream with a fixed magic, version 1 and up to 32
 * named parts. Each part is a list of triangles whose three corners carry eight floats each. read
 * checks every length, name and value, and rejects truncated, oversized or trailing data with an
 * IOException, so a returned mesh holds only finite, in-range data. Parts are then looked up by
 * name and read corner by corner.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Dsx1Mesh {
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    public static final Dsx1Mesh EMPTY = new Dsx1Mesh(Map.of());
    private final Map<String, Part> parts;

    private Dsx1Mesh(Map<String, Part> parts) { this.parts = Map.copyOf(parts); }
    /**
     * Returns null for a name the file lacks; EMPTY has no parts at all.
     */
    public Part part(String name) { return parts.get(name); }
    public int triangleCount() { return parts.values().stream().mapToInt(Part::triangles).sum(); }

    public static Dsx1Mesh read(InputStream input) throws IOException {
        // Asking for one byte past the limit detects an oversized stream without reading all of
        // it.
        var bytes = input.readNBytes(MAX_BYTES + 1);
        if (bytes.length > MAX_BYTES) throw new IOException("DSX1 mesh exceeds limit");
        var buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (buffer.getInt() != 0x314D5344 || buffer.getInt() != 1) throw new IOException("Unsupported DSX1 mesh header");
            int partCount = buffer.getInt();
            if (partCount < 1 || partCount > 32) throw new IOException("Invalid DSX1 part count");
            var parts = new LinkedHashMap<String, Part>();
            int triangles = 0;
            for (int i = 0; i < partCount; i++) {
                int nameLength = Short.toUnsignedInt(buffer.getShort());
                // The name must fit in the bytes left, and a repeated name is rejected rather than
                // overwriting the earlier part.
                if (nameLength < 1 || nameLength > 64 || nameLength > buffer.remaining()) throw new IOException("Invalid DSX1 part name");
                var nameBytes = new byte[nameLength];
                buffer.get(nameBytes);
                var name = new String(nameBytes, StandardCharsets.US_ASCII);
                if (!name.matches("dsx_[a-z_]+") || parts.containsKey(name)) throw new IOException("Invalid/duplicate DSX1 part");
                int count = buffer.getInt();
                // Keep structurally invalid input cheap: a valid corner needs 32 bytes,
                // so huge counts are rejected before allocating their Java arrays.
                if (count < 1 || count > 40_000 || count > buffer.remaining() / 96 || (triangles += count) > 40_000) throw new IOException("Invalid DSX1 triangle count");
                // Each triangle is 24 floats (3 corners times 8), so count=2 allocates 48 floats
                // read from 192 bytes; count is at most 40,000, so the product cannot overflow.
                float[] values = new float[count * 24];
                for (int offset = 0; offset < values.length; offset++) {
                    float value = buffer.getFloat();
                    // offset % 8 gives the component: 0 to 2 are positions within 16, 3 and 4 are
                    // texture coordinates in [0,1] with a tiny tolerance, and 5 to 7 are normals
                    // within 1.0001.
                    int component = offset % 8;
                    if (!Float.isFinite(value) || (component < 3 && Math.abs(value) > 16F) || ((component == 3 || component == 4) && (value < -0.000001F || value > 1.000001F)) || (component >= 5 && Math.abs(value) > 1.0001F)) throw new IOException("Invalid DSX1 corner");
                    values[offset] = value;
                }
                parts.put(name, new Part(values));
            }
            // After the last part the stream must be used up exactly.
            if (buffer.hasRemaining()) throw new IOException("Trailing DSX1 mesh bytes");
            return new Dsx1Mesh(parts);
        } catch (BufferUnderflowException error) { throw new IOException("Truncated DSX1 mesh", error); }
    }

    public static final class Part {
        // x,y,z,u,v,nx,ny,nz per corner.
        private final float[] corners;
        private Part(float[] corners) { this.corners = corners; }
        public int triangles() { return corners.length / 24; }
        /**
         * corner counts across the whole part, so triangle t has corners 3t, 3t+1 and 3t+2.
         */
        public float value(int corner, int component) { return corners[corner * 8 + component]; }
    }
}
