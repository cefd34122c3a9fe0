// Stand-in for Minecraft's ShortTag: an immutable NBT short value.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag valueOf(short data) {
        // Always allocates; Minecraft caches -128 to 1024.
        return new ShortTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_SHORT;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "s";
    }
}
