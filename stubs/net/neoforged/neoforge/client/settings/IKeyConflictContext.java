// Stand-in for NeoForge's IKeyConflictContext: when a key binding is active and which contexts it clashes with.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
