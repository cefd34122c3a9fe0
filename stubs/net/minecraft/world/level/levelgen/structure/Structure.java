// Stand-in for Minecraft's Structure: a kind of generated structure (none generate in the flat world).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
