// Stand-in for Superb Warfare's CustomGunRenderer: the GeckoLib item renderer of a gun (draws nothing here).
package com.atsuishio.superbwarfare.client.renderer;

import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class CustomGunRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {
    public CustomGunRenderer(GeoModel<T> model) {
        super(model);
    }
}
