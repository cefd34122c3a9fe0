/*
 * Collects structure locations around a fixed origin over repeated step calls. It first sweeps a
 * 33 by 33 chunk square of already-loaded chunks, then walks chunk positions from a
 * CubeSavedRegions directory opened on the I/O pool, reading structure starts from saved chunk
 * data with at most 24 reads outstanding. Hits build up in an insertion-ordered set, and the live
 * set stops a chunk from being scanned twice. When both phases end, a background task sorts,
 * groups and tiles the hits. A later step call publishes that index, after which page and markers
 * answer from it.
 */
package com.telrelin.carriercube;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces;
import net.minecraft.world.level.storage.LevelResource;

/** Incrementally scans loaded chunks and saved region files for structures, then indexes them off-thread. */
final class CubeRadar {
    /**
     * Pseudo-type ids appended after the registry structure ids. They also serve as icon and
     * translation keys.
     */
    static final String SLIME = "dnvcarriercube:slime_chunk";
    static final String PORTAL = "dnvcarriercube:portal_room";
    static final int PAGE = 24;
    static final int RADIUS = 16;

    /**
     * Equality covers both type and position, so the same structure reported by a loaded chunk and
     * by saved data collapses to one entry in the hit set.
     */
    record Hit(String type, BlockPos pos) {}
    /**
     * The collector's result is read only after the future from scanChunk has completed.
     */
    private record Read(ChunkPos at, CollectFields fields, CompletableFuture<Void> done) {}
    /**
     * All four views are built together off-thread and published as one unit, so queries never see
     * a mix of old and new views.
     */
    private record Index(List<Hit> distance, List<Hit> grouped, Map<String, List<Hit>> categories,
            Map<Long, List<Hit>> tiles) {}

