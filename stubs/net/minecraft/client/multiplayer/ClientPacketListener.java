// Stand-in for Minecraft's ClientPacketListener: the client connection; chat commands go to the sink the host gives.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commandSink;

    public ClientPacketListener(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    public void sendCommand(String command) {
        commandSink.accept(command);
    }
}
