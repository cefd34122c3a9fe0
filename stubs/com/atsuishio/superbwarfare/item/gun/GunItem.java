// Stand-in for Superb Warfare's GunItem: a hand-held gun item (GeckoLib animated) whose data is GunData.
package com.atsuishio.superbwarfare.item.gun;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.google.gson.JsonObject;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class GunItem extends Item implements GeoItem {
    public GunItem(Item.Properties properties) {
        super(properties);
    }

    /** The gun's own properties (GunProp keys), which GunData.from gives a stack of this item. */
    public JsonObject gunData() {
        return new JsonObject();
    }

    /** Gives fresh gun data its default state: a full magazine and default attachments. */
    public void init(GunData data) {
        data.ammo.set(data.compute().getMagazine());
        for (AttachmentType type : AttachmentType.values()) data.attachment.set(type, 0);
        data.nbtVersion.invalidateStructural();
    }

    /** The GeckoLib item renderer the client draws the gun with; a plain gun here has none. */
    public Supplier<? extends GeoItemRenderer<? extends Item>> getRenderer() {
        return null;
    }

    public boolean isInitialized(GunData data) {
        return data.nbtVersion.structural() > 0;
    }

    /** Fires the bullets described by the parameters; true when the shot went off. */
    public boolean shootBullet(ShootParameters parameters) {
        if (parameters.data == null || parameters.level == null || parameters.level.isClientSide) return false;
        Entity projectile = parameters.data.createProjectile(parameters);
        return projectile != null && parameters.level.addFreshEntity(projectile);
    }
}
