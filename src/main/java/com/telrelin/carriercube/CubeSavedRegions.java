/*
 * Lists every chunk saved in a folder of Anvil region files as an iterator. open() scans each
 * region file whose name parses as r.X.Z.mca, reads its 4096-byte location header, and records
 * which of its 1024 chunk slots hold data. The regions are then sorted by distance from a given
 * chunk. hasNext() and next() walk that sorted list region by region, and within each region they
 * go through slots in index order. They share the region/index cursor, which only ever moves
 * forward.
 */
package com.telrelin.carriercube;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.ChunkPos;

/**
 * Iterates the chunks present in a folder's Anvil region files, nearest regions
 * first. Files that vanish or have a truncated header are skipped.
 */
final class CubeSavedRegions implements Iterator<ChunkPos> {

    /**
     * Captures the signed region X and Z from a file name. For example, r.-1.2.mca gives region
     * (-1, 2).
     */
    private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /**
     * Slot i of present stands for the chunk at local x = i & 31, z = i >> 5 within the 32×32
     * region.
     */
    private record Region(int x, int z, BitSet present) {}

    private final List<Region> regions;
    /**
     * The number of present chunks across all regions, fixed at construction. It does not change
     * as the iterator advances.
     */
    private final int total;
    int total() { return total; }
    private int region;
    private int index;

    private CubeSavedRegions(List<Region> regions) {
        this.regions = regions;
        this.total = regions.stream().mapToInt(r -> r.present.cardinality()).sum();
    }

    static CubeSavedRegions open(Path regionDirectory, ChunkPos tugPos) {
        List<Region> loaded = new ArrayList<>();
        if (Files.isDirectory(regionDirectory)) {
            // The glob pre-filters file names. The regex below still rejects names whose
            // coordinates are not integers.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(regionDirectory, "r.*.*.mca")) {
                // One buffer is shared by all files and cleared before each read.
                ByteBuffer header = ByteBuffer.allocate(4096);
                for (Path file : files) {
                    Matcher match = NAME.matcher(file.getFileName().toString());
                    if (!match.matches()) continue;
                    header.clear();
                    try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                        // Keeps reading until the header is full or the channel reports no more
                        // bytes, since one read may return only part of it.
                        while (header.hasRemaining() && channel.read(header) > 0) {}
                    } catch (NoSuchFileException gone) {
                        continue;
                    }
                    if (header.position() != 4096) continue; // ignore a truncated header
                    header.flip();
                    // A chunk is present when its location entry has at least two sectors' offset.
                    BitSet present = new BitSet(1024);
                    for (int i = 0; i < 1024; i++) {
                        // Each 4-byte entry keeps the sector offset in its upper 24 bits. Offsets
                        // 0 and 1 fall inside the region header itself, so they cannot point to
                        // stored chunk data.
                        if ((header.getInt() >>> 8) >= 2) present.set(i);
                    }
                    loaded.add(new Region(Integer.parseInt(match.group(1)),
                            Integer.parseInt(match.group(2)), present));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Sorts by distance from the region's centre chunk to the given chunk. For example, region
        // (1, -1) is centred at chunk (48, -16).
        loaded.sort(Comparator.comparingDouble(r -> Math.hypot(
                r.x * 32.0 + 16.0 - tugPos.x, r.z * 32.0 + 16.0 - tugPos.z)));
        return new CubeSavedRegions(loaded);
    }

    /**
     * Moves the cursor to the next set slot, or on to the next region, without consuming it.
     * Calling it again is harmless because the cursor already sits on a present slot.
     */
    @Override public boolean hasNext() {
        while (region < regions.size()) {
            int next = regions.get(region).present.nextSetBit(index);
            if (next >= 0) { index = next; return true; }
            index = 0;
            region++;
        }
        return false;
    }

    @Override public ChunkPos next() {
        if (!hasNext()) throw new NoSuchElementException();
        Region r = regions.get(region);
        // Consumes the current slot. For example, slot 33 in region (2, 0) gives chunk (65, 1).
        int bit = index++;
        return new ChunkPos(r.x * 32 + (bit & 31), r.z * 32 + (bit >> 5));
    }
}
