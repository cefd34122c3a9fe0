// Stand-in for Minecraft's in-game Gui: the HUD column heights NeoForge tracks.
package net.minecraft.client.gui;

public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
}
