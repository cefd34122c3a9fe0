// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, level, server, position, permission level) and where its replies go.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType("A player is required to run this command here");

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    /** Every reply sent through this source (success, failure, system), in order. */
    public final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel,
                              MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    /** A source for a player: its position, level, server and permission level at this moment. */
    public CommandSourceStack(ServerPlayer player) {
        this(player, player.position(), player.serverLevel(), permissionLevel(player), player.server);
    }

    private static int permissionLevel(ServerPlayer player) {
        int level = 0;
        while (level < 4 && player.hasPermissions(level + 1)) {
            level++;
        }
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored here; Minecraft also relays the message to operators when it is
     * set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /**
     * The message is kept as given; Minecraft styles failures red before sending them.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        if (entity instanceof Player player) {
            player.sendSystemMessage(message);
        }
    }
}
