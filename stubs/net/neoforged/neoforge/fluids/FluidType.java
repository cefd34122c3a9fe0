// Stand-in for NeoForge's FluidType: a kind of fluid entities can be in (only water is used).
package net.neoforged.neoforge.fluids;

public class FluidType {
    public FluidType() {
    }
}
