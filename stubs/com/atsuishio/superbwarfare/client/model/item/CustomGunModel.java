// Stand-in for Superb Warfare's CustomGunModel: the GeckoLib model of a gun item.
package com.atsuishio.superbwarfare.client.model.item;

import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class CustomGunModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    public CustomGunModel() {
    }
}
