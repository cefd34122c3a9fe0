// Stand-in for Superb Warfare's AwmItem: the AWM sniper rifle gun item.
package com.atsuishio.superbwarfare.item.gun.sniper;

import com.atsuishio.superbwarfare.item.gun.GunItem;
import net.minecraft.world.item.Item;

public class AwmItem extends GunItem {
    public AwmItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
