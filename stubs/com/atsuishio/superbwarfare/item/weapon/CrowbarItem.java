// Stand-in for Superb Warfare's CrowbarItem: the tool used to pry vehicles.
package com.atsuishio.superbwarfare.item.weapon;

import net.minecraft.world.item.Item;

public class CrowbarItem extends Item {
    public CrowbarItem() {
        super(new Item.Properties());
    }
}
