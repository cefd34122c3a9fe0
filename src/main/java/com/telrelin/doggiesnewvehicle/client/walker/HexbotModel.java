/*
 * Loads the walker's block-built model from a JSON resource during resource reload and publishes
 * it for the renderer. prepare reads models/hexbot.json in the doggiesnewvehicle namespace and
 * requires schema 1. It turns the torso array and four leg-segment arrays into immutable lists of
 * pieces, and apply swaps the result into a static that current() returns. Each piece is a block
 * state, a transform and an emissive flag. Every array, matrix and block string is checked, so a
 * malformed file fails the reload with an exception rather than producing a partial model.
 */
package com.telrelin.doggiesnewvehicle.client.walker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

public final class HexbotModel extends SimplePreparableReloadListener<HexbotModel.Data> {
    /**
     * Null until the first apply; volatile so the render thread sees the whole Data that apply
     * published.
     */
    private static volatile Data current;
    public record Piece(BlockState block, Matrix4f matrix, boolean emissive) {}
    public record Data(List<Piece> torso, List<List<Piece>> legs) {}
    public static Data current() { return current; }
    @Override protected Data prepare(ResourceManager resources, ProfilerFiller profiler) {
        var loc = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "models/hexbot.json");
        try (var reader = new InputStreamReader(resources.getResourceOrThrow(loc).open(), StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("HexBot schema");
            var segs = root.getAsJsonObject("segments"); var legs = new ArrayList<List<Piece>>();
            // The order fixes the index: legs.get(0) is base and get(3) is tip, and the renderer
            // picks a list by its segment index.
            for (var name : new String[]{"base","femur","tibia","tip"}) legs.add(pieces(segs.getAsJsonArray(name)));
            return new Data(pieces(root.getAsJsonArray("torso")), List.copyOf(legs));
        } catch (IOException error) { throw new IllegalStateException("Cannot load HexBot model", error); }
    }
    @Override protected void apply(Data data, ResourceManager manager, ProfilerFiller profiler) { current = data; }
    private static List<Piece> pieces(JsonArray array) {
        // Caps each list at 64 pieces; an empty array is accepted and yields an empty list.
        if (array.size() > 64) throw new IllegalArgumentException("HexBot piece budget");
        var output = new ArrayList<Piece>();
        for (JsonElement element : array) {
            var object = element.getAsJsonObject(); var raw = new float[16]; var values = object.getAsJsonArray("matrix");
            if (values.size() != 16) throw new IllegalArgumentException("HexBot matrix size");
            for (int i=0;i<16;i++) { raw[i] = values.get(i).getAsFloat(); if (!Float.isFinite(raw[i]) || Math.abs(raw[i]) > 8F) throw new IllegalArgumentException("HexBot matrix range"); }
            // The JSON lists the 16 values row by row while this constructor takes columns, so
            // raw[3], raw[7] and raw[11] become the translation.
            var matrix = new Matrix4f(raw[0],raw[4],raw[8],raw[12],raw[1],raw[5],raw[9],raw[13],raw[2],raw[6],raw[10],raw[14],raw[3],raw[7],raw[11],raw[15]);
            output.add(new Piece(state(object.get("block").getAsString()), matrix, object.get("emissive").getAsBoolean()));
        }
        return List.copyOf(output);
    }
    private static BlockState state(String text) {
        // A string such as minecraft:oak_log[axis=x] splits at '[' into the id minecraft:oak_log
        // and the list axis=x, with the last character dropped as the bracket; without '[' the
        // whole text is the id.
        int split = text.indexOf('['); var id = split < 0 ? text : text.substring(0, split); var key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("HexBot block " + id);
        Block block = BuiltInRegistries.BLOCK.get(key); var state = block.defaultBlockState();
        // Each name=value pair overrides the default state in turn; an unknown property name or a
        // pair without exactly one '=' throws.
        if (split >= 0) for (var part : text.substring(split+1, text.length()-1).split(",")) { var kv = part.split("="); var property = block.getStateDefinition().getProperty(kv[0]); if (property == null || kv.length != 2) throw new IllegalArgumentException("HexBot property"); state = property(state, property, kv[1]); }
        return state;
    }
    /**
     * Generic so the parsed value and the property share the type T; a value the property does not
     * accept makes orElseThrow throw.
     */
    private static <T extends Comparable<T>> BlockState property(BlockState state, Property<T> property, String value) { return state.setValue(property, property.getValue(value).orElseThrow()); }
}
