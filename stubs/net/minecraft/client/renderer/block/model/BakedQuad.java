// Stand-in for Minecraft's BakedQuad: one baked model face (opaque here).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
