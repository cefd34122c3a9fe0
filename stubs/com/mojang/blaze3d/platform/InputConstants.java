// Stand-in for Minecraft's InputConstants: key types, keys and the key codes the mods name.
package com.mojang.blaze3d.platform;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;

    public enum Type {
        KEYSYM,
        MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's name as the game shows it on a US layout in English, for the keys the mods bind: a letter or digit key's character, F1 to F25, Home, End, the mouse buttons. */
        public Component getDisplayName() {
            if (type == Type.MOUSE) {
                return Component.literal(value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1));
            }
            if (value >= 48 && value <= 57 || value >= 65 && value <= 90) {
                return Component.literal(String.valueOf((char) value));
            }
            if (value >= 290 && value <= 314) {
                return Component.literal("F" + (value - 289));
            }
            return Component.literal(value == 268 ? "Home" : value == 269 ? "End" : type + ":" + value);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }
}
