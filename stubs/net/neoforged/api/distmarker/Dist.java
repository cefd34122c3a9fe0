// Stand-in for NeoForge's Dist: the physical side (client or dedicated server).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
