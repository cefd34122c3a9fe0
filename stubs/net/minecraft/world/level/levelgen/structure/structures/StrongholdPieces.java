// Stand-in for Minecraft's StrongholdPieces: the stronghold piece kinds the mods test for.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StrongholdPieces {
    public static class PortalRoom extends StructurePiece {
        public PortalRoom(BoundingBox boundingBox, Direction orientation) {
            super(boundingBox, orientation);
        }
    }
}
