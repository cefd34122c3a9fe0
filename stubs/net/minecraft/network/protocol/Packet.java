// Stand-in for Minecraft's Packet: a message for one kind of packet listener (data only, never encoded here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
