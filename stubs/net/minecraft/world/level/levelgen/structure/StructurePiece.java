// Stand-in for Minecraft's StructurePiece: one part of a structure, with its box and facing.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Direction;

public class StructurePiece {
    protected BoundingBox boundingBox;
    private Direction orientation;

    protected StructurePiece(BoundingBox boundingBox, Direction orientation) {
        this.boundingBox = boundingBox;
        this.orientation = orientation;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Direction getOrientation() {
        return orientation;
    }
}
