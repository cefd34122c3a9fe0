// Stand-in for Minecraft's WorldCoordinates: three world coordinates read as "x y z".
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    /**
     * The error text is a fixed English string here, where Minecraft's parser uses a translatable
     * message for an incomplete position.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType("Incomplete (expected 3 coordinates)");

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(x.get(base.x), y.get(base.y), z.get(base.z));
    }

    private static void separator(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        separator(reader, start);
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        separator(reader, start);
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(reader));
    }

    public static WorldCoordinates parseDouble(StringReader reader, boolean centreCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseDouble(reader, centreCorrect);
        separator(reader, start);
        WorldCoordinate y = WorldCoordinate.parseDouble(reader, false);
        separator(reader, start);
        return new WorldCoordinates(x, y, WorldCoordinate.parseDouble(reader, centreCorrect));
    }
}
