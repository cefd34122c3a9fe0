// Stand-in for Minecraft's LocalPlayer: the client's own player with its connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
    }

    /** Closes the open menu on this side and clears the screen. */
    public void clientSideCloseContainer() {
        closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
