// Stand-in for Minecraft's FormattedCharSequence: a line of styled text as laid out by a font (opaque here).
package net.minecraft.util;

public interface FormattedCharSequence {
}
