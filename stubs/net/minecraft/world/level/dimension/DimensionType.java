// Stand-in for Minecraft's DimensionType: where a dimension's files live under the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionType {
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) {
            return root;
        }
        if (dimension.equals(Level.END)) {
            return root.resolve("DIM1");
        }
        if (dimension.equals(Level.NETHER)) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
