// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a MapCodec from a record builder function (kept plain).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

public class RecordCodecBuilder {
    /** The builder's result reads the record's fields from a JSON object and constructs it. */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends Function<JsonObject, O>> builder) {
        return new MapCodec<>(builder.apply(new Instance<>()));
    }

    public static class Instance<O> {
    }
}
