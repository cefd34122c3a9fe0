// Stand-in for Minecraft's SectionPos: 16-block section coordinates and their packed long keys.
package net.minecraft.core;

public class SectionPos {
    public static int posToSectionCoord(double coord) {
        return ((int) Math.floor(coord)) >> 4;
    }

    /** x in the top 22 bits, z in the next 22, y in the low 20. */
    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }
}
