// Stand-in for GeckoLib's GeoItem: an animated item; stacks carry no animation id here.
package software.bernie.geckolib.animatable;

import net.minecraft.world.item.ItemStack;

public interface GeoItem extends GeoAnimatable {
    static long getId(ItemStack stack) {
        return Long.MAX_VALUE;
    }
}
