// Stand-in for Minecraft's NeutralMob: marks mobs that only attack when angered.
package net.minecraft.world.entity;

public interface NeutralMob {
}
