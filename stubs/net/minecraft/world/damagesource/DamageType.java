// Stand-in for Minecraft's DamageType: the data of a damage type, here just its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
