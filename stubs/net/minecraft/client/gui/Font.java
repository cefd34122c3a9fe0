// Stand-in for Minecraft's Font: fixed-width text measuring and line splitting (every character 6 pixels).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /**
     * Sequences not made by this stub's split measure 0, while the game measures any sequence.
     */
    public int width(FormattedCharSequence text) {
        return text instanceof Line line ? width(line.text) : 0;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > chars) {
                    if (line.length() > 0) {
                        lines.add(new Line(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(new Line(word.substring(0, chars)));
                    word = word.substring(chars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    private static final class Line implements FormattedCharSequence {
        private final String text;

        private Line(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
