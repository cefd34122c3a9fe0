// Stand-in for Minecraft's Component: chat text (literal, translatable with args, keybind) with siblings and style.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public interface Component {
    /** The plain text: own contents (translations resolved) followed by the siblings'. */
    String getString();

    MutableComponent copy();

    /** TranslatableContents for a translatable component, else its literal text or keybind name. */
    Object getContents();

    Style getStyle();

    List<Component> getSiblings();

    // The mods chain these on what literal(...) returns, and also need literal(...) to mix with plain
    // Component values (Optional.map(...).orElseGet(() -> someComponent)), so literal is typed Component.
    MutableComponent append(Component sibling);

    MutableComponent append(String text);

    MutableComponent withStyle(UnaryOperator<Style> change);

    MutableComponent withStyle(ChatFormatting format);

    static MutableComponent empty() {
        return new MutableComponent(MutableComponent.Kind.LITERAL, "", null, new Object[0]);
    }

    static Component literal(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, fallback, new Object[0]);
    }

    static Component keybind(String name) {
        return new MutableComponent(MutableComponent.Kind.KEYBIND, name, null, new Object[0]);
    }
}
