// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 view of a level's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
    }

    /** Block at local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos((sectionX << 4) + x, (sectionY << 4) + y, (sectionZ << 4) + z));
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Answers exactly from the section's states here, whereas Minecraft's palette test may
        // report true for a state that no block still holds.
        return level.sectionStates(sectionX, sectionY, sectionZ).stream().anyMatch(predicate);
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }
}
