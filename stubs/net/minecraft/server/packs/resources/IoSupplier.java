// Stand-in for Minecraft's IoSupplier: supplies a value (a resource stream) and may throw IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
