// Stand-in for Minecraft's UuidArgument: a UUID written in its usual hyphenated form.
package net.minecraft.commands.arguments;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;

public class UuidArgument implements ArgumentType<UUID> {
    /**
     * The error text is a fixed English string here, where Minecraft's UuidArgument uses a
     * translatable message.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType("Invalid UUID");
    private static final Pattern ALLOWED = Pattern.compile("^([-A-Fa-f0-9]+)");

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        Matcher matcher = ALLOWED.matcher(reader.getRemaining());
        if (matcher.find()) {
            String text = matcher.group(1);
            try {
                UUID id = UUID.fromString(text);
                reader.setCursor(reader.getCursor() + text.length());
                return id;
            } catch (IllegalArgumentException ignored) {
                // falls through to the error below
            }
        }
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
