// Stand-in for Minecraft's WorldCoordinate: one coordinate, absolute or relative ("~", "~2.5") to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public record WorldCoordinate(boolean relative, double value) {
    private static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType("Expected a coordinate");
    private static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType("Expected a block position");

    public double get(double base) {
        return relative ? value + base : value;
    }

    private static boolean isRelative(StringReader reader) {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            return true;
        }
        return false;
    }

    private static boolean hasNumber(StringReader reader) {
        return reader.canRead() && reader.peek() != ' ';
    }

    /** Block coordinates: absolute values are whole numbers, relative offsets may have decimals. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_INT.createWithContext(reader);
        }
        // A leading "^" is not checked here, so it fails as a bad number; Minecraft rejects it as
        // mixing world and local coordinates.
        boolean relative = isRelative(reader);
        if (relative) {
            return new WorldCoordinate(true, hasNumber(reader) ? reader.readDouble() : 0.0D);
        }
        return new WorldCoordinate(false, reader.readInt());
    }

    /** Position coordinates: whole absolute x and z are moved to the block centre when centreCorrect is set. */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centreCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        }
        boolean relative = isRelative(reader);
        if (relative) {
            return new WorldCoordinate(true, hasNumber(reader) ? reader.readDouble() : 0.0D);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
        return new WorldCoordinate(false, whole && centreCorrect ? value + 0.5D : value);
    }
}
