// Stand-in for Superb Warfare's AwmItem: the AWM sniper rifle gun item.
package com.atsuishio.superbwarfare.item.gun.sniper;

import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.world.item.Item;

public class AwmItem extends GunItem {
    public AwmItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** A bolt-action sniper: one fast bullet (SuperbWarfare's projectile) per shot, five to a magazine. */
    @Override
    public JsonObject gunData() {
        return JsonParser.parseString("{\"Projectile\": \"superbwarfare:projectile\", \"Damage\": 35, \"Velocity\": 36,"
                + " \"Gravity\": 0.02, \"Magazine\": 5, \"BoltActionTime\": 20, \"NormalReloadTime\": 60, \"EmptyReloadTime\": 70}").getAsJsonObject();
    }
}
