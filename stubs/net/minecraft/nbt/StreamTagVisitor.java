// Stand-in for Minecraft's StreamTagVisitor: something fed with a whole stored tag while it is read.
package net.minecraft.nbt;

public interface StreamTagVisitor {
    /** Called by readers with the root tag they read. */
    default void visitRoot(Tag root) {
    }
}
