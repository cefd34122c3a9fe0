// Stand-in for Minecraft's ChunkAccess: a 16-wide column of a level, read through to the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public class ChunkAccess {
    protected final Level level;
    protected final ChunkPos chunkPos;
    private final LevelChunkSection[] sections;

    public ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.sections = new LevelChunkSection[level.getMaxSection() - level.getMinSection()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, chunkPos.x, level.getMinSection() + i, chunkPos.z);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /**
     * Answers for any position by asking the level, and does not check that pos lies inside this
     * chunk; Minecraft's LevelChunk instead reads its own sections using only the low four bits of
     * x and z.
     */
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionYFromSectionIndex(int index) {
        return level.getMinSection() + index;
    }

    /** No structures are generated in the flat world. */
    public Map<Structure, StructureStart> getAllStarts() {
        return Map.of();
    }
}
