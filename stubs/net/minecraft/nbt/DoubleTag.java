// Stand-in for Minecraft's DoubleTag: an immutable NBT double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        // Always allocates; Minecraft shares one instance for zero.
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_DOUBLE;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "d";
    }
}
