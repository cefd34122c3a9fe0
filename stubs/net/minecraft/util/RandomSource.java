// Stand-in for Minecraft's RandomSource: the random number source of entities and levels.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    double nextDouble();

    float nextFloat();

    boolean nextBoolean();

    double nextGaussian();

    void setSeed(long seed);

    /**
     * Wraps java.util.Random, where Minecraft creates its own LegacyRandomSource.
     */
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    /** A RandomSource backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        public JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }
    }
}
