// Stand-in for NeoForge's Event base class: every bus event extends it; holds the cancelled flag.
package net.neoforged.bus.api;

public class Event {
    boolean canceled;

    protected Event() {
    }
}
