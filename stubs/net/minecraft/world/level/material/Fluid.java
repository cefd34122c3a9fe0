// Stand-in for Minecraft's Fluid: a fluid type with its default state and fluid tags.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    final Set<TagKey<Fluid>> tags = new HashSet<>();
    private final FluidState defaultState;

    protected Fluid(int amount) {
        this.defaultState = new FluidState(this, amount);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /** Same fluid family (source and flowing forms of one liquid). */
    public boolean isSame(Fluid other) {
        return other == this;
    }
}
