// Stand-in for Minecraft's ByteTag: an immutable NBT byte value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        // Always a new instance; Minecraft returns cached ones.
        return new ByteTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_BYTE;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "b";
    }
}
