// Stand-in for Minecraft's LongTag: an immutable NBT long value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        // Always allocates; Minecraft caches -128 to 1024.
        return new LongTag(data);
    }

    @Override
    public byte getId() {
        return (byte) Tag.TAG_LONG;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }
}
