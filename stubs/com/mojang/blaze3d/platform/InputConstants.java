// Stand-in for Minecraft's InputConstants: key types, keys and the key codes the mods name.
package com.mojang.blaze3d.platform;

import java.util.Objects;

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