    private final BlockPos origin;
    private final ChunkPos central;
    private final LinkedHashSet<Hit> hits = new LinkedHashSet<>();
    /**
     * Packed chunk positions already scanned in this run.
     */
    private final Set<Long> live = new HashSet<>();
    /**
     * FIFO of outstanding saved-chunk reads. It is drained only from the head, so results are
     * handled in request order.
     */
    private final ArrayDeque<Read> pending = new ArrayDeque<>();
    private final CompletableFuture<CubeSavedRegions> directory;
    private final List<String> types;
    /**
     * cursor runs from 0 to 1089 over the sweep square. visited counts positions taken from the
     * directory. total stays 0 until the directory is open.
     */
    private int cursor, visited, total;
    /**
     * Non-null once scanning has ended. From then on, step only waits for and publishes this
     * result.
     */
    private CompletableFuture<Index> indexing;
    private List<Hit> byDistance = List.of(), byType = List.of();
    private Map<String, List<Hit>> categories = Map.of();
    private Map<Long, List<Hit>> tiles = Map.of();
    /**
     * Packs 128-block tile coordinates. These keys match the spatial map built in step.
     */
    private static long tile(int x, int z) { return ChunkPos.asLong(x, z); }
    /**
     * Visits only the tiles overlapping the square of half-width radius around (x, z). Arithmetic
     * shifts floor negative values, so x = -1 falls in tile -1. With x = 300 and radius 16, the
     * tile range is 284>>7 to 316>>7, which is tile 2 alone. Before an index is published, tiles
     * is empty and so is the result.
     */
    ListTag markers(String type, int x, int z, int radius) {
        ListTag result = new ListTag();
        for (int bx = (x - radius) >> 7; bx <= (x + radius) >> 7; bx++) {
            for (int bz = (z - radius) >> 7; bz <= (z + radius) >> 7; bz++) {
                for (Hit hit : tiles.getOrDefault(tile(bx, bz), List.of())) {
                    // An empty type matches every hit. The distance test is a square, not a
                    // circle.
                    if ((type.isEmpty() || type.equals(hit.type))
                            && Math.abs(hit.pos.getX() - x) <= radius
                            && Math.abs(hit.pos.getZ() - z) <= radius) {
                        CompoundTag row = new CompoundTag();
                        row.putString("t", hit.type);
                        row.putLong("p", hit.pos.asLong());
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }
    /**
     * Set when a saved-chunk read or the directory future completes exceptionally.
     */
    private boolean failed;
    /**
     * The directory is opened asynchronously, so construction never waits on disk.
     */
    CubeRadar(ServerLevel level, BlockPos pos) {
        this.origin = pos.immutable();
        this.central = new ChunkPos(origin);
        // Registry ids are sorted as strings, and then the two pseudo-types are appended last.
        ArrayList<String> ids = new ArrayList<>(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .keySet().stream().map(Object::toString).sorted().toList());
        ids.add(SLIME);
        ids.add(PORTAL);
        types = List.copyOf(ids);
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path region = DimensionType.getStorageFolder(level.dimension(), root).resolve("region");
        directory = CompletableFuture.supplyAsync(() -> CubeSavedRegions.open(region, central), Util.ioPool());
    }
    /**
     * Rebuilds a type list from a view tag's "structureTypes" strings in their stored order, then
     * appends the same two pseudo-types.
     */
    static List<String> filterTypes(CompoundTag view) {
        ArrayList<String> types = new ArrayList<>();
        view.getList("structureTypes", Tag.TAG_STRING).forEach(id -> types.add(id.getAsString()));
        types.add(SLIME);
        types.add(PORTAL);
        return List.copyOf(types);
    }

    /**
     * Sorts the ResourceLocation keys by their own ordering before turning them into strings.
     */
    static ListTag structureTypes(ServerLevel world) {
        ListTag ids = new ListTag();
        world.registryAccess().registryOrThrow(Registries.STRUCTURE).keySet().stream()
                .sorted().forEach(id -> ids.add(StringTag.valueOf(id.toString())));
        return ids;
    }
    List<String> types() { return types; }
    boolean failed() { return failed; }
    /**
     * Stores an immutable copy, because callers may pass mutable positions. A repeated hit is
     * ignored by the set.
     */
    private void offer(String type, BlockPos pos) { hits.add(new Hit(type, pos.immutable())); }
    /**
     * Horizontal distance only, so Y is ignored.
     */
    private double distance(BlockPos p) { return Math.hypot(p.getX() - (double) origin.getX(), p.getZ() - (double) origin.getZ()); }
    /**
     * Runs only in the overworld. A chunk counts when the seeded random's nextInt(10) is 0,
     * roughly one chunk in ten. The marker sits at the chunk's middle column at the origin's Y.
     */
    private void slime(ServerLevel level, ChunkPos at) {
        if (level.dimension() != Level.OVERWORLD
                || WorldgenRandom.seedSlimeChunk(at.x, at.z, level.getSeed(), 987234911L).nextInt(10) != 0) return;
        offer(SLIME, new BlockPos(at.getMiddleBlockX(), origin.getY(), at.getMiddleBlockZ()));
    }

    /**
     * The live check makes a second call for the same chunk a no-op. Starts with no registry key
     * or an invalid start are skipped.
     */
    private void loaded(ServerLevel level, LevelChunk chunk) {
        ChunkPos at = chunk.getPos();
        if (!live.add(at.toLong())) return;
        slime(level, at);
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            StructureStart start = entry.getValue();
            ResourceLocation id = registry.getKey(entry.getKey());
            if (id == null || !start.isValid()) continue;
            offer(id.toString(), start.getBoundingBox().getCenter());
            // Portal-room boxes are passed in the same min/max order as saved BB arrays, so
            // portalPiece serves both phases.
            if (id.toString().equals("minecraft:stronghold")) {
                for (StructurePiece p : start.getPieces())
                    if (p instanceof StrongholdPieces.PortalRoom && p.getOrientation() != null) {
                        BoundingBox box = p.getBoundingBox();
                        portalPiece(new int[]{box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()},
                                p.getOrientation().get2DDataValue());
                    }
            }
        }
        // Frame scanning needs real block states, so it only runs here for loaded chunks.
        if (level.dimension() == Level.OVERWORLD) scanPortalFrames(level, chunk);
    }

    /** Returns true once the sorted and grouped index has been published. */
    boolean step(ServerLevel level) {
        // Once published, every later call returns true. The join cannot block because isDone was
        // checked first.
        if (indexing != null) {
            if (!indexing.isDone()) return false;
            Index index = indexing.join();
            byDistance = index.distance; byType = index.grouped; categories = index.categories; tiles = index.tiles;
            return true;
        }
        try {
            // Eight sweep positions per call. Cursor 0 maps to offset (-16, -16) and cursor 1088
            // to (16, 16). Chunks not loaded at that moment are left to the saved-data phase.
            for (int i = 0; i < 8 && cursor < 1089; i++, cursor++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(central.x + cursor % 33 - 16, central.z + cursor / 33 - 16);
                if (chunk != null) loaded(level, chunk);
            }
            // The saved phase needs both a finished sweep and an open directory.
            if (cursor < 1089 || !directory.isDone()) return false;
            CubeSavedRegions saved = directory.join();
            total = 1089 + saved.total();

            // Handles up to 24 finished reads and stops at the first unfinished one. join rethrows
            // a failed read as CompletionException, which ends scanning below.
            for (int budget = 0; budget < 24 && !pending.isEmpty() && pending.peek().done.isDone(); budget++) {
                Read read = pending.remove();
                read.done.join();
                // Skipped when the collector produced no compound for the chunk.
                if (!(read.fields.getResult() instanceof CompoundTag nbt)) continue;
                slime(level, read.at);
                CompoundTag starts = nbt.getCompound("structures").getCompound("starts");
                // Falls back from the newer top-level layout to the older nested Level layout.
                if (starts.isEmpty()) starts = nbt.getCompound("Level").getCompound("Structures").getCompound("Starts");
                parseStarts(starts, read.at);
            }
            // Queues up to 24 new reads per call, never more than 24 outstanding. Positions
            // already scanned still count as visited, and a chunk loaded since the sweep is read
            // directly instead of from disk.
            for (int budget = 0; budget < 24 && pending.size() < 24 && saved.hasNext(); budget++) {
                ChunkPos at = saved.next();
                visited++;
                if (live.contains(at.toLong())) continue;
                LevelChunk chunk = level.getChunkSource().getChunkNow(at.x, at.z);
                if (chunk != null) { loaded(level, chunk); continue; }
                // Only the two start-compound paths and DataVersion are selected, so the scanner
                // does not collect the rest of the chunk.
                CollectFields fields = new CollectFields(
                        new FieldSelector("structures", CompoundTag.TYPE, "starts"),
                        new FieldSelector("Level", "Structures", CompoundTag.TYPE, "Starts"),
                        new FieldSelector(IntTag.TYPE, "DataVersion"));
                pending.add(new Read(at, fields, level.getChunkSource().chunkScanner().scanChunk(at, fields)));
            }
            if (saved.hasNext() || !pending.isEmpty()) return false;
        } catch (CompletionException error) {
            failed = true;
            LogUtils.getLogger().warn("Carrier radar could not finish reading saved regions", error);
        }

        // Ties on distance are broken by type and then by packed position, so equal inputs always
        // produce the same order.
        Comparator<Hit> nearest = Comparator.<Hit>comparingDouble(h -> distance(h.pos)).thenComparing(Hit::type).thenComparingLong(h -> h.pos.asLong());
        // The background task works on a copy. Clearing the sets frees them, and no further
        // scanning happens once indexing is set.
        List<Hit> snapshot = List.copyOf(hits);
        hits.clear(); live.clear();
        indexing = CompletableFuture.supplyAsync(() -> {
            List<Hit> distance = snapshot.stream().sorted(nearest).toList();
            TreeMap<String, List<Hit>> groups = new TreeMap<>();
            for (Hit hit : distance) groups.computeIfAbsent(hit.type, k -> new ArrayList<>()).add(hit);
            HashMap<Long, List<Hit>> spatial = new HashMap<>();
            // Uses the same 128-block tile keys that markers looks up.
            for (Hit hit : distance) spatial.computeIfAbsent(tile(hit.pos.getX() >> 7, hit.pos.getZ() >> 7), k -> new ArrayList<>()).add(hit);
            // Joins the TreeMap groups in key order, and each group is already sorted by distance.
            return new Index(distance, groups.values().stream().flatMap(Collection::stream).toList(), groups, spatial);
        }, Util.backgroundExecutor());
        // The call that starts indexing returns false, and true comes from a later call.
        return false;
    }

    /**
     * Bare legacy ids are lowercased and given the minecraft namespace. The centre uses (min + max
     * + 1) >> 1: min 10 and max 13 give 24 >> 1 = 12. Without any box, the chunk middle at the
     * origin's Y is used.
     */
    private void parseStarts(CompoundTag starts, ChunkPos at) {
        for (String key : starts.getAllKeys()) {
            CompoundTag start = starts.getCompound(key);
            String id = start.getString("id");
            if (id.isEmpty() || id.equalsIgnoreCase("INVALID")) continue;
            if (!id.contains(":")) id = "minecraft:" + id.toLowerCase(Locale.ROOT);
            ListTag children = start.getList("Children", Tag.TAG_COMPOUND);
            int[] total = null;
            for (Tag child : children) {
                CompoundTag part = (CompoundTag) child;
                int[] box = part.getIntArray("BB");
                if (box.length != 6) continue;
                // Cloning makes the min/max writes below go to a separate array.
                if (total == null) total = box.clone();
                else for (int i = 0; i < 3; i++) {
                    total[i] = Math.min(total[i], box[i]);
                    total[i + 3] = Math.max(total[i + 3], box[i + 3]);
                }
                // Matches a stronghold portal-room child id, with or without the namespace.
                if (part.getString("id").toLowerCase(Locale.ROOT).matches("(minecraft:)?shpr"))
                    portalPiece(box, part.getInt("O"));
            }
            int[] bounds = start.getIntArray("BB");
            // The start's own box, when present, replaces the union of its children.
            if (bounds.length == 6) total = bounds;
            offer(id, total == null ? new BlockPos(at.getMiddleBlockX(), origin.getY(), at.getMiddleBlockZ())
                    : new BlockPos(total[0] + total[3] + 1 >> 1, total[1] + total[4] + 1 >> 1, total[2] + total[5] + 1 >> 1));
        }
    }

    /**
     * Orientations outside 0 to 3 are ignored. The default case covers SOUTH: a box with minX 100
     * and minZ 200 yields (105, minY + 3, 210). NORTH measures from maxZ, and WEST from maxX.
     */
    private void portalPiece(int[] b, int orientation) {
        if (orientation < 0 || orientation > 3) return;
        int x = b[0] + 5, z = b[2] + 10;
        switch (Direction.from2DDataValue(orientation)) {
            case NORTH -> z = b[5] - 10;
            case EAST -> { x = b[0] + 10; z = b[2] + 5; }
            case WEST -> { x = b[3] - 10; z = b[2] + 5; }
            default -> {}
        }
        offer(PORTAL, new BlockPos(x, b[1] + 3, z));
    }

    int total() { return total; }
    /**
     * Counts sweep positions plus directory positions taken, minus reads still outstanding. It is
     * meant to be compared with total.
     */
    int progress() { return cursor + visited - pending.size(); }

    /**
     * With a type filter, the per-type list is used whatever the grouped flag says. The offset is
     * clamped to the start of the last page: with 50 rows and offset 999, it becomes 49 / 24 * 24
     * = 48. An empty list gives 0.
     */
    CompoundTag page(String type, boolean grouped, int offset) {
        List<Hit> rows = grouped ? byType : byDistance, selected = type.isEmpty() ? rows : categories.getOrDefault(type, List.of());
        int start = Math.max(0, Math.min(offset, Math.max(0, selected.size() - 1) / PAGE * PAGE));
        CompoundTag page = new CompoundTag(); ListTag list = new ListTag();
        for (Hit hit : selected.subList(start, Math.min(start + PAGE, selected.size()))) {
            CompoundTag row = new CompoundTag();
            row.putString("t", hit.type); row.putLong("p", hit.pos.asLong());
            row.putInt("d", (int) Math.round(distance(hit.pos))); list.add(row);
        }
        page.put("rows", list); page.putInt("total", selected.size()); page.putInt("offset", start);
        page.putString("filter", type); page.putBoolean("group", grouped); return page;
    }

    /** Finds complete end-portal rings in sections that may contain frames. */
    private void scanPortalFrames(ServerLevel level, LevelChunk chunk) {
        var sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            var section = sections[i];
            // Skips sections whose palette cannot contain frames.
            if (!section.maybeHas(candidate -> candidate.is(Blocks.END_PORTAL_FRAME))) continue;
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = section.getBlockState(x, y, z);
                // A south-facing frame on the ring's north edge lies two blocks north of the
                // ring's centre. Of the three north-edge frames, only the middle one produces a
                // centre that passes completeRing.
                if (!faces(state, Direction.SOUTH)) continue;
                BlockPos center = new BlockPos(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z + 2);
                if (completeRing(level, center)) offer(PORTAL, center);
            }
        }
    }

    private static boolean faces(BlockState state, Direction facing) {
        return state.is(Blocks.END_PORTAL_FRAME) && state.getValue(EndPortalFrameBlock.FACING) == facing;
    }

    /**
     * Requires three frames two blocks out on each horizontal side, each facing back toward the
     * centre. Eyes are not checked, and a frame in an unloaded chunk fails the ring.
     */
    private static boolean completeRing(ServerLevel level, BlockPos center) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos middle = center.relative(side, 2);
            for (int offset = -1; offset <= 1; offset++) {
                BlockPos at = middle.relative(side.getClockWise(), offset);
                LevelChunk chunk = level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
                if (chunk == null || !faces(chunk.getBlockState(at), side.getOpposite())) return false;
            }
        }
        return true;
    }

}
