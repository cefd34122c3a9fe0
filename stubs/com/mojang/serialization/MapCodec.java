// Stand-in for DataFixerUpper's MapCodec: a named codec object the registries hold; it encodes nothing here.
package com.mojang.serialization;

import java.util.function.Supplier;

public class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>();
    }
}
