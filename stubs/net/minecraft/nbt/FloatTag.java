// Stand-in for Minecraft's FloatTag: an immutable NBT float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        // Always allocates; Minecraft shares one instance for zero.
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_FLOAT;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }
}
