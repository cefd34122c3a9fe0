/*
 * Loads a binary triangle mesh named by the JSON "model" field and bakes it into block-model
 * quads. load opens the resource, and the constructor parses and validates it in one pass: a
 * header int, position/uv/normal tables, surfaces of texture name plus RGB colour, and an indexed
 * face list. Non-finite floats, out-of-range indices, empty meshes and trailing bytes are all
 * rejected. addQuads later resolves each surface's sprite once, applies the model-state rotation
 * and root transform, and emits every triangle as an unculled, unshaded quad tinted with its
 * surface colour.
 */
package com.telrelin.carriercube;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.math.Transformation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.model.IModelBuilder;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.SimpleUnbakedGeometry;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.joml.Vector3f;
import org.joml.Vector4f;

final class CubeMesh extends SimpleUnbakedGeometry<CubeMesh> {
    private static final int MAGIC = 0x43_4D_48_31;
    /**
     * Flat arrays with 3 floats per position or normal entry and 2 per uv entry.
     */
    private final float[] positions, uv, normals;
    private final Surface[] surfaces;
    /**
     * Ten shorts per face. Values are stored as short but read back with Short.toUnsignedInt, so
     * indices up to 65535 round-trip.
     */
    private final short[] faces;

    private CubeMesh(DataInputStream input) throws IOException {
        if (input.readInt() != MAGIC) {
            throw new IOException("Invalid CMH1 header");
        }
        // Counts are unsigned shorts, so each table holds at most 65535 entries and the
        // multiplication cannot overflow an int.
        positions = readFloats(input, input.readUnsignedShort() * 3);
        uv = readFloats(input, input.readUnsignedShort() * 2);
        normals = readFloats(input, input.readUnsignedShort() * 3);
        surfaces = new Surface[input.readUnsignedShort()];
        for (int i = 0; i < surfaces.length; i++) {
            // Arguments evaluate left to right, so the name and then the red, green and blue
            // floats are read in file order.
            surfaces[i] = new Surface(input.readUTF(), readFloat(input),
                    readFloat(input), readFloat(input));
        }
        // Each face: surface index, then three corners of (position, uv, normal) indices
        faces = new short[input.readUnsignedShort() * 10];
        for (int face = 0; face < faces.length; face += 10) {
            faces[face] = readIndex(input, surfaces.length);
            for (int corner = face + 1; corner < face + 10; corner += 3) {
                // Indices are checked against entry counts, not float counts, so later lookups
                // multiplying by 3 or 2 stay in bounds.
                faces[corner] = readIndex(input, positions.length / 3);
                faces[corner + 1] = readIndex(input, uv.length / 2);
                faces[corner + 2] = readIndex(input, normals.length / 3);
            }
        }
        // A file with zero faces, or any byte left after the last face, fails; read() returns -1
        // only at end of stream.
        if (faces.length == 0 || input.read() != -1) {
            throw new IOException("Invalid CMH1 triangle data");
        }
    }

    /**
     * Failures are raised as JsonParseException so model loading reports them against the model
     * JSON, keeping the IOException as the cause. tryParse returns null for a malformed location.
     */
    static CubeMesh load(JsonObject json) {
        ResourceLocation mesh = ResourceLocation.tryParse(json.get("model").getAsString());
        if (mesh == null) {
            throw new JsonParseException("Invalid CMH1 resource location");
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                Minecraft.getInstance().getResourceManager().open(mesh)))) {
            return new CubeMesh(input);
        } catch (IOException e) {
            throw new JsonParseException("Cannot load CMH1 mesh " + mesh, e);
        }
    }

    private static float[] readFloats(DataInputStream input, int length) throws IOException {
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            values[i] = readFloat(input);
        }
        return values;
    }

    private static float readFloat(DataInputStream input) throws IOException {
        float value = input.readFloat();
        if (!Float.isFinite(value)) {
            throw new IOException("Non-finite CMH1 value");
        }
        return value;
    }

    /**
     * The index must be below size; with 4 positions, index 4 is rejected. The cast wraps values
     * above 32767 to negative, which addQuads undoes.
     */
    private static short readIndex(DataInputStream input, int size) throws IOException {
        int index = input.readUnsignedShort();
        if (index >= size) {
            throw new IOException("CMH1 index outside its table");
        }
        return (short) index;
    }

    @Override
    protected void addQuads(IGeometryBakingContext owner, IModelBuilder<?> builder,
            ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state) {
        // Sprites are looked up once per surface instead of once per face.
        TextureAtlasSprite[] textures = new TextureAtlasSprite[surfaces.length];
        for (int i = 0; i < surfaces.length; i++) {
            textures[i] = sprites.apply(owner.getMaterial(surfaces[i].texture));
        }
        Transformation rotation = state.getRotation().compose(owner.getRootTransform());
        boolean transformVertices = !rotation.isIdentity();
        // An identity transform skips all vertex work. Otherwise blockCenterToCorner makes the
        // rotation pivot on the block centre for 0..1 coordinates.
        Transformation transform = transformVertices ? rotation.blockCenterToCorner() : rotation;
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        for (int face = 0; face < faces.length; face += 10) {
            int surfaceIndex = Short.toUnsignedInt(faces[face]);
            Surface surface = surfaces[surfaceIndex];
            TextureAtlasSprite texture = textures[surfaceIndex];
            QuadBakingVertexConsumer quad = new QuadBakingVertexConsumer();
            quad.setSprite(texture);
            quad.setTintIndex(-1);
            quad.setShade(false);
            // Triangles are baked as quads whose fourth vertex repeats the third
            for (int i = 0; i < 4; i++) {
                // For i = 0, 1, 2, 3 the corner offsets are 0, 3, 6, 6, giving vertices 0, 1, 2,
                // 2.
                int corner = face + 1 + Math.min(i, 2) * 3;
                int positionIndex = Short.toUnsignedInt(faces[corner]) * 3;
                int uvIndex = Short.toUnsignedInt(faces[corner + 1]) * 2;
                int normalIndex = Short.toUnsignedInt(faces[corner + 2]) * 3;
                position.set(positions[positionIndex], positions[positionIndex + 1],
                        positions[positionIndex + 2], 1.0F);
                normal.set(normals[normalIndex], normals[normalIndex + 1],
                        normals[normalIndex + 2]);
                if (transformVertices) {
                    transform.transformPosition(position);
                    transform.transformNormal(normal);
                }
                quad.addVertex(position.x(), position.y(), position.z());
                quad.setColor(surface.red, surface.green, surface.blue, 1.0F);
                // V is flipped before mapping into the sprite, so a file v of 0 lands on the
                // sprite's bottom edge (getV(1)).
                quad.setUv(texture.getU(uv[uvIndex]), texture.getV(1.0F - uv[uvIndex + 1]));
                quad.setLight(0);
                quad.setNormal(normal.x(), normal.y(), normal.z());
                // The face direction comes from the first vertex's transformed normal, snapped to
                // the nearest axis.
                if (i == 0) {
                    quad.setDirection(Direction.getNearest(normal.x(), normal.y(), normal.z()));
                }
            }
            // Unculled, so neighbouring blocks never hide the triangle.
            builder.addUnculledFace(quad.bakeQuad());
        }
    }

    /**
     * texture is a material name resolved through the baking context; the colour components are
     * applied to every vertex of the surface's faces.
     */
    private record Surface(String texture, float red, float green, float blue) {
    }
}
