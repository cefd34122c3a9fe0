// Stand-in for Minecraft's PlayerList: the players of all the server's levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Builds a new list from every level on each call, where Minecraft returns its own list of
     * players.
     */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) players.addAll(level.players());
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : getPlayers()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : getPlayers()) if (player.getName().getString().equalsIgnoreCase(name)) return player;
        return null;
    }
}
