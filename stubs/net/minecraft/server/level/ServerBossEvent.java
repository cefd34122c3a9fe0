// Stand-in for Minecraft's ServerBossEvent: a boss bar with the set of players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Changing the name, progress, colour or overlay sends nothing here, unlike Minecraft's
 * ServerBossEvent, which sends an update to every player who sees the bar.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    // Each player who starts or stops seeing the bar is told so.
    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public void removeAllPlayers() {
        List.copyOf(players).forEach(this::removePlayer);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            players.forEach(player -> player.connection.send(visible ? ClientboundBossEventPacket.createAddPacket(this)
                    : ClientboundBossEventPacket.createRemovePacket(getId())));
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
