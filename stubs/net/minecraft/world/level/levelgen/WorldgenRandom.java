// Stand-in for Minecraft's WorldgenRandom: seeded randoms for world features (the slime-chunk seed formula).
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom {
    /** A java.util.Random-compatible source seeded for the chunk, as slime chunks are decided. */
    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
        long seed = levelSeed + (long) (chunkX * chunkX * 4987142) + (long) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L + (long) (chunkZ * 389711) ^ salt;
        return new RandomSource.JavaRandom(new Random(seed));
    }
}
