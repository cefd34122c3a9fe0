// Stand-in for Minecraft's ModelBaker: the model baking service handed to geometry (unused here).
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
