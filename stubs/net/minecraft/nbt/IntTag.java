// Stand-in for Minecraft's IntTag: an immutable NBT int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(Tag.TAG_INT);

    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        // Always allocates; Minecraft caches tags from -128 to 1024.
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_INT;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "";
    }
}
