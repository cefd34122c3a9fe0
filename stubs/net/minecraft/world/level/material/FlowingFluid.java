// Stand-in for Minecraft's FlowingFluid: a liquid with a source form (amount 8) and a flowing form.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private FlowingFluid other;

    FlowingFluid(boolean source) {
        super(source ? 8 : 7);
    }

    static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.other = flowing;
        flowing.other = source;
    }

    @Override
    public boolean isSame(Fluid fluid) {
        return fluid == this || fluid == other;
    }
}
