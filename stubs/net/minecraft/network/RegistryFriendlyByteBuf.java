// Stand-in for Minecraft's RegistryFriendlyByteBuf: the byte buffer used for play payloads and spawn data.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }
}
