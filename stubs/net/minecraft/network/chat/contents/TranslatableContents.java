// Stand-in for Minecraft's TranslatableContents: a component's translation key, fallback and arguments.
package net.minecraft.network.chat.contents;

public record TranslatableContents(String getKey, String getFallback, Object[] getArgs) {
}
