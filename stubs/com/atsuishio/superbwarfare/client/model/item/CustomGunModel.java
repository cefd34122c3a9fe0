// Stand-in for Superb Warfare's CustomGunModel: the GeckoLib model of a gun item, its geo file and texture named after the item.
package com.atsuishio.superbwarfare.client.model.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class CustomGunModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    public CustomGunModel() {
    }

    /** The gun's geo file: geo/item/<item path>.geo.json in the item's namespace. */
    @Override
    public ResourceLocation getModelResource(T animatable) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(animatable);
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "geo/item/" + id.getPath() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(animatable);
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
    }
}
