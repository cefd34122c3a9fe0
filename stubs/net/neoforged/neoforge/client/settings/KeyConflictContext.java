// Stand-in for NeoForge's KeyConflictContext: the built-in key binding contexts.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME;

    /** In game: no screen is open. */
    @Override
    public boolean isActive() {
        return Minecraft.getInstance().screen == null;
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other;
    }
}
