// Stand-in for Minecraft's HolderLookup: only the Provider type the save/load methods pass around.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
