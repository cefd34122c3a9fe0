// Stand-in for Minecraft's KeyMapping: a named key binding that holds its key, down state and click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    /**
     * Unlike the game, scanCode is ignored here, so a scancode-type binding never matches.
     */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean isConflictContextAndModifierActive() {
        return conflictContext == null || conflictContext.isActive();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean isDown() {
        return isDown;
    }

    /**
     * Unlike the game, where KeyMapping.click counts the clicks and setDown only stores the state,
     * a press through setDown adds a click here.
     */
    public void setDown(boolean down) {
        if (down && !isDown) {
            clickCount++;
        }
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
