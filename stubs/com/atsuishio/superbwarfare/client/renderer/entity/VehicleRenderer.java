// Stand-in for Superb Warfare's VehicleRenderer: the GeckoLib renderer of a vehicle (draws nothing here).
package com.atsuishio.superbwarfare.client.renderer.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VehicleRenderer<T extends VehicleEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    public VehicleRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }
}
