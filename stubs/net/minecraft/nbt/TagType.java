// Stand-in for Minecraft's TagType: identifies one NBT tag kind by its id.
package net.minecraft.nbt;

public final class TagType<T extends Tag> {
    private final int id;

    TagType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
