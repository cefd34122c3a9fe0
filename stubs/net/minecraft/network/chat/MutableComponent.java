// Stand-in for Minecraft's MutableComponent: a component whose siblings and style can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.locale.Language;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    private final String text;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Kind kind, String text, String fallback, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public MutableComponent withStyle(ChatFormatting format) {
        // Only sets the color; Minecraft applies the format itself, so bold, italic or reset take
        // effect there.
        style = style.withColor(format);
        return this;
    }

    @Override
    public Object getContents() {
        // Literal and keybind parts come back as bare Strings; Minecraft returns ComponentContents
        // objects for all kinds.
        return kind == Kind.TRANSLATABLE ? new TranslatableContents(text, fallback, args) : text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(kind, text, fallback, args.clone());
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        // A keybind yields its raw name; Minecraft resolves it to the bound key's text.
        StringBuilder out = new StringBuilder(kind == Kind.TRANSLATABLE ? format() : text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The template is the language's text for the key, else the fallback or the key; %s and %n$s take the arguments. */
    private String format() {
        String template = Language.getInstance().getOrDefault(text, fallback != null ? fallback : text);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argument(next++));
                i++;
            } else {
                int end = i + 1;
                while (end < template.length() && Character.isDigit(template.charAt(end))) {
                    end++;
                }
                if (end > i + 1 && end + 1 < template.length() && template.charAt(end) == '$' && template.charAt(end + 1) == 's') {
                    out.append(argument(Integer.parseInt(template.substring(i + 1, end)) - 1));
                    i = end + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        // An out-of-range index gives empty text; Minecraft then shows the whole template
        // unformatted.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && kind == other.kind && text.equals(other.text)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args)
                && siblings.equals(other.siblings) && style.equals(other.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, text, fallback, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        return getString();
    }
}
