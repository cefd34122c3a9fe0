// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a MapCodec from a record builder function (kept plain).
package com.mojang.serialization.codecs;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

public class RecordCodecBuilder {
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ?> builder) {
        return new MapCodec<>();
    }

    public static class Instance<O> {
    }
}
