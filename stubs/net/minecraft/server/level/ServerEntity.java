// Stand-in for Minecraft's ServerEntity: the entity tracker handed to getAddEntityPacket.
package net.minecraft.server.level;

public class ServerEntity {
}
