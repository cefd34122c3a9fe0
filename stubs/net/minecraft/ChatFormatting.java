// Stand-in for Minecraft's ChatFormatting: the chat colours the mods use.
package net.minecraft;

public enum ChatFormatting {
    DARK_BLUE,
    DARK_GRAY,
    GRAY,
    AQUA
}
