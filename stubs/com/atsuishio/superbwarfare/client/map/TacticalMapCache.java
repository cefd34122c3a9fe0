// Stand-in for Superb Warfare's TacticalMapCache: tactical map tiles by 256-block region (no textures are made here).
package com.atsuishio.superbwarfare.client.map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class TacticalMapCache {
    public static final TacticalMapCache INSTANCE = new TacticalMapCache();

    public static class RegionPos {
        private final int rx;
        private final int rz;

        public RegionPos(int rx, int rz) {
            this.rx = rx;
            this.rz = rz;
        }

        public int getRx() {
            return rx;
        }

        public int getRz() {
            return rz;
        }
    }

    public void processPendingChunks(double x, double z, int budget) {
    }

    public void processChunkUpdates(Level level, double x, double z) {
    }

    public void periodicRescan(Level level, double x, double z) {
    }

    public void uploadDirtyTextures() {
    }

    public void flushPendingDiskWritesIfNeeded() {
    }

    /** Regions (256 blocks) overlapping the square of the given radius around the block position. */
    public List<RegionPos> getVisibleTiles(int x, int z, int radius) {
        List<RegionPos> tiles = new ArrayList<>();
        for (int rx = Math.floorDiv(x - radius, 256); rx <= Math.floorDiv(x + radius, 256); rx++) {
            for (int rz = Math.floorDiv(z - radius, 256); rz <= Math.floorDiv(z + radius, 256); rz++) {
                tiles.add(new RegionPos(rx, rz));
            }
        }
        return tiles;
    }

    public ResourceLocation getTileTexture(int rx, int rz) {
        return null;
    }
}
