// Stand-in for DataFixerUpper's MapCodec: a named codec object the registries hold; it decodes a JSON object and encodes nothing here.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import java.util.function.Function;
import java.util.function.Supplier;

public class MapCodec<A> {
    private final Function<JsonObject, A> decoder;

    public MapCodec(Function<JsonObject, A> decoder) {
        this.decoder = decoder;
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>(json -> value.get());
    }

    /** Builds the value from the fields of a JSON object. */
    public A decode(JsonObject json) {
        return decoder.apply(json);
    }
}
